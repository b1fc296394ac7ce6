package com.calbetra.m3u8Proxy

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.net.HttpURLConnection
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocalProxyTest {
    private val server = StubServer.shared()
    // The origin under a name: a source URL on 127.0.0.1 counts as already proxied.
    private val origin = server.url().replace("127.0.0.1", "localhost")

    @Before
    fun startProxy() {
        // As start-up does: the shuttle proxy starts the proxy through ProxyServer.
        ProxyServer.getInstance().init(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 10000
        while (!LocalProxyServer.isStarted() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
    }

    private fun get(url: String, range: String? = null): Pair<Int, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.readTimeout = 20000
        range?.let { c.setRequestProperty("Range", it) }
        val code = c.responseCode
        val body = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return code to body
    }

    @Test
    fun servesTheRewrittenPlaylistAndEverySegmentFromTheOrigin() {
        val m3u8 = origin + "hls/1/index.m3u8?vid=1&type=hd"
        val local = ProxyServer.getInstance().getProxyUrl(m3u8, true, HashMap(), false, false)
        assertTrue(local, local.startsWith("http://127.0.0.1:" + AppContext.proxyPort + "/"))

        val (code, playlist) = get(local)
        assertEquals(200, code)
        val segments = String(playlist).lines().filter { it.startsWith("http://127.0.0.1") }
        assertEquals(5, segments.size)
        segments.forEachIndexed { i, seg ->
            val origin = get(origin + "hls/1/seg_$i.ts").second
            val (segCode, bytes) = get(seg)
            assertEquals(200, segCode)
            assertArrayEquals("segment $i", origin, bytes)
        }
        val (partCode, part) = get(segments[2], "bytes=100-499")
        assertEquals(206, partCode)
        assertArrayEquals(get(origin + "hls/1/seg_2.ts").second.copyOfRange(100, 500), part)

        // The player's query for what is downloading answers for the stream while it plays.
        val info = PlayerProxyImpl.getInstance().getProxyProperty(org.json.JSONObject().put("m3u8", local).put("curDownTsInfo", 1L)) as org.json.JSONObject
        assertEquals(2, info.getInt("require"))
        assertTrue(info.has("download"))
    }

    @Test
    fun aLivePlaylistIsRefreshed() {
        val local = ProxyServer.getInstance().getProxyUrl(origin + "hls/6/live.m3u8?vid=6&type=hd", true, HashMap(), false, false)
        val sequence = { text: String -> text.lines().first { it.startsWith("#EXT-X-MEDIA-SEQUENCE:") }.substringAfter(':').toLong() }
        val first = String(get(local).second)
        Thread.sleep(2500)
        val second = String(get(local).second)
        assertTrue(first + second, sequence(second) > sequence(first))
        val segments = second.lines().filter { it.startsWith("http://127.0.0.1") }
        assertEquals(3, segments.size)
        val newest = sequence(second) + 2
        assertArrayEquals(get(origin + "hls/6/live_$newest.ts").second, get(segments.last()).second)
        ProxyErrorReporter.clearByUrl(local)
    }

    @Test
    fun anOriginNotFoundIsAnsweredNotFound() {
        val local = ProxyServer.getInstance().getProxyUrl(origin + "hls/99/index.m3u8?vid=99&type=hd", true, HashMap(), false, false)
        assertEquals(404, get(local).first)
    }

    @Test
    fun aPreloadedSegmentIsServedWithTheOriginStopped() {
        val own = StubServer.start()
        val base = own.url().replace("127.0.0.1", "localhost")
        val m3u8 = base + "hls/2/index.m3u8?vid=2&type=hd"
        val first = get(base + "hls/2/seg_0.ts").second
        val second = get(base + "hls/2/seg_1.ts").second
        val saved = CountDownLatch(2)
        PlayerProxyImpl.getInstance().preloadWithCallback(m3u8, HashMap(), false) { type, map ->
            if (type == "preload" && map["succ"] == "1") saved.countDown()
        }
        assertTrue("two segments preloaded", saved.await(20, TimeUnit.SECONDS))
        val dir = File(ProxyPreload.PRELOAD_FILE_DIR)
        assertEquals("preload", dir.name)
        assertEquals(3, dir.listFiles()!!.count { !it.name.endsWith(".tmp") })
        own.stop()

        val local = ProxyServer.getInstance().getProxyUrl(m3u8, true, HashMap(), false, false)
        val (code, playlist) = get(local)
        assertEquals(200, code)
        val segments = String(playlist).lines().filter { it.startsWith("http://127.0.0.1") }
        assertEquals(4, segments.size)
        assertArrayEquals(first, get(segments[0]).second)
        assertArrayEquals(second, get(segments[1]).second)

        // Cancelling by URL removes the saved playlist; cancelling with no list empties the dir.
        PlayerProxyImpl.getInstance().cancelPreload(listOf(m3u8))
        waitUntil { dir.listFiles()!!.size == 2 }
        PlayerProxyImpl.getInstance().cancelPreload(null)
        waitUntil { dir.listFiles()!!.isEmpty() }
    }

    @Test
    fun aClearSegmentsCommandDeletesThePreloadedSegmentsAndKeepsThePlaylist() {
        val m3u8 = origin + "hls/1/index.m3u8?vid=71&type=hd"
        val saved = CountDownLatch(2)
        PlayerProxyImpl.getInstance().preloadWithCallback(m3u8, HashMap(), false) { type, map ->
            if (type == "preload" && map["succ"] == "1") saved.countDown()
        }
        assertTrue("two segments preloaded", saved.await(20, TimeUnit.SECONDS))
        val dir = File(ProxyPreload.PRELOAD_FILE_DIR)
        assertEquals(3, dir.listFiles()!!.count { !it.name.endsWith(".tmp") })

        PlayerProxyImpl.getInstance().cancelPreload(listOf("clear=ts"))
        waitUntil { dir.listFiles()!!.size == 1 }
        assertTrue(dir.listFiles()!![0].name.endsWith(".m3u8"))
        PlayerProxyImpl.getInstance().cancelPreload(null)
        waitUntil { dir.listFiles()!!.isEmpty() }
    }

    @Test
    fun theFirstSegmentIsKeptInMemory() {
        val m3u8 = origin + "hls/3/index.m3u8?vid=3&type=hd"
        val expected = get(origin + "hls/3/seg_0.ts").second
        val segment = HlsMediaPlaylist.Segment("seg_0.ts", 3f, 0f, 0, 0, false, null)
        FirstTsPreloader.start(1, m3u8, segment, null, 0)
        try {
            waitUntil { FirstTsPreloader.getInstance().isFinished }
            val file = FirstTsPreloader.getSegments()
            assertTrue(file.isComplete)
            val bytes = ByteArray(expected.size)
            var read = 0
            while (read < bytes.size) {
                val n = file.readData(bytes, read, bytes.size - read)
                if (n <= 0) break
                read += n
            }
            assertArrayEquals(expected, bytes)
        } finally {
            FirstTsPreloader.stop(1, Int.MAX_VALUE)
        }
        assertEquals(null, FirstTsPreloader.getInstance())
    }

    @Test
    fun aFirstSegmentTheOriginAnswersNotFoundIsGivenUpAfterItsRetries() {
        val m3u8 = origin + "hls/3/index.m3u8?vid=3&type=hd"
        val segment = HlsMediaPlaylist.Segment("seg_99.ts", 3f, 0f, 0, 0, false, null)
        FirstTsPreloader.start(1, m3u8, segment, null, 0)
        try {
            waitUntil { FirstTsPreloader.getInstance().isFinished }
            assertTrue(!FirstTsPreloader.getSegments().isComplete)
        } finally {
            FirstTsPreloader.stop(1, Int.MAX_VALUE)
        }
    }

    @Test
    fun aHistoryCommandDownloadsTheSegmentsAtItsPositionToTheHistoryDir() {
        val m3u8 = origin + "hls/4/index.m3u8?vid=4&type=hd"
        val local = ProxyServer.getInstance().getProxyUrl(m3u8, true, HashMap(), false, false)
        assertEquals(200, get(local).first)
        // <show>_<video>_<quality>_<position in ms>: 3000 ms is segment 1, and one more follows.
        assertEquals("", PlayerProxyImpl.getInstance().getProxyValueFromKey("ott_player_history:s4_v4_hd_3000"))
        val dir = File(ProxyErrorReporter.proxyAddress, "history")
        waitUntil { (dir.listFiles() ?: emptyArray()).count { !it.name.endsWith(".tmp") } == 2 }
        val saved = dir.listFiles()!!.map { it.readBytes().toList() }.toSet()
        val expected = (1..2).map { get(origin + "hls/4/seg_$it.ts").second.toList() }.toSet()
        assertEquals(expected, saved)
    }

    @Test
    fun theRegisteredListenerHearsThePlaylistAndSegmentReports() {
        val events = java.util.concurrent.ConcurrentLinkedQueue<String>()
        val listener = object : NetWorkListener {
            override fun onNetSpeedStatus(currIndex: Int, lastTs: Int, fileSpeed: Int, netSpeed: Int, avgSpeed: Int, prevSpeed: Int) {}
            override fun onDuration(time: Double) {}
            override fun onNetException(preCode: ErrorCode?, url: String?, ex: Exception?, speed: Int, errTs: String?, sucCnt: Int, period: Int,
                                        status: Int, preStatus: Int, retry: Int, totalRetry: Int, duration: Int, host: String?, extra: MutableMap<String, String>?) {
                events.add("exception $preCode")
            }
            override fun onM3u8Info(preCode: ErrorCode?, url: String?, isSuc: Boolean, source: String?, duration: Int, extra: MutableMap<String, String>?) {
                events.add("m3u8 $preCode $url")
            }
            override fun onTsInfo(preCode: ErrorCode?, url: String?, extra: MutableMap<String, String>?) {
                events.add("ts $preCode")
            }
            override fun onRunningStatus(preCode: ErrorCode?, url: String?, extra: MutableMap<String, String>?) {}
            override fun onBackupInfo(preCode: ErrorCode?, url: String?, extra: MutableMap<String, String>?) {}
        }
        PlayerProxyImpl.getInstance().registerCallback(listener)
        try {
            val local = ProxyServer.getInstance().getProxyUrl(origin + "hls/5/index.m3u8?vid=5&type=hd", true, HashMap(), false, false)
            val segments = String(get(local).second).lines().filter { it.startsWith("http://127.0.0.1") }
            segments.forEach { assertEquals(200, get(it).first) }
            waitUntil { events.contains("m3u8 PROXY_M3U8_OK 99300") && events.any { it.startsWith("ts ") } }
            assertTrue(events.toString(), events.none { it.startsWith("exception") })
        } finally {
            PlayerProxyImpl.getInstance().unregisterCallback(listener)
        }
    }

    @Test
    fun valueQueriesAnswerAndUnknownKeysAreEmpty() {
        val proxy = PlayerProxyImpl.getInstance()
        assertEquals("3.0.1.40", proxy.getProxyValueFromKey("ts_proxy_ver_value"))
        assertEquals(TsMemoryCache.realSpeed.toString(), proxy.getProxyValueFromKey("ts_real_time_speed"))
        assertEquals(ProxyConfig.getLimitSpeed().toString(), proxy.getProxyValueFromKey("shuttle_limit_speed"))
        assertEquals("", proxy.getProxyValueFromKey("no_such_key"))
        // Going to the background schedules the unpublish of the seeded videos; coming back
        // cancels it.
        assertEquals("", proxy.getProxyValueFromKey("shuttle_app_onbackground"))
        assertTrue(com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils.unpublishEnabled)
        assertEquals("", proxy.getProxyValueFromKey("shuttle_app_onforeground"))
        assertTrue(!com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils.unpublishEnabled)
        assertEquals(null, proxy.getProxyProperty("not json"))
    }

    private fun waitUntil(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(what())
    }
}
