package com.calbetra.m3u8Proxy

import android.os.Environment
import com.calbetra.m3u8Proxy.dao.P2PCacheDao
import com.calbetra.m3u8Proxy.dao.P2PPushDao
import com.calbetra.m3u8Proxy.p2pvideocache.CacheBean
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheMgr
import com.calbetra.m3u8Proxy.p2pvideocache.P2pCacheScheduler
import com.calbetra.ottsdkwrapper.CloudConfigWrapper
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils
import com.calbetra.m3u8Proxy.p2pvideocache.P2PHotVidMTop
import com.calbetra.m3u8Proxy.p2pvideocache.P2PTsCacheSaver
import com.calbetra.m3u8Proxy.p2pvideocache.PP2PEngineManager
import com.calbetra.m3u8Proxy.p2pvideocache.ProxyConfig as CacheConfig
import com.calbetra.m3u8Proxy.videocache.StorageUtils
import com.calbetra.p2p.OttP2PRemote
import mtopsdk.mtop.intf.Mtop
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import stubserver.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class P2pCacheTest {
    private val server = StubServer.shared()
    private val origin = server.url().replace("127.0.0.1", "localhost")

    @Before
    fun start() {
        Mtop.setBaseUrl(server.url())
        // A mounted 64 GB external disk with half of it free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16 * 1024 * 1024, 8 * 1024 * 1024, 8 * 1024 * 1024)
        ProxyServer.getInstance().init(RuntimeEnvironment.getApplication())
        waitUntil { LocalProxyServer.isStarted() }
        // This test's app, so the cache tables start empty.
        AppContext.context = RuntimeEnvironment.getApplication()
        // As the scheduler's start-up does.
        P2PCacheMgr.getInstance().setSaveDir(cacheDir)
    }

    private val cacheDir get() = StorageUtils.getIndividualCacheDirectory(RuntimeEnvironment.getApplication())

    private fun get(url: String): Pair<Int, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.readTimeout = 20000
        val code = c.responseCode
        val body = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return code to body
    }

    private fun waitUntil(seconds: Int = 15, what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(what())
    }

    /** Asks for the hot list as the first play of the day does, and answers the hottest video's id. */
    private fun hottestVideo(): String {
        P2PHotVidMTop.initHotVideo(origin + "hls/0/index.m3u8?vid=0&type=hd")
        P2PCacheUtils.refreshCacheDate()
        waitUntil { P2PCacheDao.existsByDate(CacheConfig.defaultValue) }
        return P2PCacheDao.getBeansByDate(CacheConfig.defaultValue).maxByOrNull { it.vvCount?.toLongOrNull() ?: -1 }!!.videoId
    }

    @Test
    fun aHotVideoPlayedThroughTheProxyIsSavedAndPublished() {
        val vid = hottestVideo()
        val m3u8 = origin + "hls/$vid/index.m3u8?vid=$vid&type=hd"
        val local = ProxyServer.getInstance().getProxyUrl(m3u8, true, HashMap(), false, false)
        waitUntil { P2PHotVidMTop.isHotVideo(vid, "hd") }

        val segments = String(get(local).second).lines().filter { it.startsWith("http://127.0.0.1") }
        assertTrue(segments.isNotEmpty())
        val expected = segments.indices.map { get(origin + "hls/$vid/seg_$it.ts").second }
        segments.forEachIndexed { i, seg -> assertArrayEquals(expected[i], get(seg).second) }

        // Ending the play publishes what was saved: the segments after the first three, which
        // pass before the cache looks at the video.
        ProxyErrorReporter.clearByUrl(local)
        val dir = File(cacheDir, vid + "_hd")
        val saved = { (dir.listFiles() ?: emptyArray()).filter { it.name.startsWith(vid + "_hd_") && !it.name.endsWith(".m3u8") } }
        waitUntil { saved().size == segments.size - 3 }
        for (file in saved()) {
            val index = file.name.substringAfterLast('_').toInt()
            val bytes = file.readBytes()
            assertArrayEquals(expected[index], bytes.copyOfRange(CacheConfig.tsHeaderSize, bytes.size))
        }
        waitUntil { PP2PEngineManager.getInstance().engineKeys.contains(vid + "_hd") }
        val peer = OttP2PRemote.getInstance().peerMgrs.first { p -> p.published.any { it.startsWith(vid + "_hd_") } }
        assertTrue(peer.publishCount > 0)
        assertEquals(saved().map { it.name }.toSet(), peer.published.filter { it.startsWith(vid + "_hd_") }.toSet())
    }

    @Test
    fun aSegmentLeftInATemporaryFileIsMovedAndCountedUntilTheDaysCacheIsFull() {
        val saver = P2PTsCacheSaver("88", "hd", origin + "hls/88/index.m3u8?vid=88&type=hd", 4, 0, cacheDir)
        saver.saveM3U8ToLocal()
        val segment = { index: Int ->
            val temp = File(cacheDir, "exb_88_$index").apply { writeBytes(ByteArray(5000) { 0x47 }) }
            temp to TsMemoryFile(null, index).apply {
                exbName = temp.path
                downloaded = 5000
                contentType = origin + "hls/88/seg_$index.ts"
            }
        }
        val (first, ts) = segment(2)
        val written = P2PCacheUtils.getWrittenSize()
        assertTrue(saver.saveTs(ts))
        assertFalse(first.exists())
        assertEquals(written + 5000, P2PCacheUtils.getWrittenSize())

        // Past the day's limit (5 GB at most) nothing more is moved in.
        P2PCacheUtils.updateSaveCacheDataSize(6L shl 30)
        val (second, next) = segment(3)
        assertFalse(saver.saveTs(next))
        assertTrue(second.exists())
    }

    @Test
    fun aCachedSegmentIsServedWithTheOriginStopped() {
        val vid = hottestVideo()
        val own = StubServer.start()
        val m3u8 = own.url().replace("127.0.0.1", "localhost") + "hls/$vid/index.m3u8?vid=$vid&type=hd"
        val first = ProxyServer.getInstance().getProxyUrl(m3u8, true, HashMap(), false, false)
        waitUntil { P2PHotVidMTop.isHotVideo(vid, "hd") }
        val segments = String(get(first).second).lines().filter { it.startsWith("http://127.0.0.1") }
        val expected = segments.map { get(it).second }
        ProxyErrorReporter.clearByUrl(first)
        val dir = File(cacheDir, vid + "_hd")
        val saved = { index: Int -> (dir.listFiles() ?: emptyArray()).firstOrNull { it.name.startsWith(vid + "_hd_") && it.name.endsWith("_$index") } }
        waitUntil { (3 until segments.size).all { saved(it) != null } }

        // The cached copy of segment 3 is rewritten, header and all, so the test can tell it apart
        // from the origin's.
        val marked = expected[3].copyOf().also { it.fill(0x47, 0, 188) }
        saved(3)!!.writeBytes(marked)
        PUtils.FileUtils.prependHeader(saved(3)!!, 0, PUtils.Md5Utils.fileMd5(saved(3)!!))

        // The second play takes the first three segments from the origin, which then stops.
        val second = ProxyServer.getInstance().getProxyUrl(m3u8, true, HashMap(), false, false)
        val again = String(get(second).second).lines().filter { it.startsWith("http://127.0.0.1") }
        (0 until 3).forEach { assertArrayEquals(expected[it], get(again[it]).second) }
        own.stop()
        assertArrayEquals(marked, get(again[3]).second)
        (4 until again.size).forEach { assertArrayEquals(expected[it], get(again[it]).second) }
        ProxyErrorReporter.clearByUrl(second)
    }

    @Test
    fun thePrefetchDownloadsAHotVideoAndWritesItsRows() {
        // The scheduler's delays, cut to nothing through the settings it reads, and the pause
        // before each segment of the download.
        val settings = mapOf("proxy.pp2p.cache.startup.delay" to "0", "proxy.pp2p.cache.start.delay" to "0")
        CloudConfigWrapper.setListener(object : CloudConfigWrapper.CloudConfigWrapperIF {
            override fun getParamConfig(key: String?, value: String?, map: MutableMap<String, String>?) = map
            override fun getOrangeConfig(key: String?, value: String?) = settings[key] ?: value
        })
        val pause = CacheConfig.connectTimeout
        CacheConfig.connectTimeout = 20
        val scheduler = P2pCacheScheduler.getInstance()
        try {
            scheduler.init(RuntimeEnvironment.getApplication())
            scheduler.stopTimers()
            scheduler.startTimer()
            val done = { P2PPushDao.getInstance().queryList<CacheBean>(null, null, null, null, null, null).firstOrNull { it.tsCount != "0" } }
            waitUntil(30) {
                shadowOf(Looper.getMainLooper()).idle()
                done() != null
            }
            val row = done()!!
            val vid = row.videoId.substringBefore('_')
            val quality = row.quality

            // The hot list is stored under today's date, the downloaded video among it.
            P2PCacheUtils.refreshCacheDate()
            val hot = P2PCacheDao.getBeansByDate(CacheConfig.defaultValue).filter { it.isPrepush == "0" }
            assertTrue(hot.any { it.videoId == vid })

            // Every segment is on disk behind its header, as the origin serves it.
            val origin = row.m3u8Url.substringBefore("index.m3u8")
            val count = row.tsCount.toInt()
            val dir = File(cacheDir, vid + "_" + quality)
            assertEquals("1", row.isDownFinish)
            for (i in 0 until count) {
                val file = dir.listFiles()!!.single { it.name.startsWith(vid + "_" + quality + "_") && it.name.endsWith("_$i") }
                val bytes = file.readBytes()
                assertArrayEquals(get(origin + "seg_$i.ts").second, bytes.copyOfRange(CacheConfig.tsHeaderSize, bytes.size))
            }
            // The row counts the bytes downloaded.
            val segmentBytes = dir.listFiles()!!.filter { !it.name.endsWith(".m3u8") }.sumOf { it.length() - CacheConfig.tsHeaderSize }
            assertEquals(segmentBytes, row.cdnSize.toLong())
        } finally {
            scheduler.stopTimers()
            P2PCacheMgr.getInstance().stopLoad()
            CacheConfig.connectTimeout = pause
            CloudConfigWrapper.setListener(null)
        }
    }
}
