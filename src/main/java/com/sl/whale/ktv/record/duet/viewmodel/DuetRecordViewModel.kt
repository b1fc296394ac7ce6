/*
 * Runs a duet recording screen: it sets up a duet recording studio, tracks which part the user
 * sings, and fills a KtvProject with the result. initFromParams copies screen parameters into the
 * project, sets volumes and loads song detail. Recording start resets vocalActiveTimes. Each mode
 * change or completion then adds an offset to that list, so the entries alternate between start
 * and end offsets of the user's singing. reportDeviceInfo drops an unpaired last entry and writes
 * those offsets, the clip bounds and the sing mode into the project. duetMode, vocalActiveTimes
 * and duetRecorder are the state these methods share.
 */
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

    /**
     * The base class reaches the studio here, so the first call from either side builds the lazy
     * instance.
     */
    override fun getRecordingStudio(): CommonRecordingStudio = mRecordingStudio

    /**
     * Returns the same LiveData that setDuetMode writes, so observers see every accepted mode
     * change.
     */
    fun tryStartRecording(): MutableLiveData<DuetMode> = duetMode
    /**
     * Set only in initFromParams; a loadLyric call before that passes 0 to the studio.
     */
    private var duetPitchLevel = 0

    /**
     * Built on first access, using the recording implementation type chosen for the app context.
     */
    private val mRecordingStudio: DuetRecordingStudio by lazy {
        val type = RecordingImplSelector.getRecordingImplType(
                AppContextHolder.getContext()
        )
        DuetRecordingStudio(AppContextHolder.getContext(), type, false)
    }

    private val duetRecorder = DuetPartRecorder()

    /**
     * Offsets come from preparePaths, so none is negative; an even size means every opened segment
     * has been closed.
     */
    private val vocalActiveTimes = mutableListOf<Int>()

    private var bkgMovie = ""

    private val duetMode = MutableLiveData<DuetMode>()

    init {
        setEarEchoEnabled(isEarEchoEnabled())
        audioEffectData.setValue(project.recordDetail.mAudioEffect)
        project.recordMode = RecordMode.DUET
    }

    override fun loadLyric(lyricPath: String, lineIndex: Int) {
        super.loadLyric(lyricPath, lineIndex)

        // Lyric lines are taken from clipStart up to clipStart + 10, in the same units as the
        // played position.
        val lyricInfo = parseLyricLine(getPlayedPosition().toInt(), (getPlayedPosition() + 10).toInt())
        mRecordingStudio.setDuetPitchLevel(duetPitchLevel, lyricInfo.lines)
    }

    override fun onSongDetailLoaded(result: KTVSongDetailResp) {
    }

    /**
     * Needs song detail to be loaded, because of the !! on songDetailData. Example: material 30000
     * and full 200000 gives 32000; material 199000 gives 200000; material 0 gives 200000.
     */
    override fun getEngineDuration(): Long {
        val fullDuration = songDetailData.value!!.fullDuration

        project.materialDetail.durationInTimeMillis.let {
            return if (it > 0) {
                return Math.min(it + 2000, fullDuration)
            } else fullDuration
        }
    }

    /**
     * Returns the material length that initFromParams set as end - start.
     */
    fun seekToPreviewStart(): Long {
        return project.materialDetail.durationInTimeMillis
    }

    override fun onCleared() {
        super.onCleared()
        // Stops recording when the model is cleared.
        stopRecord()
    }

    fun startRecord() {
        project.clearResource()
    }

    override fun onStartRecord() {
        // If the user sings from the start, the first segment opens at the current offset. The
        // recorder gets code 1, the same code updateVocalSegments passes for AnotherSing.
        vocalActiveTimes.clear()
        if (duetMode.value == DuetMode.MySelfSing || duetMode.value == DuetMode.TogetherSing) {
            vocalActiveTimes.add(preparePaths().toInt())
        }
        duetRecorder.start(getPlayedPosition(), 1)
    }

    override fun onCompletionStateChanged(finish: Boolean) {
        // The segment update runs whether or not the event was tracked.
        if (finish) trackEvent("自动完成")
        updateVocalSegments()
    }

    fun setDuetMode(mode: DuetMode?) {
        if (mode != null && mode != duetMode.value) {
            // While the status is 260, a mode request is ignored completely: the LiveData, the
            // studio and the segments all stay unchanged.
            if(statusData.value != 260) {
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
     * Example: recordingPosition 5000 and clipStart 3000 give 2000; recordingPosition 2000 gives 0
     * instead of -1000.
     */
    fun preparePaths() = Math.max(recordingPosition - getPlayedPosition(), 0L)

    fun reportDeviceInfo(): KtvProject {
        // keep only complete start/end pairs
        if (vocalActiveTimes.size % 2 == 1) {
            // Example: [1000, 4000, 7000] becomes [1000, 4000].
            vocalActiveTimes.removeAt(vocalActiveTimes.size - 1)
        }
        project.materialDetail.myVocalActiveArray = vocalActiveTimes.toIntArray()
        project.recordDetail.mHeadSet = isWiredHeadsetUnchanged()
        project.recordDetail.apply {
            mPureVoiceTime = recordResult.toLong()
            mPureVoiceBeginTime = getPlayedPosition()
            mPureVoiceEndTime = fetchBkgMovies()
            mCutStartTime = clipStart.toLong()
            mCutEndTime = clipEnd.toLong()
            mSingMode = progressData.value ?: 0
        }

        return project
    }

    /**
     * The played position is always the clip start, so offsets and lyric windows are measured from
     * it.
     */
    override fun getPlayedPosition() = clipStart.toLong()

    fun fetchBkgMovies(): Long {
        val duration = songDetailData.value!!.fullDuration
        val defaultEndTime = songDetailData.value?.lyricEndTime!!.toLong() * 1000
        // Example: clipEnd 250000 with full 200000 gives 200000; clipEnd 0 falls back to
        // lyricEndTime × 1000.
        return if (clipEnd > 0) Math.min(clipEnd.toLong(), duration) else defaultEndTime
    }

    private fun updateVocalSegments() {
        // AnotherSing closes an open segment. The other two modes open one when none is open, and
        // while the status is 260 they add an entry even when one is already open. Example:
        // [2000], then a switch to AnotherSing at offset 9000, gives [2000, 9000].
        when (duetMode.value) {
            DuetMode.AnotherSing -> {
                if (vocalActiveTimes.size % 2 == 1) {
                    vocalActiveTimes.add(preparePaths().toInt())
                }
                duetRecorder.recordSegment(recordingPosition, 1)
            }
            DuetMode.MySelfSing -> {
                if (vocalActiveTimes.size % 2 == 0) {
                    vocalActiveTimes.add(preparePaths().toInt())
                } else {
                    if (statusData.value == 260) {
                        vocalActiveTimes.add(preparePaths().toInt())
                    }
                }
                duetRecorder.recordSegment(recordingPosition, 0)
            }
            DuetMode.TogetherSing -> {
                if (vocalActiveTimes.size % 2 == 0) {
                    vocalActiveTimes.add(preparePaths().toInt())
                } else {
                    if (statusData.value == 260) {
                        vocalActiveTimes.add(preparePaths().toInt())
                    }
                }
                duetRecorder.recordSegment(recordingPosition, 2)
            }
            null -> {}
        }
    }

    fun trackEvent(eventName: String) {
        val page = "合唱页"
        val params = HashMap<String, Any>()
        params["song_id"] = songId
        UserTrack.track(page, eventName, params)
    }

    fun initFromParams(params: Params, stateLayout: StateLayout) {

        // Missing keys fall back to 0 or an empty string.
        songId = params.getLong("article_id", 0L)
        bkgId = params.getLong("bkg_id", 0L)
        project.mRefer = params.getString("refer_id", "")
        project.mTraceId = params.getString("trace_id", "")
        project.mBucket = params.getString("bucket", "")

        bkgMovie = params.getString("bkg_movie", "")
        parseBkgMovies(bkgMovie)

        val mode = params.getInt("sing_mode", 0)
        val start = params.getLong("start_time", 0L)
        val end = params.getLong("end_time", 0L)

        onRecordStateChanged(mode, start, end)

        project.materialDetail.audioUrl = params.getString("audio_url", "")
        project.materialDetail.userId = params.getLong("duet_user_id", 0L)
        project.materialDetail.userName = params.getString("duet_user_name", "")
        // Example: start 10000 and end 30000 give 20000, which getEngineDuration and
        // seekToPreviewStart then use.
        project.materialDetail.durationInTimeMillis = end - start
        project.materialDetail.avatar = params.getString("duet_user_head_url", "")
        project.materialDetail.id = params.getString("duet_material_id", "")
        // The project receives duetRecorder.parts, which start and recordSegment update during
        // recording.
        project.materialDetail.duetPart = duetRecorder.parts

        project.materialDetail.participateUserInfo.add(
                ParticipateUserInfo(project.materialDetail.userId.toString()))

        setVolumes(params.getFloat("accompany_volume", AudioEffectModel.DEFAULT_ACCOMPANY_VOLUME),
                params.getFloat("vocal_volume", AudioEffectModel.DEFAULT_VOCAL_VOLUME))

        project.mTraceId = params.getString("trace_id", "")
        project.mBucket = params.getString("bucket", "")
        // progressData holds sing_mode, which reportDeviceInfo later stores as mSingMode.
        progressData.setValue(params.getInt("sing_mode", 0))

        duetPitchLevel = params.getInt("duetPitchLevel", 0)
        project.duetPitchLevel = duetPitchLevel
        project.duetAlignDiffMillis = params.getInt("duetAlignTimeDiff", 0)

        // Runs after all project fields and volumes are set.
        loadSongDetail(stateLayout)

        // Only when the referrer is "唱歌完成页" is a "重新录制" event tracked for this song.
        if (project.mRefer == "唱歌完成页") {
            val params = HashMap<String, Any>()
            params["song_id"] = songId
            UserTrack.track("合唱页", "重新录制", params)
        }
    }
}

/** The duet screen's name for this model: one class, shared by the screen and its fragments. */
typealias RecordDuetViewModel = DuetRecordViewModel
