package com.sl.whale.ktv.record.duet.viewmodel

import android.arch.lifecycle.MutableLiveData
import com.sl.whale.audioengine.recording.CommonRecordingStudio
import com.sl.whale.audioengine.recording.duet.DuetRecordingStudio
import com.sl.whale.ktv.data.AudioEffectModel
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.ktv.data.ParticipateUserInfo
import com.sl.whale.ktv.record.RecordingImplSelector
import com.sl.whale.ktv.record.base.RecordBaseViewModel
import com.sl.whale.ktv.record.duet.DuetPartRecorder
import com.sl.whale.ktv.record.status.DuetMode
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.uibase.framework.param.Params
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.AppContextHolder
import java.util.HashMap

class DuetRecordViewModel : RecordBaseViewModel() {

    override fun getRecordingStudio(): CommonRecordingStudio = mRecordingStudio

    fun tryStartRecording(): MutableLiveData<DuetMode> = duetMode
    private var duetPitchLevel = 0

    protected val mRecordingStudio: DuetRecordingStudio by lazy {
        val type = RecordingImplSelector.getRecordingImplType(
                AppContextHolder.getContext()
        )
        DuetRecordingStudio(AppContextHolder.getContext(), type, false)
    }

    private val updateIntervalMillis = 10L

    private val duetRecorder = DuetPartRecorder()

    private val vocalActiveTimes = mutableListOf<Int>()

    private var bkgMovie = ""

    private val duetMode = MutableLiveData<DuetMode>()

    init {
        setEarEchoEnabled(isEarEchoEnabled())
        getAudioEffectData().setValue(getProject().recordDetail.mAudioEffect)
        getProject().recordMode = RecordMode.DUET
    }

    override fun loadLyric(lyricPath: String, lineIndex: Int) {
        super.loadLyric(lyricPath, lineIndex)

        val lyricInfo = parseLyricLine(getPlayedPosition().toInt(), (getPlayedPosition() + 10).toInt())
        mRecordingStudio.setDuetPitchLevel(duetPitchLevel, lyricInfo.lines)
    }

    override fun onSongDetailLoaded(result: KTVSongDetailResp) {
    }

    /**
     * Material length plus 2000 ms, capped at the full song. Example: 30000 ms material with a
     * 31000 ms song gives 31000. A length of zero or less falls back to the full song.
     */
    override fun getEngineDuration(): Long {
        val fullDuration = getSongDetailData().value!!.fullDuration

        getProject().materialDetail.durationInTimeMillis.let {
            return if (it > 0) {
                return Math.min(it + 2000, fullDuration)
            } else fullDuration
        }
    }

    fun seekToPreviewStart(): Long {
        return getProject().materialDetail.durationInTimeMillis
    }

    override fun onCleared() {
        super.onCleared()
        stopRecord()
    }

    fun startRecord() {
        getProject().clearResource()
    }

    override fun onStartRecord() {
        // Segments restart with each recording so offsets from an earlier take are not reported.
        vocalActiveTimes.clear()
        duetRecorder.start(updateIntervalMillis, 1)
    }

    override fun onCompletionStateChanged(finish: Boolean) {
        if (finish) trackEvent("自动完成")
        updateVocalSegments()
    }

    fun setDuetMode(mode: DuetMode?) {
        // Null or an unchanged mode is ignored, and no change is made while status is 260.
        if (mode != null && mode != duetMode.value) {
            if(getStatusData().value != 260) {
                // Set before updateVocalSegments, which reads duetMode.value to choose the segment
                // rule.
                duetMode.setValue(mode)
                when (mode) {
                    DuetMode.AnotherSing -> mRecordingStudio.selectAnotherSing()
                    DuetMode.MySelfSing -> mRecordingStudio.selectMySelfSing()
                    DuetMode.TogetherSing -> mRecordingStudio.selectTogetherSing()
                }
                updateVocalSegments()
            }
        }
    }

    /**
     * Offset from the clip start, clamped at zero. Example: playing 15000, clip start 12000 gives
     * 3000; playing 11000 gives 0.
     */
    fun preparePaths() = Math.max(playingPosition - getPlayedPosition(), 0L)

    fun reportDeviceInfo(): KtvProject {
        // keep only complete start/end pairs
        if (vocalActiveTimes.size % 2 == 1) {
            vocalActiveTimes.removeAt(vocalActiveTimes.size - 1)
        }
        // Offsets here are relative to clip start, as produced by preparePaths.
        getProject().materialDetail.myVocalActiveArray = vocalActiveTimes.toIntArray()
        getProject().recordDetail.mHeadSet = isInitialHeadsetWired()
        getProject().recordDetail.apply {
            mPureVoiceTime = recordResult
            mPureVoiceBeginTime = getPlayedPosition()
            mPureVoiceEndTime = fetchBkgMovies()
            mCutStartTime = clipStart
            mCutEndTime = clipEnd
            mSingMode = progressData.value ?: 0
        }

        return getProject()
    }

    override fun getPlayedPosition() = clipStart

    fun fetchBkgMovies(): Long {
        // A positive clipEnd is capped at the full duration; otherwise lyricEndTime is converted
        // from seconds, so 185 gives 185000 ms.
        val duration = getSongDetailData().value!!.fullDuration
        val defaultEndTime = getSongDetailData().value?.lyricEndTime!!.toLong() * 1000
        return if (clipEnd > 0) Math.min(clipEnd, duration) else defaultEndTime
    }

    private fun updateVocalSegments() {
        // Entries alternate start, end offsets, so an even size means no segment is open.
        // AnotherSing only closes an open segment; the other two modes open one when none is open.
        when (duetMode.value) {
            DuetMode.AnotherSing -> {
                if (vocalActiveTimes.size % 2 == 1) {
                    vocalActiveTimes.add(preparePaths().toInt())
                }
                // The last argument tags the segment per mode: 1 for AnotherSing, 0 for
                // MySelfSing, 2 for TogetherSing.
                duetRecorder.recordSegment(playingPosition, 1)
            }
            DuetMode.MySelfSing -> {
                if (vocalActiveTimes.size % 2 == 0) {
                    vocalActiveTimes.add(preparePaths().toInt())
                } else {
                    // A segment already open gets one more offset only when status is 260, which
                    // makes the count even again.
                    if (getStatusData().value == 260) {
                        vocalActiveTimes.add(preparePaths().toInt())
                    }
                }
                duetRecorder.recordSegment(playingPosition, 0)
            }
            DuetMode.TogetherSing -> {
                if (vocalActiveTimes.size % 2 == 0) {
                    vocalActiveTimes.add(preparePaths().toInt())
                } else {
                    if (getStatusData().value == 260) {
                        vocalActiveTimes.add(preparePaths().toInt())
                    }
                }
                duetRecorder.recordSegment(playingPosition, 2)
            }
        }
    }

    fun trackEvent(eventName: String) {
        val page = "合唱页"
        val params = HashMap<String, Any>()
        params["song_id"] = songId
        UserTrack.track(page, eventName, params)
    }

    fun initFromParams(params: Params, stateLayout: StateLayout) {

        songId = params.getLong("article_id", 0L)
        bkgId = params.getLong("bkg_id", 0L)
        getProject().mRefer = params.getString("refer_id", "")
        getProject().mTraceId = params.getString("trace_id", "")
        getProject().mBucket = params.getString("bucket", "")

        bkgMovie = params.getString("bkg_movie", "")
        parseBkgMovies(bkgMovie)

        val mode = params.getInt("sing_mode", 0)
        val start = params.getLong("start_time", 0L)
        val end = params.getLong("end_time", 0L)

        // Applied before the material length is set from the same start and end values.
        onRecordStateChanged(mode, start, end)

        getProject().materialDetail.audioUrl = params.getString("audio_url", "")
        getProject().materialDetail.userId = params.getLong("duet_user_id", 0L)
        getProject().materialDetail.userName = params.getString("duet_user_name", "")
        // Example: start 12000 and end 42000 give 30000 ms.
        getProject().materialDetail.durationInTimeMillis = end - start
        getProject().materialDetail.avatar = params.getString("duet_user_head_url", "")
        getProject().materialDetail.id = params.getString("duet_material_id", "")
        getProject().materialDetail.duetPart = duetRecorder.getParts()

        getProject().materialDetail.participateUserInfo.add(
                ParticipateUserInfo(getProject().materialDetail.userId.toString()))

        setVolumes(params.getFloat("accompany_volume", AudioEffectModel.DEFAULT_ACCOMPANY_VOLUME),
                params.getFloat("vocal_volume", AudioEffectModel.DEFAULT_VOCAL_VOLUME))

        getProject().mTraceId = params.getString("trace_id", "")
        getProject().mBucket = params.getString("bucket", "")
        // The same sing_mode value given to onRecordStateChanged also feeds progressData, later
        // stored as mSingMode.
        progressData.setValue(params.getInt("sing_mode", 0))

        duetPitchLevel = params.getInt("duetPitchLevel", 0)
        getProject().duetPitchLevel = duetPitchLevel
        getProject().duetAlignDiffMillis = params.getInt("duetAlignTimeDiff", 0)

        loadSongDetail(stateLayout)

        // Reports a re-recording when the page was opened from the finished-song page.
        if (getProject().mRefer == "唱歌完成页") {
            val params = HashMap<String, Any>()
            params["song_id"] = songId
            UserTrack.track("合唱页", "重新录制", params)
        }
    }
}
