/*
 * Picks which recording implementation to use. A forced value stored in preferences wins unless it
 * is AUTO. In that case the ear echo setting decides: 0 forces the platform recorder, and 1 keeps
 * the remote value if it supports low latency, else takes the default low-latency type. Any other
 * value uses the remote value, unless that is AUTO too; then the device's low-latency support
 * decides.
 */
package com.sl.whale.ktv.record

import android.content.Context
import com.sl.whale.audioengine.AudioDeviceInfoDetector
import com.sl.whale.audioengine.recording.RecordingImplType
import com.sl.whale.user.util.WhaleSharePreference

object RecordingImplSelector {

    fun getRecordingImplType(context: Context): RecordingImplType {
        var implType = RecordingImplType.fromValue(WhaleSharePreference.instance.getIntForWhale("recording_mode_force", RecordingImplType.AUTO.value))
        if (implType == RecordingImplType.AUTO) {
            val detector = AudioDeviceInfoDetector.getInstance(context)
            // -1 when the setting was never stored, which falls to the else branch.
            val earStatusSetting = WhaleSharePreference.instance.getIntForWhale("ear_echo_status_setting", -1)
            implType = getRemoteRecordingImplType()
            val lowLatencyOrPlatformType = getLowLatencyOrPlatformType(detector.isLowLatency)
            when (earStatusSetting) {
                0 -> implType = RecordingImplType.ANDROID_PLATFORM
                1 -> implType = ensureLowLatency(implType)
                else -> if (implType == RecordingImplType.AUTO) {
                    implType = lowLatencyOrPlatformType
                }
            }
        }
        return implType
    }

    /**
     * Reads the server-provided preference. An AUTO value comes back unchanged, so callers must
     * still resolve AUTO themselves.
     */
    private fun getRemoteRecordingImplType(): RecordingImplType {
        var implType = RecordingImplType.fromValue(WhaleSharePreference.instance.getIntForWhale("recording_mode_remote", RecordingImplType.AUTO.value))
        if (implType == RecordingImplType.AUTO) {
            implType = RecordingImplType.AUTO
        }
        return implType
    }


    private fun getLowLatencyOrPlatformType(lowLatency: Boolean): RecordingImplType {
        return if (lowLatency) {
            RecordingImplType.defaultLowLatencyImplType()
        } else {
            RecordingImplType.ANDROID_PLATFORM
        }
    }

    /**
     * 确认耳机，第一次找耳机不会走这，默认有耳机插入
     */
    private fun ensureLowLatency(recordingType: RecordingImplType): RecordingImplType {
        var result = recordingType
        if (!result.isLowLatencySupported) {
            result = RecordingImplType.defaultLowLatencyImplType()
        }
        return result
    }

}
