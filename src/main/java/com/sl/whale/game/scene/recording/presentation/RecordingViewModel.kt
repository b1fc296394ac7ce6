/*
 * Drives one AudioRecorder through a prepare, start and stop cycle for a single output file, and
 * publishes ear-monitor status codes through state. prepareRecording must come before
 * startRecording: it applies playback and ear-monitor settings, picks and clears the output file,
 * and prepares the recorder. The caller's ear-monitor request is held in memory, while the user's
 * choice is stored in shared preferences under one key, and both must be true for monitoring to
 * run. stopRecording also runs when the view model is cleared.
 */
package com.sl.whale.game.scene.recording.presentation

import android.arch.lifecycle.MutableLiveData
import android.util.Log

import com.sl.whale.audioengine.audiorecorder.AudioRecorder
import com.sl.whale.common.manager.file.WhaleAudioFileManager
import com.sl.whale.common.manager.file.WhaleFileType
import com.sl.whale.user.util.WhaleSharePreference
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.util.DebugUtil
import com.selvanix.music.util.StreamUtils
import com.selvanix.music.util.ToastUtil

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.ceil

@Deprecated(message = "0.1版本")
class RecordingViewModel : KtxCallback() {
    private var recording: Boolean = false
    /**
     * Ear monitoring requested by the caller; the stored preference can still keep it off.
     */
    private var earMonitor: Boolean = false
    private var playbackEnabled: Boolean = true
    private var initialized: Boolean = true

    var recordingPath: String = ""
        private set

    private var recorder = AudioRecorder()
    // 1: idle, 2: ear monitoring on, 3: ear monitoring turned off in settings
    val state = MutableLiveData<Int>()

    override fun onCleared() {
        super.onCleared()
        stopRecording()
    }

    fun prepareRecording(): Boolean {
        var success = true
        if (!recording) {
            applyRecorderConfig()
            createRecordingFile()
            recorder.setOutputPath(recordingPath)
            // A non-zero return from prepare means failure; the error toast appears only in debug
            // builds, so otherwise the caller sees just the false result.
            if (0 != recorder.prepare(0, -1)) {
                if (DebugUtil.isDebug()) ToastUtil.show("录音参数配置异常，请开启录音权限")
                success = false
            }
        }

        // This also runs when a recording is already active, so the current ear-monitor request is
        // applied again and its state code posted again.
        if (success) {
            setEarMonitor(earMonitor)
        }
        return success
    }

    private fun applyRecorderConfig() {
        recorder.setEarMonitorEnabled(earMonitor && isEarMonitorEnabled())
        recorder.setPlaybackEnabled(playbackEnabled)
    }

    private fun createRecordingFile() {
        val fileName: String
        // Debug builds get a timestamped name, so each take is kept; other builds reuse one fixed
        // name, so each prepare replaces the previous take.
        if (DebugUtil.isDebug()) {
            val sdf = SimpleDateFormat("yyyyMMddHHmmss")
            val date = Date()
            fileName = "whale_recorded_" + sdf.format(date)
        } else {
            fileName = "whale_recorded"
        }
        recordingPath = WhaleAudioFileManager.instance.getFilePath(fileName, WhaleFileType.AUDIO_TYPE_AAC)
        // Removes any file already at the new path, so the recorder starts from an empty file.
        deleteRecordingFile()
    }

    fun startRecording(): Boolean {
        var success = true
        if (!recording) {
            if (recorder.start() == 0) {
                recording = true
            } else {
                if (DebugUtil.isDebug()) ToastUtil.show("启动录音失败，请开启录音权限")
                success = false
            }
        }
        return success
    }

    fun stopRecording() {
        if (recording) {
            recorder.stop()
            state.postValue(1)
            recording = false
        }
    }

    fun getMaxAmplitude(): Int {
        return recorder.getMaxAmplitude()
    }

    fun getVolumeLevel(): Int {
        // Shift the recorder volume up by 30 and scale it into a non-negative level
        val maxAmplitude = recorder.getDecibel().toFloat()
        // Decibel values at or below -30 give zero or less and are clamped; for example -40 gives
        // ceil(-10 / 0.3) = -33, which becomes 0.
        var volumeLevel = ceil(((maxAmplitude - -30) / 0.3f).toDouble()).toInt()
        if (volumeLevel < 0) volumeLevel = 0
        return volumeLevel
    }

    /**
     * Synchronized on the view model, so concurrent calls can't interleave the field write, the
     * state post and the recorder update.
     */
    @Synchronized
    fun setEarMonitor(enable: Boolean) {
        earMonitor = enable
        if (enable) {
            if (isEarMonitorEnabled()) {
                state.postValue(2)
                enableInEarMonitoring(true)
            } else {
                state.postValue(3)
                enableInEarMonitoring(false)
            }
        } else {
            state.postValue(1)
            enableInEarMonitoring(false)
        }
    }

    private fun enableInEarMonitoring(enable: Boolean) {
        Log.d(TAG, "enableInEarMonitoring : $enable")
        recorder.setEarMonitorEnabled(enable)
    }

    private fun deleteRecordingFile() {
        if (StreamUtils.exists(recordingPath)) {
            StreamUtils.delete(recordingPath)
        }
    }

    fun togglePlayback() {
        playbackEnabled = !playbackEnabled
        recorder.setPlaybackEnabled(playbackEnabled)
    }

    fun toggleEarMonitor() {
        // Flips the stored preference rather than the in-memory request, so the change persists
        // and later prepare calls see it.
        val enable = !isEarMonitorEnabled()
        saveEarMonitor(enable)
        state.postValue(if (enable) 2 else 3)
        enableInEarMonitoring(enable)
    }

    private fun isEarMonitorEnabled(): Boolean {
        // An absent key counts as enabled.
        return WhaleSharePreference.instance.getBooleanForWhale("ear_echo_enable", true)
    }

    private fun saveEarMonitor(enable: Boolean) {
        WhaleSharePreference.instance.putBooleanForWhale("ear_echo_enable", enable)
    }

    companion object {
        private const val TAG = "RecordingViewModel"
    }
}
