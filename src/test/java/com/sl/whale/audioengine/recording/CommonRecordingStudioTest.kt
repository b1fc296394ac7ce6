package com.sl.whale.audioengine.recording

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class CommonRecordingStudioTest {
    private val dir = File(RuntimeEnvironment.getApplication().cacheDir, "take").apply { mkdirs() }

    private fun mp3(): String {
        val file = File(dir, "tone.mp3")
        javaClass.getResourceAsStream("/audio/tone.mp3")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.path
    }

    @Test
    fun aTakeWritesVocalAndAccompanimentOfItsLength() {
        val context = RuntimeEnvironment.getApplication()
        val studio = CommonRecordingStudio(context, RecordingImplType.ANDROID_PLATFORM, false)
        val positions = java.util.Collections.synchronizedList(mutableListOf<Int>())
        studio.configure(context, mp3(), "", File(dir, "acc.pcm").path, File(dir, "vocal.pcm").path,
            File(dir, "vocal.aac").path, { positions.add(it.position) }, 0, -1)
        studio.startRecording()
        Thread.sleep(1500)
        val millis = studio.stopRecording()

        // the player's clock and the take's length agree with the time that passed (stopping
        // flushes the track, so a last tick may read 0)
        assertTrue("recorded $millis ms", millis >= 1300)
        assertEquals("positions $positions", millis.toDouble(), positions.max().toDouble(), 300.0)
        val rate = studio.sampleRate
        assertEquals(millis * rate / 1000.0 * 2, File(dir, "vocal.pcm").length().toDouble(), rate * 0.02)
        assertEquals(File(dir, "vocal.pcm").length() * 2, File(dir, "acc.pcm").length())
        assertEquals("RIFF", File(dir, "vocal.aac").readBytes().copyOf(4).toString(Charsets.US_ASCII))
    }

    @Test
    fun aSecondTakeEndsAtItsEndTimeToo() {
        val context = RuntimeEnvironment.getApplication()
        val studio = CommonRecordingStudio(context, RecordingImplType.ANDROID_PLATFORM, false)
        val ends = AtomicInteger()
        studio.setRecordingListener(object : CommonRecordingStudio.RecordingListener {
            override fun onCompletion() { ends.incrementAndGet() }
            override fun onError(err: Int) {}
        })
        for (take in 1..2) {
            studio.configure(context, mp3(), "", File(dir, "acc.pcm").path, File(dir, "vocal.pcm").path,
                File(dir, "vocal.aac").path, {}, 0, 500)
            studio.startRecording()
            val deadline = System.currentTimeMillis() + 3000
            while (ends.get() < take && System.currentTimeMillis() < deadline) Thread.sleep(20)
            studio.stopRecording()
            assertEquals("take $take", take, ends.get())
        }
    }
}
