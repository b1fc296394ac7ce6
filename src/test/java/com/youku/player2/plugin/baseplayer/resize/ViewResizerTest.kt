package com.youku.player2.plugin.baseplayer.resize

import android.app.Activity
import android.os.Looper
import android.view.SurfaceView
import com.selvanix.music.videoplayer.context.PlayerContextFactory
import com.youku.kubus.Event
import com.youku.playerservice.PlayVideoInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer

/**
 * The player's picture is fitted to the video's shape when the player reports the video's size:
 * a wide video in a tall container keeps the container's width, its height in proportion, even.
 */
@RunWith(RobolectricTestRunner::class)
class ViewResizerTest {
    @Test
    fun aWideVideoFillsTheWidthWithItsHeightInProportion() {
        val server = StubServer.shared()
        val url = server.url() + server.state.works[0].get("video_url").asString.substring(1)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(5000, 0))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = PlayerContextFactory().create(activity)
        val info = PlayVideoInfo("wide")
        info.url = url
        info.setPlayDirectly(true)
        context.player.playVideo(info)
        shadowOf(Looper.getMainLooper()).idle()

        val container = context.playerContainerView
        container.layout(0, 0, 1080, 1920)
        val event = Event("kubus://player/notification/on_video_size_change")
        event.data = mapOf("width" to 1280, "height" to 720)
        context.eventBus.post(event)

        val surface = container.getChildAt(0) as SurfaceView
        assertEquals(1080, surface.layoutParams.width)
        assertEquals(608, surface.layoutParams.height)
    }
}
