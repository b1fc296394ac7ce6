package com.sl.whale.game.scene.recording.presentation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingViewModelTest {
    @Test
    fun aRecordingLeavesAFileOfItsLength() {
        val model = RecordingViewModel()
        assertTrue(model.prepareRecording())
        assertTrue(model.startRecording())
        Thread.sleep(1000)
        model.stopRecording()

        val file = File(model.recordingPath)
        // 16-bit mono at the recorder's rate, after the file's 44-byte header
        val seconds = (file.length() - 44) / 2.0 / 48000
        assertEquals(1.0, seconds, 0.25)
        assertEquals(0, model.getMaxAmplitude())
    }
}
