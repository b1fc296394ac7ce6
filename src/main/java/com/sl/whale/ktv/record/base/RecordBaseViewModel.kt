/*
 * Base view model for a karaoke recording screen. It loads the song detail and the background
 * movie list, and only after both have arrived does it post step 0. It then configures a
 * subclass-supplied CommonRecordingStudio with fresh file paths and volumes before starting, and
 * clamps the vocal gain after stopping. Headset plug broadcasts feed LiveData and in-ear
 * monitoring. registerHeadsetReceiver has to be called before onCleared, because onCleared
 * unregisters the receiver unconditionally.
 */
package com.sl.whale.ktv.record.base

import android.arch.lifecycle.MutableLiveData
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.support.annotation.CallSuper
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.audioengine.AudioDeviceInfoDetector
import com.sl.whale.audioengine.recording.CommonRecordingStudio
import com.sl.whale.audioengine.recording.RecordingImplType
import com.sl.whale.audioengine.recording.exception.RecordingStudioException
import com.sl.whale.common.manager.file.WhaleFileManager2
import com.sl.whale.common.manager.file.WhaleFileType
import com.sl.whale.ktv.KtvTracer
import com.sl.whale.ktv.data.AudioEffectModel
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.ktv.publish.pickbg.BgListResp
import com.sl.whale.ktv.publish.pickbg.BkgMovieResp
import com.sl.whale.ktv.repo.ApiKTVService
import com.sl.whale.ktv.repo.ApiPublishService
import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.lyric.LyricParser
import com.sl.whale.lyric.model.LyricInfo
import com.sl.whale.songchoose.util.SongDetailCache
import com.sl.whale.user.util.WhaleSharePreference
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.ContextUtil
import com.selvanix.music.util.DebugUtil
import com.selvanix.music.util.ToastUtil
import com.selvanix.music.util.logtrack.LogTracker

/**
 * Subclasses provide the recording studio, the engine duration and the played position. Every
 * engine call in this class reaches the studio through those abstract methods.
 */
abstract class RecordBaseViewModel : KtxCallback() {

    companion object {
        /**
         * stopRecord clamps vocalGain into this range. For example, a measured gain of 0.2 becomes
         * 0.35 and a gain of 5 becomes 4.
         */
        const val MIC_RATE_MIN = 0.35f
        const val MIC_RATE_MAX = 4f
    }

    /**
     * postStatus uses postValue, so the new value lands later on the main thread.
     * recordingCallback compares statusData.value with 240, so it only reacts once a posted status
     * has actually been delivered.
     */
    val statusData: MutableLiveData<Int>
        get() = statusLiveData
    private val statusLiveData: MutableLiveData<Int> = MutableLiveData()
    fun postStatus(status: Int) {
        statusLiveData.postValue(status)
    }

    /**
     * tryStartRecording posts 0 here once both the song detail and the background list are loaded.
     */
    val stepData: MutableLiveData<Int>
        get() = stepLiveData
    private val stepLiveData: MutableLiveData<Int> = MutableLiveData()
    fun postStep(step: Int) {
        stepLiveData.postValue(step)
    }

    /**
     * Updated from the headset broadcast. isHeadsetAndEarEchoOn treats null here, and in
     * mEarEchoModeData, as false.
     */
    val headsetConnectedData: MutableLiveData<Boolean> = MutableLiveData()
    val mEarEchoModeData: MutableLiveData<Boolean> = MutableLiveData()
    val earEchoActiveData: MutableLiveData<Boolean> = MutableLiveData()

    val songDetailData: MutableLiveData<KTVSongDetailResp> = MutableLiveData()
    val recordingStatusData: MutableLiveData<CommonRecordingStudio.RecordingInfo> = MutableLiveData()
    val audioEffectData: MutableLiveData<AudioEffectModel> = MutableLiveData()
    val positionData: MutableLiveData<Long> = MutableLiveData()
    val lyricData: MutableLiveData<LyricInfo> = MutableLiveData()
    val progressData: MutableLiveData<Int> = MutableLiveData()

    val project: KtvProject
        get() = recordProject
    private val ktvService = ApiClient.getInstance().create(ApiKTVService::class.java)
    private val publishService = ApiClient.getInstance().create(ApiPublishService::class.java)
    private val deviceInfoDetector = AudioDeviceInfoDetector.getInstance(ContextUtil.getContext())
    /**
     * The same instance is exposed through project. applySongDetail, startRecord, stopRecord and
     * the volume setters all mutate it in place.
     */
    private val recordProject: KtvProject = KtvProject()
    private val lyricParser = LyricParser()
    var bkgMovies: ArrayList<BkgMovieResp> = arrayListOf()
    /**
     * The selected background id. getSelectedBkgMovie may overwrite it with the first movie's id
     * when no movie matches.
     */
    var bkgId: Long = 0
    var songId: Long = 0
    /**
     * bkgLoaded and songDetailLoaded gate tryStartRecording. Each is set by its own asynchronous
     * load, and neither is ever reset to false here.
     */
    var bkgLoaded = false
    private var songDetailLoaded = false

    var recordResult: Int = 0
        private set
    var recordMode: Int = 0
        private set
    var clipStart: Int = 0
    var clipEnd: Int = 0
    var lyricModel: LyricInfo = LyricInfo()
        private set
    /**
     * Reset to 0 at every startRecord and advanced only by recordingCallback while the status is
     * 240.
     */
    var recordingPosition: Long = 0
    var clipDuration: Int = 0
    /**
     * Both flags are captured by startRecord and read by isWiredHeadsetUnchanged, so they describe
     * the current take only.
     */
    private var headsetChanged = false
    private var wiredHeadsetOn = false
    fun registerHeadsetReceiver() {
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering can immediately deliver the
        // current plug state to headsetReceiver.
        ContextUtil.getContext().registerReceiver(headsetReceiver, IntentFilter("android.intent.action.HEADSET_PLUG"))
    }

    @CallSuper
    override fun onCleared() {
        super.onCleared()
        // Throws if the receiver was never registered, so registerHeadsetReceiver must run
        // earlier.
        ContextUtil.getContext().unregisterReceiver(headsetReceiver)
    }

    /**
     * Called only for unblocked songs, after project.songDetail has been assigned.
     */
    protected abstract fun onSongDetailLoaded(songDetailResp: KTVSongDetailResp)

    // The clip range is only taken for a non-zero mode and a positive length
    fun onRecordStateChanged(mode: Int, start: Long, end: Long) {
        recordMode = mode
        if (mode != 0 && end - start > 0L) {
            // For example, mode 1, start 30000 and end 45000 give clipStart 30000, clipEnd 45000
            // and clipDuration 15000. Otherwise the previous clip values stay.
            clipStart = start.toInt()
            clipEnd = end.toInt()
            clipDuration = clipEnd - clipStart
        }
    }

    /**
     * Looks up bkgId in bkgMovies. On a miss with a non-empty list it falls back to the first
     * movie and rewrites bkgId, so later calls hit directly. For example, bkgId 0 with ids [7, 9]
     * gives bkgId 7. On an empty list it returns null and changes nothing.
     */
    fun getSelectedBkgMovie(): BkgMovieResp? {
        val result = bkgMovies.firstOrNull { it.id == bkgId }
        if (result == null && bkgMovies.size > 0) {
            recordProject.songDetail?.setUrlBgMovie(bkgMovies.first().video_url)
            bkgId = bkgMovies.first().id
            return bkgMovies.first()
        } else if (result != null) {
            recordProject.songDetail?.setUrlBgMovie(result.video_url)
        }
        return result
    }

    fun loadSongDetail(stateLayout: StateLayout) {
        stateLayout.changeState(StateLayout.State.Loading)
        // Posts status -100 before the request goes out.
        postStatus(-100)
        val observable = ktvService.getSongDetail(songId, bkgId)
        RxApi.execute(this, observable, object : ApiSubscriber<BaseResp<KTVSongDetailResp>>(stateLayout) {
            override fun success(songDetailResp: BaseResp<KTVSongDetailResp>?) {
                super.success(songDetailResp)
                if (songDetailResp != null) {
                    songDetailData.value = songDetailResp.result
                    // A blocked song still reaches songDetailData, but it is never applied and
                    // never counts as loaded, so recording cannot be started.
                    if (songDetailResp.result.blocked == 0) {
                        // The order matters: the project must hold the detail before subclasses
                        // see it, and the position is computed before the start gate is checked.
                        applySongDetail(songDetailResp.result)
                        onSongDetailLoaded(songDetailResp.result)
                        updatePositionData()
                        tryStartRecording()
                    }
                }
            }
        })
    }

    private fun tryStartRecording() {
        // Called from both load paths, so whichever finishes second posts the step.
        if (bkgLoaded && songDetailLoaded) {
            postStep(0)
        }
    }

    protected open fun updatePositionData() {
        // Uses setValue, so this must run on the main thread.
        positionData.value = getEngineDuration()
    }

    private fun applySongDetail(songDetailResp: KTVSongDetailResp) {
        songDetailLoaded = true
        // Assigned before getSelectedBkgMovie runs, so that call writes the background movie URL
        // into this new detail.
        recordProject.songDetail = songDetailResp
        // Falls back to the plain bkgId only when bkgMovies is empty.
        recordProject.songDetail?.bkgID = if (getSelectedBkgMovie() != null) getSelectedBkgMovie()?.id!! else bkgId
        SongDetailCache.instance.save(songDetailResp)
    }

    fun toggleRecord() {
        // When playState is 5 the playback seeks instead. When it is 4 nothing happens. Any other
        // state starts a new take.
        if (mRecordingStudio.playState == 5) {
            seekToPreviewStart()
        } else if (mRecordingStudio.playState != 4) {
            startRecord()
        }
    }

    private fun seekToPreviewStart() {
        mRecordingStudio.seekPlayback(4000L)
    }

    /**
     * 解析LyricLine
     */
    open fun loadLyric(lyricPath: String, startLine: Int) {
        // The path is stored even if parsing fails. lyricModel and lyricData change only on a
        // successful parse.
        recordProject.recordDetail.mPaths.lyricPath = lyricPath
        if (lyricParser.parseFile(lyricPath, startLine)) {
            lyricModel = lyricParser.model
            lyricData.value = lyricParser.model
        }
    }

    fun parseLyricLine(start: Int, end: Int): LyricInfo {
        // Clips whatever lyricModel currently holds, which is an empty LyricInfo until loadLyric
        // succeeds.
        return lyricParser.clipLyric(lyricModel, start, end)
    }

    private fun startRecord() {
        KtvTracer.begin()
        // Fresh output paths are generated before configure, so each take writes to new files.
        preparePaths()
        val audioManager: AudioManager = ContextUtil.getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // This snapshot, together with clearing headsetChanged, lets isWiredHeadsetUnchanged judge
        // only what happens during this take.
        wiredHeadsetOn = audioManager.isWiredHeadsetOn
        headsetChanged = false
        reportDeviceInfo()
        mRecordingStudio.setRecordingListener(object : CommonRecordingStudio.RecordingListener {
            override fun onCompletion() {
                LogTracker.info("RecordingStudio", "onCompletion")
                // Completion reports canSave as true, then posts status 260.
                onCompletionStateChanged(true)
                postStatus(260)
            }

            override fun onError(errorCode: Int) {
                // Errors are only logged. The status and step are left unchanged.
                LogTracker.info("RecordingStudio", "onError, errorCode : $errorCode")
            }
        })
        try {
            LogTracker.info("RecordingStudio", "mAccompanyPath: ${recordProject.recordDetail.mPaths.accompanyPath}, mOriginPath: ${recordProject.recordDetail.mPaths.originPath}, mAccompanyPcmPath: ${recordProject.recordDetail.mPaths.accompanyPcmPath}, mVocalPcmPath : ${recordProject.recordDetail.mPaths.vocalPcmPath}" + ", mVocalEncodePath: ${recordProject.recordDetail.mPaths.vocalEncodePath}")
            // Receives recordingCallback and the subclass's played position and engine duration.
            // The sample rate is read back only after configure.
            mRecordingStudio.configure(ContextUtil.getContext(), recordProject.recordDetail.mPaths.accompanyPath, recordProject.recordDetail.mPaths.originPath, recordProject.recordDetail.mPaths.accompanyPcmPath, recordProject.recordDetail.mPaths.vocalPcmPath, recordProject.recordDetail.mPaths.vocalEncodePath, recordingCallback, getPlayedPosition(), getEngineDuration())
            recordProject.recordDetail.mRecorderSampleRate = mRecordingStudio.sampleRate
            recordingPosition = 0
            // The engine gets vocalRate and accompanyRate here, not vocalVolume or
            // accompanyVolume.
            mRecordingStudio.setEarphoneVolume(recordProject.recordDetail.mAudioEffect.vocalRate.toFloat())
            mRecordingStudio.setPlayerVolume(recordProject.recordDetail.mAudioEffect.accompanyRate.toFloat(), 1f)
            mRecordingStudio.setInEarMonitoring(isHeadsetAndEarEchoOn())
            mRecordingStudio.startRecording()
            // Runs only if nothing above threw. A RecordingStudioException is printed and the take
            // is left unstarted, without this hook.
            onStartRecord()
        } catch (e: RecordingStudioException) {
            e.printStackTrace()
        }
        KtvTracer.end("startRecord")
        // Debug builds show a toast summarising the recording implementation, device features and
        // the stored settings.
        if (DebugUtil.isDebug()) {
            var impl = "采集模式 : ${mRecordingStudio.actualRecordingImplType.getName()}"
            impl += "\n厂商支持 : ${deviceInfoDetector.isKaraokeEffectSupported()}"
            impl += "\n耳返设置 : ${WhaleSharePreference.instance.getIntForWhale("ear_echo_status_setting", -1)}"
            impl += "\n服务端配置 : ${RecordingImplType.values()[WhaleSharePreference.instance.getIntForWhale("recording_mode_remote", RecordingImplType.AUTO.getValue())]}"
            impl += "\n音频低延迟特性 :${deviceInfoDetector.hasLowLatencyFeature()}"
            impl += "\n音频专业特性 : ${deviceInfoDetector.hasProFeature()}"
            Toast.makeText(ContextUtil.getContext(), impl, Toast.LENGTH_LONG).show()
        }
    }

    protected open fun onStartRecord() {}

    open fun onCompletionStateChanged(canSave: Boolean) {}

    fun hasEnoughRecorded(): Boolean {
        // True only when the recorded position is more than 1000 past the played position. For
        // example, with a played position of 5000, 6200 passes and 6000 does not.
        return recordingPosition - getPlayedPosition() > 1000
    }

    fun setEarEchoEnabled(enabled: Boolean) {
        // Updates the LiveData, the engine and the stored preference together. isEarEchoEnabled
        // reads the preference back, with true as its default.
        mEarEchoModeData.value = enabled
        mRecordingStudio.setInEarMonitoring(enabled)

        //存储耳返状态到本地
        saveEarEchoPreference(enabled)
    }

    /**
     *  存储当前耳返状态到本地
     */
    private fun saveEarEchoPreference(isEnable: Boolean) {
        WhaleSharePreference.instance.putBooleanForWhale("ear_echo_enable", isEnable)
    }

    // Wired headset was on when recording started and has not been switched since
    protected fun isWiredHeadsetUnchanged(): Boolean {
        return wiredHeadsetOn && !headsetChanged
    }

    fun setVolumes(accompany: Float, vocal: Float) {
        // Only the project is updated. The engine volumes are not touched.
        recordProject.recordDetail.mAudioEffect.accompanyVolume = accompany
        recordProject.recordDetail.mAudioEffect.vocalVolume = vocal
    }

    /**调整人声轨道音量音高**/
    fun setVocalVolume3(vocalRate: Float) {
        // The engine receives the stored vocalRate, while the argument goes into vocalVolume.
        // audioEffectData must already hold a value, and reassigning the same object notifies
        // observers.
        mRecordingStudio.setEarphoneVolume(recordProject.recordDetail.mAudioEffect.vocalRate.toFloat())
        recordProject.recordDetail.mAudioEffect.vocalVolume = vocalRate
        var result = audioEffectData.value
        result!!.vocalVolume = vocalRate
        audioEffectData.value = result
    }

    /**调整背景轨道音量音高**/
    fun setAccompanyVolume3(accRate: Float) {
        // Same pattern as setVocalVolume3, applied to the accompaniment track.
        mRecordingStudio.setPlayerVolume(recordProject.recordDetail.mAudioEffect.accompanyRate.toFloat(), 1f)
        recordProject.recordDetail.mAudioEffect.accompanyVolume = accRate
        var result = audioEffectData.value
        result!!.accompanyVolume = accRate
        audioEffectData.value = result
    }

    open fun stopRecord() {
        KtvTracer.begin()
        // Stores the engine's stop result before the gain is read back.
        recordResult = mRecordingStudio.stopRecording()
        KtvTracer.end("stopRecord")
        recordProject.recordDetail.mAudioEffect.vocalGain = mRecordingStudio.vocalGain.toFloat()
        LogTracker.debug("stopRecord vocalGain : " + recordProject.recordDetail.mAudioEffect.vocalGain)
        if (recordProject.recordDetail.mAudioEffect.vocalGain < MIC_RATE_MIN) {
            recordProject.recordDetail.mAudioEffect.vocalGain = MIC_RATE_MIN
        }
        if (recordProject.recordDetail.mAudioEffect.vocalGain > MIC_RATE_MAX) {
            recordProject.recordDetail.mAudioEffect.vocalGain = MIC_RATE_MAX
        }
    }

    private fun preparePaths() {
        recordProject.recordDetail.mPaths.accompanyPcmPath = WhaleFileManager2.instance.generateFilePath("accompany", WhaleFileType.FILE_TYPE_PCM)
        recordProject.recordDetail.mPaths.vocalPcmPath = WhaleFileManager2.instance.generateFilePath("vocal", WhaleFileType.FILE_TYPE_PCM)
        recordProject.recordDetail.mPaths.vocalEncodePath = WhaleFileManager2.instance.generateFilePath("vocal", WhaleFileType.FILE_TYPE_AAC)
        // The merged output is an MP4 when uploadWorkTypeVideo accepts the background movie path,
        // otherwise an MP3.
        val uploadWorkTypeVideo = recordProject.recordDetail.uploadWorkTypeVideo(recordProject.recordDetail.mPaths.bkgMoviePath)
        recordProject.recordDetail.mPaths.mergedFilePath = if (uploadWorkTypeVideo) {
            WhaleFileManager2.instance.generateFilePath("final", WhaleFileType.FILE_TYPE_MP4)
        } else {
            WhaleFileManager2.instance.generateFilePath("final", WhaleFileType.FILE_TYPE_MP3)
        }
    }

    private fun reportDeviceInfo() {
        // UserTrack.audioDeviceInfoReported limits this event to one commit for as long as that
        // flag stays set.
        if (!UserTrack.audioDeviceInfoReported) {
            val param = hashMapOf<String, Any>()
            val impl = mRecordingStudio.actualRecordingImplType
            param["recording_impl_type"] = impl
            param["low_latency_feature"] = deviceInfoDetector.hasLowLatencyFeature()
            param["pro_feature"] = deviceInfoDetector.hasProFeature()
            param["default_sample_rate"] = deviceInfoDetector.getDefaultSampleRate()
            param["default_frames_per_burst"] = deviceInfoDetector.getDefaultFramesPerBurst()
            param["support_karaoke_effect"] = deviceInfoDetector.isKaraokeEffectSupported()
            UserTrack.commitEvent("19999", "录制页", "", param, "audio_device_info")
            UserTrack.audioDeviceInfoReported = true
        }
    }

    fun parseBkgMovies(bkgMovieJson: String) {
        // An empty string means no list was passed in, so it is fetched from the server.
        if (bkgMovieJson.isEmpty()) {
            fetchBkgMovies()
        } else {
            // Set before parsing, so a parse failure still counts as loaded and bkgMovies keeps
            // its previous list. This path does not call tryStartRecording.
            bkgLoaded = true
            try {
                val type = object : TypeToken<List<BkgMovieResp>>() {}.type
                val gson = Gson()
                // Gson builds an ArrayList for a List type, which this cast relies on.
                bkgMovies = gson.fromJson<Any>(bkgMovieJson, type) as ArrayList<BkgMovieResp>
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun fetchBkgMovies() {
        val observable = publishService.getBgList(songId, bkgId)
        RxApi.execute(this, observable, object : ApiSubscriber<BaseResp<BgListResp>>() {
            // Both success and error mark the list as loaded and check the start gate, so a failed
            // fetch does not block recording. A null response leaves bkgLoaded unchanged.
            override fun success(bgListRestResp: BaseResp<BgListResp>?) {
                super.success(bgListRestResp)
                if (bgListRestResp != null) {
                    // a song the server does not know has no list
                    bgListRestResp.result?.let { bkgMovies = it.bgkMovies }
                    bkgLoaded = true
                    tryStartRecording()
                }
            }

            override fun onError(throwable: Throwable) {
                super.onError(throwable)
                bkgLoaded = true
                tryStartRecording()
            }
        })
    }

    /**
     *  是否将耳返设置为开启状态
     */
    protected fun isEarEchoEnabled(): Boolean {
        // Defaults to true when nothing has been stored.
        return WhaleSharePreference.instance.getBooleanForWhale("ear_echo_enable", true)
    }

    private fun isHeadsetAndEarEchoOn(): Boolean {
        return (headsetConnectedData.value == true && mEarEchoModeData.value == true)
    }

    /**
     *  检查耳机状态
     */
    private fun onHeadsetStateChanged(connected: Boolean) {
        if (DebugUtil.isDebug()) {
            ToastUtil.show("DEBUG:headset connected is $connected")
        }
        headsetConnectedData.value = connected
        // Set on every broadcast, including one that repeats the same state, so any plug event
        // during a take makes isWiredHeadsetUnchanged false.
        headsetChanged = true
        applyHeadsetState(connected)
    }

    private fun applyHeadsetState(connected: Boolean) {
        KtvTracer.begin()
        if (connected) {
            //每次耳机插入缓存一下当前设备是否是支持低延迟
            earEchoActiveData.value = mRecordingStudio.isLowLatencySupported()
            // mEarEchoModeData must already hold a value before a connected broadcast arrives.
            if (mEarEchoModeData.value!!) {
                mRecordingStudio.setInEarMonitoring(true)
            } else {
                mRecordingStudio.setInEarMonitoring(false)
            }
        } else {
            earEchoActiveData.value = false
            mRecordingStudio.setInEarMonitoring(false)
        }
        KtvTracer.end("dispatchHeadsetConnectedChangeToEngine")
    }

    private val headsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // State 0 is treated as unplugged and 1 as plugged. Any other value, or a missing
            // extra, is ignored.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    onHeadsetStateChanged(false)
                } else if (intent.getIntExtra("state", 0) == 1) {
                    onHeadsetStateChanged(true)
                }
            }
        }
    }

    private val recordingCallback = object : CommonRecordingStudio.RecordingStatusCallback {
        override fun onRecording(recordingInfo: CommonRecordingStudio.RecordingInfo) {
            // Progress is recorded only while status 240 is current. postValue is used here,
            // unlike the setValue calls elsewhere.
            if (statusData.value == 240) {
                recordingPosition = recordingInfo.position.toLong()
                recordingStatusData.postValue(recordingInfo)
            }
        }
    }

    private val mRecordingStudio: CommonRecordingStudio
        get() = getRecordingStudio()

    abstract fun getRecordingStudio(): CommonRecordingStudio
    abstract fun getEngineDuration(): Long
    abstract fun getPlayedPosition(): Long

    fun resetEngine() {
        // Only pauses the take; the paths, position and listener set by startRecord are kept.
        mRecordingStudio.pauseRecording()
    }

}
