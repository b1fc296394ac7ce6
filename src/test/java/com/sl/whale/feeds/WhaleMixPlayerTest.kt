package com.sl.whale.feeds

import android.app.Activity
import android.os.Looper
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.feeds.event.FeedPlayEvent.FeedEventType
import com.sl.whale.feeds.model.FeedItem
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.selvanix.music.eventcenter.EventBusHolder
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer
import java.time.Duration

/**
 * A feed item played as the feed plays it: WhaleMixPlayer on a YoukuVideoView (its
 * VideoPlayerController over the player SDK) for a video, the audio player for an audio-only work;
 * what the player does comes back as FeedPlayEvents of the view's session.
 */
@RunWith(RobolectricTestRunner::class)
class WhaleMixPlayerTest {
    private val server = StubServer.shared()
    private val events = mutableListOf<FeedPlayEvent>()

    inner class Events {
        @Subscribe
        fun on(event: FeedPlayEvent) {
            events.add(event)
        }
    }

    private val subscriber = Events()

    @Before
    fun setUp() {
        EventBusHolder.getInstance().register(subscriber)
    }

    @After
    fun tearDown() {
        EventBusHolder.getInstance().unregister(subscriber)
    }

    private fun item(workIndex: Int, audio: Boolean): FeedItem {
        val work = server.state.works[workIndex]
        val url = server.url() + work.get(if (audio) "audio_url" else "video_url").asString.substring(1)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(work.get("duration").asInt, 100))
        return FeedItem().apply {
            feedKey = work.get("id").asString
            title = url
            timestamp = work.get("duration").asLong
            visible = !audio
        }
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun of(type: String, key: String) = events.filter { it.type == type && it.feedId == key }

    @Test
    fun aVideoReachesRealStartAdvancesPausesResumesAndLoops() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = YoukuVideoView(activity)
        activity.setContentView(view)
        view.initPlayer(42L)
        val player = WhaleMixPlayer(view, 42L)
        val video = item(0, false)

        player.play(video)
        idle(3000)
        assertEquals(1, of(FeedEventType.REAL_START, "1").size)
        assertTrue(of(FeedEventType.REAL_START, "1").all { it.sessionId == 42L })
        val positions = of(FeedEventType.PROGRESS, "1").map { it.position }
        assertTrue(positions.size >= 2 && positions.last() > positions.first())
        assertTrue(player.isPlaying())

        player.pause()
        assertFalse(player.isPlaying())
        assertTrue(of(FeedEventType.PAUSE, "1").isNotEmpty())
        player.play(video)
        idle(200)
        assertTrue(player.isPlaying())
        assertEquals(2, of(FeedEventType.REAL_START, "1").size)

        view.resume("1", (video.timestamp - 1000).toInt())
        idle(2000)
        assertEquals(1, of(FeedEventType.COMPLETE, "1").size)
        assertEquals(3, of(FeedEventType.REAL_START, "1").size)
        assertEquals(1L, video.loopCount)
        player.destroy()
    }

    @Test
    fun anAudioOnlyWorkPlaysThroughTheAudioPlayerWithProgress() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = YoukuVideoView(activity)
        view.initPlayer(7L)
        val player = WhaleMixPlayer(view, 7L)

        player.play(item(1, true))
        idle(1500)
        assertTrue(player.isPlaying())
        assertFalse(view.isPlaying())
        val times = of(FeedEventType.PROGRESS, "2").map { it.time }
        assertTrue(times.size >= 2 && times.last() > times.first())
        player.stopPlayback()
        assertFalse(player.isPlaying())
        player.destroy()
    }
}
