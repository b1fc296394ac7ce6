package com.sl.whale

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.selvanix.music.navigator.NavigatorBuilder
import com.sl.whale.api.ApiClient
import com.sl.whale.feeds.event.FeedPlayEvent
import com.selvanix.music.eventcenter.EventBusHolder
import org.greenrobot.eventbus.Subscribe
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/**
 * The start command (README, "Start the program"):
 *
 *     mvn -B -q test -Dtest=StartProgram [-Durl=expectopatronum://...]
 *
 * Under Robolectric it starts the stand-in server, launches the manifest's launcher activity as Android would
 * (the Application first), runs the main looper and prints each screen it passes and what it shows, ending on the
 * home screen with its tabs, the first tab's first rows and the feed player's first events. Given a URL, it then
 * opens it from the home screen and prints what opens.
 * Its name keeps it out of the suite that `mvn -B test` runs.
 */
@RunWith(RobolectricTestRunner::class)
class StartProgram {
    private val app get() = RuntimeEnvironment.getApplication()
    private var top: Activity? = null
    private val played = ArrayList<String>()

    /** The feed player's events, as the feed's rows receive them: its real start, then its positions. */
    @Subscribe
    fun onFeedPlay(event: FeedPlayEvent) {
        if (played.size < 4 && event.eventType != FeedPlayEvent.FeedEventType.PAUSE) {
            val at = if (event.eventType == FeedPlayEvent.FeedEventType.PROGRESS) " at ${event.position} ms" else ""
            played.add("${event.eventType} work ${event.feedKey}$at")
        }
    }

    @Test
    fun start() {
        val server = StubServer.shared()
        ApiClient.setBaseUrl(server.url())
        SoLoader.setInTestMode()
        // Robolectric's media player plays what it is told of: the server's works at their lengths, other media for a minute
        val works = HashMap<DataSource, ShadowMediaPlayer.MediaInfo>()
        for (work in server.state.works) {
            for (media in listOf("video_url", "audio_url")) {
                val path = work.get(media).asString
                if (path.isNotEmpty()) {
                    works[DataSource.toDataSource(server.url() + path.substring(1))] = ShadowMediaPlayer.MediaInfo(work.get("duration").asInt, 100)
                }
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider { works[it] ?: ShadowMediaPlayer.MediaInfo(60000, 100) }
        // the user allows what the manifest asks for
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*asked.orEmpty())
        EventBusHolder.getInstance().register(this)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(launch)
        while (follow()) { }
        val url = System.getProperty("url")
        if (!url.isNullOrEmpty()) {
            println("\n>> $url")
            NavigatorBuilder.from(url).navigate()
            run(Duration.ofSeconds(2))
            if (!follow()) {
                printOverlays()
            }
            while (follow()) { }
        }
    }

    /** Opens the activity the last screen started, if any, and prints it. */
    private fun follow(): Boolean {
        run(Duration.ofSeconds(2))
        val next = shadowOf(app).nextStartedActivity ?: return false
        open(next)
        return true
    }

    private fun open(intent: Intent) {
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        if (name == null) {
            println("\n== (no screen for ${intent.toUri(0)})")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        top = activity
        println("\n== ${type.simpleName}" + (intent.dataString?.let { "  ($it)" } ?: ""))
        val shown = texts(activity.window.decorView)
        settle(activity)
        printScreen(activity, shown)
    }

    /** Lets the main looper and the background work run, for at most [time]. */
    private fun run(time: Duration) {
        val end = System.nanoTime() + time.toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Runs until the screen's lists have rows, or at most 10 s. */
    private fun settle(activity: Activity) {
        for (i in 0 until 20) {
            run(Duration.ofMillis(500))
            if (activity.isFinishing || texts(activity.window.decorView).size > 3) {
                run(Duration.ofMillis(500))
                return
            }
        }
    }

    private fun printScreen(activity: Activity, shown: List<String>) {
        if (activity.isFinishing) {
            shown.forEach { println("   $it") }
            println("   (finished)")
            return
        }
        val root = activity.window.decorView
        val tabs = find(root, TabLayout::class.java)
        val pager = find(root, ViewPager::class.java)
        if (tabs != null && pager != null && activity is FragmentActivity) {
            println("   top: " + texts(root) { it === tabs || it === pager }.joinToString(" | "))
            println("   tabs:")
            for (i in 0 until tabs.tabCount) {
                val tab = tabs.getTabAt(i)!!
                val title = tab.customView?.let { texts(it).joinToString(" ") } ?: tab.text
                val page = pager.adapter!!.instantiateItem(pager, i)
                println("     [$i] ${if (title.isNullOrEmpty()) "(icon)" else title}  ${page.javaClass.simpleName}"
                        + if (i == pager.currentItem) "  <- shown" else "")
            }
            val shown = pager.adapter!!.instantiateItem(pager, pager.currentItem)
            val list = ((shown as? Fragment)?.view ?: shown as? View)?.let { find(it, RecyclerView::class.java) }
            println("   tab ${pager.currentItem} rows:")
            for (i in 0 until minOf(3, list?.childCount ?: 0)) {
                println("     ${i + 1}: " + texts(list!!.getChildAt(i)).joinToString(" | "))
            }
            played.forEach { println("   play: $it") }
        } else {
            texts(root).take(20).forEach { println("   $it") }
        }
        find(root, WebView::class.java)?.let { println("   web page: ${shadowOf(it).lastLoadedUrl}") }
    }

    /** What a command shows over the screen: a dialog or a toast. */
    private fun printOverlays() {
        val fragments = (top as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
        val dialog: Dialog? = fragments.filterIsInstance<DialogFragment>().lastOrNull()?.dialog ?: ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("== dialog")
            texts(dialog.window!!.decorView).forEach { println("   $it") }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
    }

    private fun texts(view: View, skip: (View) -> Boolean = { false }): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE || skip(v)) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().replace('\n', ' '))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }
}
