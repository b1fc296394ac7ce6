package com.selvanix.music.navigator

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.common.manager.WhaleFileManager
import com.sl.whale.common.manager.file.WhaleLrcFileManager
import com.sl.whale.user.util.WhaleSharePreference
import com.sl.whale.webview.WebViewActivity
import com.sl.whale.windvane.WVFragmentUCWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Each command family, reached as screens reach it: NavigatorBuilder over a shown screen. */
@RunWith(RobolectricTestRunner::class)
class NavigatorBuilderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var top: WebViewActivity

    @Before
    fun showAScreen() {
        top = Robolectric.buildActivity(WebViewActivity::class.java,
                Intent(app, WebViewActivity::class.java).putExtra("title", "首页")).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun testCommandShowsItsToast() {
        NavigatorBuilder.from("expectopatronum://test").navigate()
        idle()
        assertEquals("test test ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webCommandOpensThePageWithItsTitle() {
        NavigatorBuilder.create("expectopatronum://web?url=https://web.example/h5/view/policy.html")
                .withString("title", "隐私政策").navigate()
        val intent = nextStarted()!!
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("https://web.example/h5/view/policy.html", shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        val titles = ArrayList<android.view.View>()
        web.window.decorView.findViewsWithText(titles, "隐私政策", android.view.View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, titles.size)

        // a link tapped in the page goes through the webPage command to the web container
        shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).webViewClient
                .shouldOverrideUrlLoading(web.findViewById(R.id.webView), "https://web.example/next.html")
        val next = nextStarted()!!
        assertEquals(WVFragmentUCWebViewActivity::class.java.name, next.component!!.className)
        assertEquals("https://web.example/next.html", next.getStringExtra("url"))
    }

    @Test
    fun recordingModeChoiceIsStored() {
        NavigatorBuilder.of("expectopatronum://recording_mode").start()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(dialog).clickOnItem(1)
        assertEquals(1, WhaleSharePreference.instance.getIntForWhale("recording_mode_force", -1))
    }

    @Test
    fun clearMemoryAsksThenEmptiesTheCacheDirs() {
        val cached = File(WhaleFileManager.cacheDir, "cover.jpg").apply { writeText("x") }
        val lyric = File(WhaleLrcFileManager.instance.getDirectory(), "1_lrc").apply { writeText("x") }
        NavigatorBuilder.from("expectopatronum://clear_memory").navigate()
        idle()
        val dialog = top.supportFragmentManager.findFragmentByTag("clearMemory") as DialogFragment
        assertTrue(cached.exists())
        dialog.view!!.findViewById<TextView>(R.id.confirm).performClick()
        for (i in 0 until 50) {
            if (!cached.exists() && !lyric.exists()) break
            Thread.sleep(100)
        }
        assertFalse(cached.exists())
        assertFalse(lyric.exists())
    }

    @Test
    fun unknownHostDoesNothing() {
        NavigatorBuilder.from("expectopatronum://no_such_page?x=1").navigate()
        NavigatorBuilder.from("").navigate()
        idle()
        assertNull(nextStarted())
    }
}
