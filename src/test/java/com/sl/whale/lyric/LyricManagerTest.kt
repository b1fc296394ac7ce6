package com.sl.whale.lyric

import android.os.Looper
import com.selvanix.music.download.download.DownloadListener
import com.selvanix.music.download.download.DownloadTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LyricManagerTest {
    @Test
    fun downloadsTheLyricFileOfASong() {
        var finished: DownloadTask? = null
        val listener = object : DownloadListener {
            override fun onProgress(task: DownloadTask?, progress: Int, total: Int) {}
            override fun onFinishedInBackground(task: DownloadTask?, e: Throwable?, size: Long, ok: Boolean) {}
            override fun onDownloadFinished(task: DownloadTask?, e: Throwable?, size: Long, ok: Boolean) {
                if (ok) finished = task
            }
        }
        File(LyricManager.getLyricPath("song_1.trc")).delete()
        LyricManager.startDownload(StubServer.shared().url() + "files/song_1.trc", "song_1.trc", true, listener)
        val deadline = System.currentTimeMillis() + 10_000
        while (finished == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(LyricManager.getLyricPath("song_1.trc"), finished!!.filePath)
        val parser = LyricParser()
        assertTrue(parser.parseFile(finished!!.filePath, 0))
        assertEquals(listOf("海边的风", "吹过沙滩", "我们一起唱"), parser.model.lines.map { it.text })
    }
}
