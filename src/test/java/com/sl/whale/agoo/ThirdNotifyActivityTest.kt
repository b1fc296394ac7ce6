package com.sl.whale.agoo

import android.content.Intent
import com.sl.whale.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThirdNotifyActivityTest {

    @Test
    fun vendorNotificationOpensItsUrlThroughTheSplash() {
        val tap = Intent(RuntimeEnvironment.getApplication(), ThirdNotifyActivity::class.java)
                .putExtra("id", "m1")
                .putExtra("body", """{"title":"新评论","text":"阿星评论了你的作品","url":"expectopatronum://message?tab=0"}""")
        val screen = Robolectric.buildActivity(ThirdNotifyActivity::class.java, tap).create().get()
        val splash = shadowOf(screen).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        assertEquals("expectopatronum://message?tab=0", splash.dataString)
        assertTrue(splash.getBooleanExtra("extra_from_scheme_activity", false))
        assertTrue(screen.isFinishing)
    }
}
