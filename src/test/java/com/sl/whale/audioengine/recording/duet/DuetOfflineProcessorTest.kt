package com.sl.whale.audioengine.recording.duet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class DuetOfflineProcessorTest {
    @Test
    fun partnerMp3BecomesWavLedBySilence() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val mp3 = File(dir, "partner.mp3")
        javaClass.getResourceAsStream("/audio/tone.mp3")!!.use { input -> mp3.outputStream().use { input.copyTo(it) } }
        val wav = File(dir, "partner.wav")
        val processor = DuetOfflineProcessor()
        processor.setInputs(mp3.path, wav.path, 1.5f, 0.5f)

        assertTrue(processor.process())
        assertEquals(100, processor.getProgress())
        val bytes = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val rate = bytes.getInt(24)
        val samples = ShortArray((bytes.capacity() - 44) / 2).also { bytes.position(44); bytes.asShortBuffer().get(it) }
        // two seconds of silence, then the four-second tone
        assertTrue(samples.take(2 * rate).all { it.toInt() == 0 })
        assertTrue(samples.drop(2 * rate).take(rate).any { it > 1000 })
        assertEquals(6.0, samples.size / rate.toDouble(), 0.1)
    }
}
