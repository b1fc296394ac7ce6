package com.calbetra.m3u8Proxy.file

import com.calbetra.m3u8Proxy.ProxyErrorReporter
import com.calbetra.m3u8Proxy.cache.CacheManager
import com.calbetra.ottsdkwrapper.CacheKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DiskPolicyTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun aFullCacheEvictsTheVideosOfAnotherDay() {
        val root = tmp.newFolder("pche")
        val today = File(root, "A_hd").apply { mkdirs() }
        File(today, "A_hd_20260102_50_3.m3u8").writeText("x")
        val older = File(root, "B_hd").apply { mkdirs() }
        File(older, "B_hd_20260101_10_3.m3u8").writeText("x")
        File(older, "B_hd_abc_0").writeBytes(ByteArray(300))

        val evicted = CountDownLatch(1)
        var names: List<String>? = null
        val usage = P2pTotalSizeDiskUsage({ list, _, _ -> if (!list.isNullOrEmpty()) { names = list; evicted.countDown() } }, 400)
        val cache = DiscCache(File(today, "A_hd_def_0"), usage)
        // 300 stored and 200 more do not fit in 400: a download would have to make room first.
        cache.append(ByteArray(200) { 1 }, 200)
        cache.reserveSpace(200)
        cache.complete()
        assertTrue(evicted.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("B_hd"), names)
        assertFalse(older.exists())
        assertTrue(File(today, "A_hd_def_0").exists())
    }

    @Test
    fun clipsAreMergedIntoTheCachedFileOfTheirKey() {
        // The clip dir sits under the proxy's root, set here as if the proxy had started.
        val address = ProxyErrorReporter.proxyAddress
        if (address == null) ProxyErrorReporter.proxyAddress = tmp.root.absolutePath + "/"
        try {
            val key = CacheKey("v1", "800", "hd", "/c")
            val parts = (0 until 2).map { i -> tmp.newFile("part$i").apply { writeBytes(ByteArray(10) { i.toByte() }) } }
            parts.forEachIndexed { i, f -> CacheManager.getInstance().addClipFile(key, i, f) }
            assertEquals(2, CacheManager.getInstance().getClipCount(key))
            val merged = CacheManager.getInstance().mergeClips(key, 2)
            assertArrayEquals(ByteArray(10) { 0 } + ByteArray(10) { 1 }, merged.readBytes())
            assertEquals(merged.absolutePath, CacheManager.getInstance().getCachePath(key))
            assertTrue(parts.none { it.exists() })
            CacheManager.getInstance().putTask("task1", key)
            assertEquals(key, CacheManager.getInstance().getTask("task1"))
            CacheManager.getInstance().removeTask("task1")
            assertFalse(CacheManager.getInstance().hasTask("task1"))
        } finally {
            ProxyErrorReporter.proxyAddress = address
        }
    }
}
