package com.sl.whale.agoo

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.view.ViewPager
import android.webkit.WebView
import com.google.gson.JsonSyntaxException
import com.sl.whale.R
import com.sl.whale.feeds.ui.FeedTestSupport
import com.sl.whale.home.WhaleHomeActivity
import com.sl.whale.message.ui.WhaleMessageActivity
import com.sl.whale.splash.SplashActivity
import com.sl.whale.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WhaleAgooServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The package whose activity is on top: the launcher's while the app is in the background. */
    private fun onTop(pkg: String) {
        val task = ActivityManager.RunningTaskInfo()
        task.topActivity = ComponentName(pkg, "$pkg.Main")
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(task))
    }

    /** Delivers a push the way the SDK does: starts the registered service with the message. */
    private fun deliver(body: String) {
        val intent = Intent(context, WhaleAgooService::class.java).putExtra("id", "m1").putExtra("body", body)
        Robolectric.buildService(WhaleAgooService::class.java, intent).create().startCommand(0, 1)
    }

    private val message = """{"title":"新评论","text":"阿星评论了你的作品","url":"expectopatronum://message?tab=0"}"""

    @Test
    fun backgroundMessageIsNotifiedOnceInItsQuietWindowAndNeverInForeground() {
        onTop("com.android.launcher")
        deliver(message)
        val posted = shadowOf(notifications).allNotifications
        assertEquals(1, posted.size)
        val n = posted[0]
        assertEquals("1", n.channelId)
        assertEquals("新评论", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("阿星评论了你的作品", n.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(WhaleSchemeActivity::class.java.name, tap.component!!.className)
        assertEquals("expectopatronum://message?tab=0", tap.getStringExtra("push_scheme_url"))

        deliver(message)
        onTop(context.packageName)
        deliver(message)
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        deliver(message)
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        onTop("com.android.launcher")
        deliver(message)
        assertEquals(2, shadowOf(notifications).allNotifications.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    @Test
    fun aMessageWhileTheAppHasNoTaskIsNotified() {
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(emptyList())
        deliver(message)
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    @Test
    fun bodyThatIsNotJsonFailsTheDeliveryAndPostsNothing() {
        onTop("com.android.launcher")
        try {
            deliver("not json")
            fail("a body that is not JSON is not caught")
        } catch (expected: JsonSyntaxException) {
        }
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    /**
     * Sends a notification's content intent and opens what each screen then starts, as Android would: an implicit
     * intent goes to the activity that takes it, and the home screen (single task, still up) gets it as a new intent.
     * Returns the screens passed.
     */
    private fun tap(n: Notification, home: ActivityController<WhaleHomeActivity>): List<Activity> {
        n.contentIntent.send()
        val passed = ArrayList<Activity>()
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return passed
            val name = next.component?.className
                    ?: context.packageManager.resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name
            passed += if (name == WhaleHomeActivity::class.java.name) {
                home.newIntent(next).restart().resume().get()
            } else {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(name) as Class<Activity>, next).setup().get()
            }
        }
    }

    @Test
    fun aTappedNotificationOpensItsLinkFromHome() {
        val support = FeedTestSupport()
        try {
            // the program's start (the user allows what the manifest asks for), then the user leaves it for the launcher
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty())
            val splash = Robolectric.buildActivity(SplashActivity::class.java,
                    context.packageManager.getLaunchIntentForPackage(context.packageName)).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertTrue(splash.isFinishing)
            val home = Robolectric.buildActivity(WhaleHomeActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
            home.pause().stop()
            onTop("com.android.launcher")

            val page = "https://web.example/a.html"
            deliver("""{"title":"活动","text":"新活动","url":"expectopatronum://web?url=$page&title=A"}""")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            deliver(message)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            val (web, messages) = shadowOf(notifications).allNotifications.sortedBy { it.extras.getString(Notification.EXTRA_TITLE) != "活动" }

            val toWeb = tap(web, home)
            assertEquals(listOf(WhaleSchemeActivity::class.java, SplashActivity::class.java, WhaleHomeActivity::class.java,
                    WebViewActivity::class.java), toWeb.map { it.javaClass })
            assertEquals(page, shadowOf(toWeb.last().findViewById<WebView>(R.id.webView)).lastLoadedUrl)

            home.pause().stop()
            val toMessages = tap(messages, home)
            assertEquals(listOf(WhaleSchemeActivity::class.java, SplashActivity::class.java, WhaleHomeActivity::class.java,
                    WhaleMessageActivity::class.java), toMessages.map { it.javaClass })
            assertEquals("0", toMessages.last().intent.getStringExtra("tab"))
            assertEquals(0, toMessages.last().findViewById<ViewPager>(R.id.viewPager).currentItem)
        } finally {
            support.release()
        }
    }
}
