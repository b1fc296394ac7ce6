package com.sl.whale.audioengine.preview

import javazoom.jl.decoder.Bitstream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SongStudioMergerControllerTest {
    private fun pcm(file: File, channels: Int, seconds: Int) = file.apply {
        val buffer = ByteBuffer.allocate(44100 * channels * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 44100 * seconds) repeat(channels) { buffer.putShort((3000 * Math.sin(i / 20.0)).toInt().toShort()) }
        writeBytes(buffer.array())
    }

    @Test
    fun aTakeMergesIntoAnMp3OfItsLength() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val accompany = pcm(File(dir, "acc.pcm"), 2, 2)
        val vocal = pcm(File(dir, "vocal.pcm"), 1, 2)
        val output = File(dir, "final.mp3")
        val done = CountDownLatch(1)
        val merger = SongStudioMergerController(0, 0.8f, 1f, 0)
        merger.setDataSource(vocal.path, accompany.path, output.path, 44100)
        merger.mergeAsync(object : SongStudioMergerController.OnMergeListener {
            override fun onUpdateProgress(percent: Int) {}
            override fun onCompletion() = done.countDown()
            override fun onError(errorCode: Int) {}
        })

        done.await(20, TimeUnit.SECONDS)
        var millis = 0f
        val mp3 = Bitstream(output.inputStream())
        while (true) {
            val header = mp3.readFrame() ?: break
            millis += header.ms_per_frame()
            mp3.closeFrame()
        }
        assertEquals(2000f, millis, 100f)
        merger.destroy()
    }
}
