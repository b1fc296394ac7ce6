package com.youku.playerservice

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import com.selvanix.music.videoplayer.context.PlayerContextFactory
import com.youku.kubus.Event
import com.youku.kubus.Subscribe
import com.youku.kubus.ThreadMode
import com.youku.oneplayer.PlayerContext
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
import java.io.IOException
import java.time.Duration

/**
 * Direct playback through the player SDK, driven as the feed's VideoPlayerController drives it: a
 * player context from PlayerContextFactory, a kubus subscriber, playVideo with a direct URL, voice,
 * pause, seek, replay on completion, release. The video is a work of the stand-in server; the
 * media player that plays it is Robolectric's, told the work's length.
 */
@RunWith(RobolectricTestRunner::class)
class DirectPlaybackTest {
    private lateinit var url: String
    private var duration = 0
    private val mediaPlayers = mutableListOf<MediaPlayer>()

    /** Records the player's notifications; loops on completion like the feed does. */
    class Feed(private val context: PlayerContext) {
        val events = mutableListOf<Event>()
        var loop = true

        @Subscribe(
            threadMode = ThreadMode.POSTING,
            eventType = ["kubus://player/notification/on_real_video_start", "kubus://player/notification/on_player_start",
                "kubus://player/notification/on_current_position_change", "kubus://player/notification/on_player_pause",
                "kubus://player/notification/on_player_completion", "kubus://player/notification/on_player_error"]
        )
        fun onPlayer(event: Event) {
            events.add(event)
            if (loop && event.type.endsWith("on_player_completion")) {
                context.player.replay()
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN, eventType = ["kubus://player/notification/on_player_info"])
        fun onInfo(event: Event) {
            events.add(event)
        }

        fun count(name: String) = events.count { it.type.endsWith(name) }

        fun positions() = events.filter { it.type.endsWith("on_current_position_change") }
            .map { (it.data as Map<*, *>)["currentPosition"] as Int }
    }

    @Before
    fun setUp() {
        val server = StubServer.shared()
        val work = server.state.works[0]
        url = server.url() + work.get("video_url").asString.substring(1)
        duration = work.get("duration").asInt
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(duration, 100))
        ShadowMediaPlayer.setCreateListener { player, _ -> mediaPlayers.add(player) }
    }

    private fun play(): Pair<PlayerContext, Feed> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = PlayerContextFactory().create(activity)
        val feed = Feed(context)
        context.registerSubscriber(feed)
        val info = PlayVideoInfo("work1")
        info.url = url
        info.setPlayDirectly(true)
        context.player.setIsFeedsMode(true)
        context.player.playVideo(info)
        context.player.enableVoice(0)
        idle(Duration.ofMillis(200))
        return Pair(context, feed)
    }

    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    private fun current() = shadowOf(mediaPlayers.last())

    @Test
    fun aDirectUrlReachesRealStartAdvancesAndLoopsAtTheEnd() {
        val (context, feed) = play()
        assertEquals(1, feed.count("on_real_video_start"))
        assertTrue(feed.events.any { it.type.endsWith("on_player_info") && (it.data as Map<*, *>)["what"] == 1024 })
        assertEquals(DataSource.toDataSource(url), current().dataSource)
        assertEquals(0f, current().leftVolume)
        assertTrue(context.player.isPlaying)

        idle(Duration.ofSeconds(3))
        val positions = feed.positions()
        assertTrue(positions.size >= 2 && positions.last() > positions.first())

        idle(Duration.ofMillis(duration.toLong()))
        assertEquals(1, feed.count("on_player_completion"))
        assertEquals(2, feed.count("on_real_video_start"))
        assertTrue(context.player.isPlaying)
    }

    @Test
    fun pauseSeekVoiceAndReleaseActOnTheMediaPlayer() {
        val (context, feed) = play()
        val player = context.player
        idle(Duration.ofSeconds(2))

        player.pause()
        assertEquals(1, feed.count("on_player_pause"))
        assertFalse(current().isReallyPlaying)
        val paused = player.currentPosition
        idle(Duration.ofSeconds(2))
        assertEquals(paused, player.currentPosition)

        player.seekTo(8000)
        idle(Duration.ofMillis(100))
        assertTrue(player.isPlaying)
        assertTrue(current().isReallyPlaying)
        assertTrue(player.currentPosition >= 8000)

        player.enableVoice(1)
        assertEquals(1f, current().leftVolume)

        player.release()
        player.destroy()
        assertEquals(ShadowMediaPlayer.State.END, current().state)
        val seen = feed.events.size
        idle(Duration.ofSeconds(3))
        assertEquals(seen, feed.events.size)
    }

    @Test
    fun aSourceThatCannotBeOpenedEndsInAnErrorAndTheNextStartOpensItAgain() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), IOException("unreachable"))
        val (context, feed) = play()
        assertEquals(1, feed.count("on_player_error"))
        assertEquals(MediaPlayer.MEDIA_ERROR_IO, (feed.events.last { it.type.endsWith("on_player_error") }.data as Map<*, *>)["extra"])
        assertFalse(context.player.isPlaying)

        val opened = mediaPlayers.size
        context.player.start()
        assertTrue(mediaPlayers.size > opened)
        assertEquals(2, feed.count("on_player_error"))
    }
}
