package com.sl.whale.ktv.record

import com.sl.whale.audioengine.recording.RecordingImplType
import com.sl.whale.user.util.WhaleSharePreference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecordingImplSelectorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = WhaleSharePreference.instance

    @Test
    fun aForcedModeWinsAndAutoFallsBackToThePlatformRecorder() {
        prefs.putIntForWhale("recording_mode_force", RecordingImplType.OBOE_AAUDIO.value)
        assertEquals(RecordingImplType.OBOE_AAUDIO, RecordingImplSelector.getRecordingImplType(context))

        prefs.putIntForWhale("recording_mode_force", RecordingImplType.AUTO.value)
        // no low-latency audio on this device
        assertEquals(RecordingImplType.ANDROID_PLATFORM, RecordingImplSelector.getRecordingImplType(context))
        prefs.putIntForWhale("ear_echo_status_setting", 1)
        assertEquals(RecordingImplType.NATIVE_OPENSLES, RecordingImplSelector.getRecordingImplType(context))
        prefs.putIntForWhale("recording_mode_remote", RecordingImplType.OBOE_OPENSLES.value)
        assertEquals(RecordingImplType.OBOE_OPENSLES, RecordingImplSelector.getRecordingImplType(context))
        prefs.putIntForWhale("ear_echo_status_setting", 0)
        assertEquals(RecordingImplType.ANDROID_PLATFORM, RecordingImplSelector.getRecordingImplType(context))
    }
}
