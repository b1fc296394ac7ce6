package com.sl.whale.splash

import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import com.sl.whale.R
import com.sl.whale.agoo.ThirdNotifyActivity
import com.sl.whale.feeds.ui.FeedTestSupport
import com.sl.whale.home.WhaleHomeActivity
import com.sl.whale.message.ui.WhaleMessageActivity
import com.sl.whale.search.view.WhaleSearchActivity
import com.sl.whale.user.view.WhaleUserInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The start: the launcher splash waits for start-up and opens home with its three tabs. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private val support = FeedTestSupport()

    @After
    fun tearDown() = support.release()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun launch(intent: Intent): WhaleHomeActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        idle()
        assertTrue(splash.isFinishing)
        val home = shadowOf(app).nextStartedActivity
        assertEquals(WhaleHomeActivity::class.java.name, home.component!!.className)
        return Robolectric.buildActivity(WhaleHomeActivity::class.java, home).setup().get()
    }

    private fun nextScreen(): String = app.packageManager.resolveActivity(shadowOf(app).nextStartedActivity, 0)!!.activityInfo.name

    @Test
    fun launcherOpensHomeWithThreeTabsAndItsTopBarAndBackTwiceCloses() {
        val home = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val tabs = home.findViewById<TabLayout>(R.id.home_bottom_layout)
        assertEquals(3, tabs.tabCount)
        assertEquals("推荐", tabs.getTabAt(0)!!.customView!!.findViewById<android.widget.TextView>(R.id.title).text)
        assertEquals("活动", tabs.getTabAt(2)!!.customView!!.findViewById<android.widget.TextView>(R.id.title).text)

        home.findViewById<android.view.View>(R.id.whale_search_entrance).performClick()
        assertEquals(WhaleSearchActivity::class.java.name, nextScreen())
        home.findViewById<android.view.View>(R.id.messageLayout).performClick()
        assertEquals(WhaleMessageActivity::class.java.name, nextScreen())
        home.findViewById<android.view.View>(R.id.whale_avatar).performClick()
        idle()
        assertEquals(WhaleUserInfoActivity::class.java.name, nextScreen())

        home.onBackPressed()
        assertFalse(home.isFinishing)
        assertEquals(app.getString(R.string.whale_home_before_close_tip), ShadowToast.getTextOfLatestToast())
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun aVendorPushTapOpensItsLinkFromHome() {
        Robolectric.buildActivity(ThirdNotifyActivity::class.java, Intent(app, ThirdNotifyActivity::class.java)
                .putExtra("id", "m1").putExtra("body", "{\"url\":\"expectopatronum://test\"}")).setup()
        launch(shadowOf(app).nextStartedActivity)
        idle()
        assertEquals("test test ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aHomeLinkWithATabOpensThatTab() {
        val home = Robolectric.buildActivity(WhaleHomeActivity::class.java,
                Intent(Intent.ACTION_VIEW, android.net.Uri.parse("expectopatronum://home?tab=1"))).setup().get()
        idle()
        assertEquals(1, home.findViewById<android.support.v4.view.ViewPager>(R.id.home_viewPager).currentItem)
    }
}
