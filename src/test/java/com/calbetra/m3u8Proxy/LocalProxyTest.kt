package com.calbetra.m3u8Proxy

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL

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
        while (ProxyErrorReporter.proxyAddress == null && System.currentTimeMillis() < deadline) {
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
    }

    @Test
    fun anOriginNotFoundIsAnsweredNotFound() {
        val local = ProxyServer.getInstance().getProxyUrl(origin + "hls/99/index.m3u8?vid=99&type=hd", true, HashMap(), false, false)
        assertEquals(404, get(local).first)
    }
}
