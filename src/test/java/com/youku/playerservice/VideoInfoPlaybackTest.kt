package com.youku.playerservice

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import com.selvanix.music.videoplayer.context.PlayerContextFactory
import com.youku.oneplayer.PlayerContext
import com.youku.player2.plugin.baseplayer.VideoQualityManager
import com.youku.playerservice.constants.VideoQuality
import com.youku.playerservice.error.VideoRequestError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties
import com.calbetra.m3u8Proxy.AppContext
import com.youku.shuttleproxy.ShuttleProxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer
import java.net.ServerSocket
import java.net.URL
import java.time.Duration

/**
 * Playing by video id: the video-info request to the stand-in server, the streams it answers, the
 * quality asked for, a quality switch, the statistics of the play, and the service's error for an
 * unknown id. Robolectric's media player learns a stream's length from the playlist it is given.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.youku.shuttleproxy"])
class VideoInfoPlaybackTest {
    companion object {
        private var proxyStarted = false
    }

    private lateinit var server: StubServer
    private val mediaPlayers = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        server = StubServer.shared()
        if (!proxyStarted) {
            // The shuttle proxy on, its local proxy on a free port, as start-up would start it.
            ShadowSystemProperties.override("debug.shuttle_proxy.enable", "1")
            AppContext.proxyPort = ServerSocket(0).use { it.localPort }
            ShuttleProxy.init(RuntimeEnvironment.getApplication())
            proxyStarted = true
        }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val playlist = URL(url(source)).readText()
            val ms = Regex("#EXTINF:([0-9.]+)").findAll(playlist).sumOf { it.groupValues[1].toDouble() * 1000 }
            ShadowMediaPlayer.MediaInfo(ms.toInt(), 100)
        }
        ShadowMediaPlayer.setCreateListener { player, _ -> mediaPlayers.add(player) }
    }

    private fun context(): PlayerContext {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = PlayerContextFactory().create(activity)
        // The service under a name: a source on 127.0.0.1 counts as already proxied.
        context.playerConfig.setUpsDomainHost(server.url().replace("127.0.0.1", "localhost"))
        return context
    }

    /** Lets the main looper run until the condition holds; the video-info answer comes from another thread. */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun url(source: DataSource) = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String

    private fun source() = url(shadowOf(mediaPlayers.last()).dataSource)

    /** Asks for the work in HD and waits until it has really started. */
    private fun playInHd(player: Player, vid: String) {
        val info = PlayVideoInfo(vid)
        info.setRequestQuality(VideoQuality.VIDEO_QUALITY_HD)
        player.playVideo(info)
        until { player.realStarted() }
    }

    @Test
    fun aWorkPlaysByIdInTheQualityAskedForAndSwitchesKeepingItsPosition() {
        val context = context()
        val player = context.player
        playInHd(player, "1")
        assertEquals("mp4hd", player.videoInfo.currentBitStream.streamType)
        assertTrue(source(), source().startsWith("http://127.0.0.1:") && !source().startsWith(server.url()))
        assertTrue(source(), source().contains("type=mp4hd&"))
        assertTrue(ShadowLog.getLogsForTag("AppMonitor").any { it.msg.startsWith("stat vpm/playBegin") && it.msg.contains("vid=1") })

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val position = player.currentPosition
        VideoQualityManager(context).changeVideoQuality(VideoQuality.VIDEO_QUALITY_HD2)
        until { player.videoInfo.currentBitStream.streamType == "mp4hd2" }
        assertTrue(source(), source().contains("type=mp4hd2&"))
        assertTrue(player.currentPosition >= position)

        player.release()
        player.destroy()
        assertTrue(ShadowLog.getLogsForTag("AppMonitor").any { it.msg.startsWith("stat vpm/playEnd") && it.msg.contains("vid=1") })
    }

    @Test
    fun aSwitchToAQualityTheWorkLacksPlaysAndKeepsTheNearestStream() {
        val context = context()
        val player = context.player
        playInHd(player, "1")

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        VideoQualityManager(context).changeVideoQuality(VideoQuality.VIDEO_QUALITY_HD3)
        until { source().contains("type=mp4hd2&") }
        until { player.videoInfo.currentBitStream.streamType == "mp4hd2" }
    }

    @Test
    fun aWorkInTwoLanguagesSwitchesItsSoundKeepingItsPosition() {
        val player = context().player
        playInHd(player, "5")
        assertTrue(source(), source().contains("type=mp4hd&lang=guoyu&"))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val position = player.currentPosition
        player.changeLanguage("yue", null)
        until { source().contains("lang=yue&") && shadowOf(mediaPlayers.last()).isReallyPlaying }
        assertTrue(source(), source().contains("type=mp4hd&lang=yue&"))
        assertEquals("yue", player.videoInfo.currentBitStream.audioLang)
        assertTrue(player.currentPosition >= position)
    }

    @Test
    fun anUnknownIdEndsInTheServicesError() {
        val context = context()
        var failure: VideoRequestError? = null
        context.player.addPlayEventListener(object : SimplePlayerEventListener() {
            override fun onGetVideoInfoFailed(error: VideoRequestError) {
                failure = error
            }
        })
        context.player.playVideo(PlayVideoInfo("999"))
        until { failure != null }
        assertEquals(-2002, failure!!.errorCode)
        assertEquals("视频不存在", failure!!.errorInfo)
        assertEquals(3, context.player.currentState)
        assertTrue(mediaPlayers.isEmpty())
    }
}
