package com.sl.whale.user.util

import android.os.Looper
import com.selvanix.music.eventcenter.EventBusHolder
import com.sl.whale.api.ApiClient
import com.sl.whale.user.event.UserPrivacyEvent
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import stubserver.StubState

@RunWith(RobolectricTestRunner::class)
class VideoConfigUpdaterTest {
    private val server = StubServer.shared()
    private val events = ArrayList<UserPrivacyEvent>()

    @Subscribe
    fun onPrivacy(event: UserPrivacyEvent) {
        events.add(event)
    }

    @Before
    fun setUp() {
        ApiClient.setBaseUrl(server.url())
        TokenManager.getInstance().setToken(server.state.newToken("1001"))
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
    }

    @Test
    fun privacyChangeOfOwnWorkIsAnnouncedAndOfAnotherRestored() {
        VideoConfigUpdater.updateVideoPrivacy(null, 6, true)
        awaitEvents(1)
        assertEquals("作品已设为私密", ShadowToast.getTextOfLatestToast())
        assertFalse(events[0].isPublic)
        assertEquals(1, StubState.find(server.state.works, "id", 6)!!.get("isPrivate").asInt)

        // work 1 (public) belongs to another user: the server refuses, listeners get it public again
        VideoConfigUpdater.updateVideoPrivacy(null, 1, true)
        awaitEvents(2)
        assertEquals("出错了哦，尴尬 (。·́︿·̀。)～", ShadowToast.getTextOfLatestToast())
        assertEquals(1L, events[1].workId)
        assertEquals(0, events[1].privacy)
        assertEquals(0, StubState.find(server.state.works, "id", 1)!!.get("isPrivate").asInt)

        VideoConfigUpdater.updateVideoPrivacy(null, 6, false)
        awaitEvents(3)
    }
}
