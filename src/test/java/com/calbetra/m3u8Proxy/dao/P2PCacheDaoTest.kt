package com.calbetra.m3u8Proxy.dao

import android.content.ContentValues
import com.calbetra.m3u8Proxy.AppContext
import com.calbetra.m3u8Proxy.p2pvideocache.CacheBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class P2PCacheDaoTest {
    @Before
    fun openOnThisTestsApp() {
        AppContext.context = RuntimeEnvironment.getApplication()
    }

    private fun bean(vid: String, date: String, prepush: String = "0", vv: String = "1") = CacheBean().apply {
        videoId = vid; vvCount = vv; quality = "hd"; isPrepush = prepush; this.date = date
    }

    @Test
    fun hotRowsAreAddedOrUpdatedAndFoundByVideoAndDate() {
        P2PCacheDao.saveBean(bean("v1", "20260101", vv = "10"))
        P2PCacheDao.saveBean(bean("v1", "20260101", vv = "20"))
        P2PCacheDao.saveBeanSafe(bean("v2==", "20260101", prepush = "1"))
        P2PCacheDao.saveBean(bean("v3", "20251201", prepush = "1"))

        assertEquals(3L, P2PCacheDao.getInstance().count())
        assertEquals("20", P2PCacheDao.getBean("v1").vvCount)
        // An id saved with its base64 padding is found without it, and with it.
        assertEquals("v2==", P2PCacheDao.getBean("v2").videoId)
        assertEquals("v2==", P2PCacheDao.getBean("v2==").videoId)
        assertNull(P2PCacheDao.getBean("nope").videoId)

        assertTrue(P2PCacheDao.existsByDate("20260101"))
        assertEquals(setOf("v1", "v2=="), P2PCacheDao.getBeansByDate("20260101").map { it.videoId }.toSet())
        assertEquals(listOf("v2=="), P2PCacheDao.getPrepushVideoIds("20260101"))

        assertEquals(1L, P2PCacheDao.deleteNotInDates("20260101", "", "20260102"))
        assertTrue(!P2PCacheDao.existsByDate("20251201"))

        P2PCacheDao.saveBean(bean("show9", "20260101").apply { isExist = "showId" })
        assertEquals("show9", P2PCacheDao.getBeanByShowId("show9").videoId)
        assertEquals(1L, P2PCacheDao.deleteByShowId("showId"))
    }

    @Test
    fun aBulkSaveSkipsEmptySlotsAndTheDiskRecordIsOneRow() {
        val rows = arrayOf(ContentValues().apply { put("videoId", "a"); put("date", "d") }, null,
            ContentValues().apply { put("videoId", "b"); put("date", "d") })
        P2PCacheDao.getInstance().saveBean(rows)
        assertEquals(2, P2PCacheDao.getBeansByDate("d").size)

        assertNull(P2PCacheDao.getDiskSizeRecord())
        P2PCacheDao.saveBean(CacheBean().apply { videoId = "PROXY_WRITE_DISK_SIZE"; cdnSize = "100"; date = "d" })
        P2PCacheDao.saveBean(CacheBean().apply { videoId = "PROXY_WRITE_DISK_SIZE"; cdnSize = "300"; date = "d" })
        assertEquals("300", P2PCacheDao.getDiskSizeRecord()!!.cdnSize)
        assertEquals(3, P2PCacheDao.getBeansByDate("d").size)
    }

    @Test
    fun pushRowsAreKeyedByVideoAndQuality() {
        P2PPushDao.savePushData(CacheBean().apply { videoId = "v1"; quality = "hd"; tsCount = "5"; date = "20260101" })
        assertEquals("5", P2PPushDao.getBean("v1", "hd").tsCount)
        assertEquals("v1_hd", P2PPushDao.getBeanByVideoId("v1_hd").videoId)
        assertNull(P2PPushDao.getBean("v1", "sd").videoId)
        assertEquals(1L, P2PPushDao.getInstance().count())

        // Saving a row not from a preload removes it.
        assertTrue(P2PPushDao.saveBean(CacheBean().apply { videoId = "v1_hd" }, false))
        assertNull(P2PPushDao.getBeanByVideoId("v1_hd"))

        P2PPushDao.savePushData(CacheBean().apply { videoId = "v2"; quality = "sd" })
        assertEquals(1L, P2PPushDao.deleteByVideoId("v2_sd"))
        assertEquals(0L, P2PPushDao.getInstance().count())
    }
}
