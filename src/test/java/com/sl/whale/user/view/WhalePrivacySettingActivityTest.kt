package com.sl.whale.user.view

import android.content.Intent
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.user.util.TokenManager
import com.sl.whale.webview.WebViewActivity
import com.selvanix.music.navigator.NavigatorBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import stubserver.StubState

@RunWith(RobolectricTestRunner::class)
class WhalePrivacySettingActivityTest {
    private val server = StubServer.shared()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun duetChoiceIsSentToTheServerAndClosesTheScreen() {
        ApiClient.setBaseUrl(server.url())
        TokenManager.getInstance().setToken(server.state.newToken("1002"))
        Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)).setup()
        NavigatorBuilder.from("expectopatronum://privacy_setting").navigate()
        val intent = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(WhalePrivacySettingActivity::class.java, intent).setup().get()

        screen.findViewById<TextView>(R.id.disable_duet).performClick()
        waitUntil { screen.isFinishing }
        assertEquals(1, StubState.find(server.state.users, "userid", "1002")!!.get("chorusLimit").asInt)
    }
}
