package com.sl.whale.login.view

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.selvanix.music.eventcenter.EventBusHolder
import com.sl.whale.R
import com.selvanix.music.navigator.NavigatorBuilder
import com.sl.whale.api.ApiClient
import com.sl.whale.login.event.LoginEvent
import com.sl.whale.user.manager.UserManager2
import com.sl.whale.user.util.TokenManager
import com.sl.whale.user.util.UserManager
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RegisterOrLoginActivityTest {
    private val server = StubServer.shared()
    private val logins = ArrayList<LoginEvent>()

    @Subscribe
    fun onLogin(event: LoginEvent) {
        logins.add(event)
    }

    @Before
    fun setUp() {
        ApiClient.setBaseUrl(server.url())
        UserManager2.getInstance().logout()
        EventBusHolder.getInstance().register(this)
    }

    @After
    fun tearDown() {
        EventBusHolder.getInstance().unregister(this)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun RegisterOrLoginActivity.askCode(phone: String) {
        findViewById<EditText>(R.id.phoneEdit).setText(phone)
        findViewById<View>(R.id.getMessageCode).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun RegisterOrLoginActivity.codeShown() = findViewById<View>(R.id.messageCodeInputLayout).visibility == View.VISIBLE

    private fun sentCode(phone: String) =
        server.logLines().last { it.startsWith("SMS code for $phone") }.substringAfterLast(' ')

    @Test
    fun loginByUrlStoresTheUserThenRunsTheCommandThatAskedForIt() {
        NavigatorBuilder.from("expectopatronum://test").requireLogin().navigate()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(RegisterOrLoginActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(RegisterOrLoginActivity::class.java, intent).setup().get()
        activity.askCode("13800000002")
        waitUntil { activity.codeShown() }
        assertEquals("60s", activity.findViewById<TextView>(R.id.time).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals("59s", activity.findViewById<TextView>(R.id.time).text.toString())

        activity.findViewById<EditText>(R.id.messageCodeInput).setText(sentCode("13800000002"))
        activity.findViewById<View>(R.id.checkBoxParent).performClick()
        activity.findViewById<View>(R.id.confirm).performClick()
        waitUntil { activity.isFinishing }
        assertEquals("1002", UserManager.instance.getUserId())
        assertTrue(TokenManager.getInstance().getToken().isNotEmpty())
        assertTrue(UserManager2.getInstance().isLogin)
        assertTrue(UserManager.instance.getUserStatus().isLogin())
        assertFalse(logins.isEmpty())
        // the push alias follows the signed-in user
        assertTrue(ShadowLog.getLogsForTag("TaobaoRegister").any { it.msg == "setAlias 1002" })
        assertEquals("test test ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTenDigitPhoneIsRefused() {
        val activity = Robolectric.buildActivity(RegisterOrLoginActivity::class.java).setup().get()
        val sent = server.logLines().size
        activity.askCode("1380000000")
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.codeShown())
        assertEquals(sent, server.logLines().size)
    }

    @Test
    fun aWrongCodeGetsTheServersErrorAndTheCountdownEnds() {
        val activity = Robolectric.buildActivity(RegisterOrLoginActivity::class.java).setup().get()
        activity.askCode("13800000003")
        waitUntil { activity.codeShown() }
        val wrong = ((sentCode("13800000003").toInt() + 1) % 1000000).toString().padStart(6, '0')
        activity.findViewById<EditText>(R.id.messageCodeInput).setText(wrong)
        activity.findViewById<View>(R.id.confirm).performClick()
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.checkBoxParent).performClick()
        // the login button drops a click within 600 ms (wall clock) of the one before
        Thread.sleep(650)
        activity.findViewById<View>(R.id.confirm).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(activity.isFinishing)
        assertFalse(UserManager2.getInstance().isLogin)

        assertEquals(View.GONE, activity.findViewById<View>(R.id.refresh).visibility)
        repeat(59) { shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS) }
        assertEquals("1s", activity.findViewById<TextView>(R.id.time).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals("", activity.findViewById<TextView>(R.id.time).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.refresh).visibility)
    }
}
