package com.sl.whale.user.util

import android.os.Looper
import com.selvanix.music.eventcenter.EventBusHolder
import com.sl.whale.api.ApiClient
import com.sl.whale.login.view.RegisterOrLoginActivity
import com.sl.whale.user.event.FollowEvent
import com.sl.whale.user.manager.UserManager2
import com.sl.whale.user.model.User
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class WhaleAttentionHelperTest {
    private val server = StubServer.shared()
    private val events = ArrayList<FollowEvent>()

    @Subscribe
    fun onFollow(event: FollowEvent) {
        events.add(event)
    }

    @Before
    fun setUp() {
        ApiClient.setBaseUrl(server.url())
        EventBusHolder.getInstance().register(this)
    }

    @After
    fun tearDown() {
        EventBusHolder.getInstance().unregister(this)
    }

    private fun awaitEvents(n: Int) {
        val end = System.currentTimeMillis() + 5000
        while (events.size < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(n, events.size)
    }

    @Test
    fun followAsksForLoginFirstThenFollowsAndUnfollowsOnTheServer() {
        UserManager2.getInstance().logout()
        WhaleAttentionHelper.instance.followUser(1003)
        val login = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(RegisterOrLoginActivity::class.java.name, login.component!!.className)
        UserManager2.getInstance().clearLoginState()
        assertTrue(events.isEmpty())

        TokenManager.getInstance().setToken(server.state.newToken("1002"))
        UserManager.instance.setUser(User().apply { userid = "1002" })
        WhaleAttentionHelper.instance.followUser(1003)
        awaitEvents(1)
        assertTrue(events[0].isFollowed)
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast())
        assertTrue(WhaleAttentionHelper.instance.isFollowed(1003))
        assertTrue(server.state.isFollowing("1002", "1003"))

        WhaleAttentionHelper.instance.unfollowUser(1003)
        awaitEvents(2)
        assertFalse(events[1].isFollowed)
        assertFalse(WhaleAttentionHelper.instance.isFollowed(1003))
        assertFalse(server.state.isFollowing("1002", "1003"))
    }
}
