/*
 * A view model for the KTV edit screen. It previews a finished recording through a
 * SongStudioPlaybackController built from the project's vocal and accompaniment PCM files, and it
 * runs a companion video through a WhaleMixPlayer. Vocal offset, effect and volume changes are
 * written into the project's record detail and pushed to the engine, and observers are notified
 * through LiveData. It also runs a chain of network calls: check whether repair is possible,
 * upload the vocal, register it, then request the repair. Playback state is shared through the
 * pausedByUser and playbackCompleted flags, and bindVideoView must run before any method that
 * touches mixPlayer, including onCleared.
 */
package com.sl.whale.ktv.edit

import android.arch.lifecycle.MutableLiveData
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.audioengine.preview.RealTimeEchoPlayer
import com.sl.whale.audioengine.preview.SongStudioPlaybackController
import com.sl.whale.feeds.WhaleMixPlayer
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.feeds.model.FeedItem
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.sl.whale.ktv.KtvSceneEvent
import com.sl.whale.ktv.KtvTracer
import com.sl.whale.ktv.data.AudioEffectModel
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.ktv.data.resp.WaveGenFinishUploadResp
import com.sl.whale.ktv.data.resp.WhaleCanRepairResp
import com.sl.whale.ktv.publish.pickbg.SelectBgEvent
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.repo.ApiKTVService
import com.sl.whale.lyric.LyricParser
import com.sl.whale.lyric.model.LyricInfo
import com.sl.whale.uploader.WhaleUploadManager
import com.sl.whale.uploader.WhaleUploadType
import com.sl.whale.uploader.WhaleUploader
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.DebugUtil
import com.selvanix.music.util.ToastUtil
import com.selvanix.music.util.logtrack.LogTracker
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable

/**
 * Construction starts preview playback at once and registers this object on the EventBus, so
 * onCleared must run to release the player and unregister.
 */
class KtvEditViewModel(private val mProject: KtvProject) : KtxCallback() {

    private val apiService = ApiClient.getInstance().create(ApiKTVService::class.java)
    private val previewPlayer = SongStudioPlaybackController()
    val projectData = MutableLiveData<KtvProject>()
    val positionData = MutableLiveData<Long>()
    val durationData = MutableLiveData<Long>()
    val playingData = MutableLiveData<Boolean>()
    private val singModeData = MutableLiveData<Int>()
    /**
     * This is true only when pausePlayback found the preview playing. It stops onCompletion from
     * looping and tells resumePlayback whether to restart anything.
     */
    private var pausedByUser = false
    /**
     * This is set by onCompletion and cleared whenever playback is restarted. While it is set,
     * onPlaying stops posting playing-state changes.
     */
    private var playbackCompleted = false
    /**
     * This must be assigned by bindVideoView before prepareMixVideo, pausePlayback, resumePlayback
     * or onCleared run, or the access throws.
     */
    private lateinit var mixPlayer: WhaleMixPlayer
    val videoState = MutableLiveData<Int>()
    /**
     * This holds the last item built by prepareMixVideo, so a later call with an empty path, or
     * resumePlayback, replays it.
     */
    private var mixModel: FeedItem? = null
    private var mixVideoId: Long = 0L
    val sceneState = MutableLiveData<Int>()
    val uploadFinished = MutableLiveData<Boolean>()
    val canRepair = MutableLiveData<Boolean>()

    private val songDetail = mProject.songDetail
    private val recordDetail = mProject.recordDetail
    val audioEffectData = MutableLiveData<AudioEffectModel>()
    val uploadProgress = MutableLiveData<Int>()
    val uploading = MutableLiveData<Boolean>()
    val repairRequested = MutableLiveData<Boolean>()
    val lyricData =MutableLiveData<LyricInfo>()
    private var lyricLoader = LyricParser()
    private var mainHandler: Handler? = null

    init {
        projectData.value = mProject
        // The sing mode is read once here. It later decides whether the lyric is shown whole or
        // clipped.
        singModeData.value = projectData.value!!.recordDetail.mSingMode
        val recordDetail = mProject.recordDetail
        KtvTracer.begin()
        playbackCompleted = false
        mainHandler = Handler(Looper.getMainLooper())
        previewPlayer.setDataSource(
            recordDetail.mPaths.vocalPcmPath, recordDetail.mPaths.accompanyPcmPath,
            recordDetail.mPaths.mergedFilePath, recordDetail.mRecorderSampleRate, object : RealTimeEchoPlayer.PlayerStatusListener {
                // In this listener, durationData receives the current time and positionData the
                // total length, the same pairing used after play() below. postValue lets these
                // callbacks arrive on any thread.
                override fun onPlaying(curTimeMills: Long, durationInTimeMills: Long, isPlaying: Boolean) {
                    durationData.postValue(curTimeMills)
                    positionData.postValue(durationInTimeMills)
                    // A state is posted only when it differs from the last value already applied.
                    // playingData.value lags pending posts, so a repeated state can still be
                    // posted twice.
                    if (isPlaying != playingData.value) {
                        if (!playbackCompleted) {
                            playingData.postValue(isPlaying)
                        }
                    }
                }

                override fun onCompletion() {
                    playbackCompleted = true
                    // durationData holds the current time here, so posting 0 moves the shown
                    // position back to the start.
                    durationData.postValue(0L)
                    uploadFinished.postValue(true)
                    // Loop playback from the start unless the user paused it
                    mainHandler?.post{
                        if (!pausedByUser) {
                            previewPlayer.stop()
                            applyVocalTrack()
                            previewPlayer.play()
                            playbackCompleted = false
                        }
                    }

                }

                override fun onError(errorCode: Int) {
                    showRecordErrorToast()
                    sceneState.value= SCENE_ERROR
                }
            }
        )
        KtvTracer.end("setDataSource")
        KtvTracer.begin()

        audioEffectData.value = recordDetail.mAudioEffect
        previewPlayer.setAccompanyVolume(audioEffectData.value!!.accompanyVolume)
        // The engine's vocal level is the stored volume scaled by the gain. For example, a volume
        // of 0.8 with a gain of 1.5 gives 1.2.
        previewPlayer.setVocalVolume(audioEffectData.value!!.vocalVolume * audioEffectData.value!!.vocalGain)
        previewPlayer.setAudioEffect(audioEffectData.value!!.effectType)
        previewPlayer.setVocalOffset(audioEffectData.value!!.vocalOffset)
        // The track must be prepared before play. applyVocalTrack picks a duet-aware preparation
        // when needed.
        applyVocalTrack()
        previewPlayer.play()
        KtvTracer.end("mPlayController.play()")

        positionData.value = previewPlayer.getDuration()
        durationData.value = previewPlayer.getCurrentPosition()

        val lyricContent = recordDetail.mPaths.lyricPath
         // songDetail and its lyricStartline must be non-null here, or the !! throws during
         // construction.
         lyricLoader.parseFile(lyricContent, songDetail?.lyricStartline!!.toInt())
        // Sing mode 1 shows the whole lyric, other modes only the pure-voice part
        lyricData.value =  if (singModeData.value == 1) {
            lyricLoader.model
        }else{
            lyricLoader.clipLyric(
                lyricLoader.model,
                projectData.value?.recordDetail?.mPureVoiceBeginTime?.toInt() ?: -1,
                projectData.value?.recordDetail?.mPureVoiceEndTime?.toInt() ?: -1
            )
        }


        // A second play() is issued 500 ms later. releasePlayer removes it if the view model is
        // cleared first.
        mainHandler?.postDelayed({
            KtvTracer.begin()
            previewPlayer.play()
            KtvTracer.end("mPlayController.play()")
        }, 500)

        // Registration comes last, after the LiveData fields are filled, so event handlers never
        // see them unset.
        EventBusHolder.getInstance().register(this)

    }

    val project: KtvProject
        get() = mProject














    fun showRecordErrorToast() {
        Toast.makeText(
            AppContextHolder.getContext(),
            "录制过程异常，请确认录音权限的开启情况", Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Every stop-then-play path calls this first. Duet projects pass myVocalActiveArray to
     * prepareWithOptions, and every other mode uses a plain prepare().
     */
    private fun applyVocalTrack() {
        if (projectData.value!!.recordMode == RecordMode.DUET) {
            previewPlayer.prepareWithOptions(projectData.value!!.materialDetail.myVocalActiveArray)
        } else {
            previewPlayer.prepare()
        }
    }

    /**
     * This leaves pausedByUser untouched, unlike pausePlayback, so it does not change how
     * resumePlayback behaves.
     */
    fun togglePlayback() {
        if (previewPlayer.isPlaying()) {
            previewPlayer.pause()
        } else {
            previewPlayer.play()
        }
    }

    /**
     * This restarts from the beginning and clears both flags, so onPlaying posts state again and a
     * later completion loops.
     */
    fun restartPlayback() {
        previewPlayer.stop()
        applyVocalTrack()
        previewPlayer.play()
        playbackCompleted = false
        pausedByUser = false
    }

    fun seekTo(value: Long) {
        KtvTracer.begin()
        previewPlayer.seekTo(value)
        KtvTracer.end("seekToPosition")
    }

    fun bindVideoView(videoView: YoukuVideoView, aid: Long) {
        mixVideoId = aid
        mixPlayer = WhaleMixPlayer(videoView, aid, true)
    }

    /**
     * This stops the current video first. A non-empty playPath replaces mixModel with a new item
     * (cover in content, path in title, id in feedKey). An empty path replays the previous item,
     * or plays nothing if there never was one.
     */
    fun prepareMixVideo(cover: String, playPath: String, videoId: String) {
        mixPlayer.stopPlayback()
        if (playPath.length > 0) {
            mixModel = FeedItem()
            mixModel?.content = cover
            mixModel?.title = playPath
            mixModel?.feedKey = videoId
        }
        if (mixModel != null) {
            mixPlayer.play(mixModel!!)
        }
    }

    override fun onCleared() {
        super.onCleared()
        KtvTracer.begin()
        // The preview player is released before the video player. This also cancels any pending
        // loop restart or delayed play.
        releasePlayer()
        KtvTracer.end("mPlayController.destroy")
        mixPlayer.stopPlayback()
        mixPlayer.destroy()
        EventBusHolder.getInstance().unregister(this)
    }

    /**
     * The song id is sent as a string, so a null songDetail sends "null".
     */
    fun checkCanRepair() {
        RxApi.execute(
            this,
            apiService.getCanRepair(songDetail?.id.toString()),
            object : ApiSubscriber<BaseResp<WhaleCanRepairResp>>() {
                override fun success(resp: BaseResp<WhaleCanRepairResp>?) {
                    val result = resp?.result
                    if(result==null)return
                    // canRepair is only ever set to true, and only when both server flags equal 1
                    // and the project is solo. Other responses leave the old value.
                    if (result.can_repair== 1 && result.has_model == 1 && project.recordMode == RecordMode.SOLO) {
                        canRepair.value = true
                    }
                }
            })
    }

    fun uploadVocal() {

        // Repair needs a headset recording. Without one, a toast is shown and nothing is uploaded.
        if (!recordDetail.mHeadSet) {
            ToastUtil.show("戴耳机唱才能修音哦~")
            return
        }
        uploading.postValue(true)
        uploadProgress.postValue(0)
        val uploader = WhaleUploader()
         val filePath = recordDetail.mPaths.vocalEncodePath
        uploader.upload(this, WhaleUploadType.vocalType(), filePath, object : WhaleUploadManager.WhaleUploadCallback {
            override fun onComplete(resp: Serializable?) {
                if(DebugUtil.isDebug())ToastUtil.show("干声上传成功")
                // The upload result is taken as a String and handed to uploadPureVoice, which
                // continues the chain. Progress is marked complete only after that call is made.
                val vocalUrl = resp as String
                uploadPureVoice(vocalUrl)
                uploadProgress.postValue(100)
                uploading.postValue(false)
            }

            override fun onProgress(progress: Float) {
                // The progress fraction is scaled to a percentage, so 0.456 becomes 45.
                uploadProgress.postValue((progress * 100).toInt())
            }

            override fun onFailed(failType: WhaleUploadManager.UploadFailType?) {
                if(DebugUtil.isDebug())ToastUtil.show(failType?.reason)
                ToastUtil.show("哎呀，上传失败了，再来重试一下吧~")
                uploading.postValue(false)
            }

        }, false)

    }

    fun uploadPureVoice(fileMd5: String) {

        // The server receives the headset state as 1 or 0, together with the pure-voice duration
        // and its begin and end times.
        val isEarphone = if (recordDetail.mHeadSet) 1 else 0
        RxApi.execute(
            this,
            apiService.uploadPureVoice(
                fileMd5, songDetail?.id.toString(), isEarphone,
                recordDetail.mPureVoiceTime,
                recordDetail.mPureVoiceBeginTime, recordDetail.mPureVoiceEndTime,
                1, 0, 1
            ),
            object : ApiSubscriber<BaseResp<WaveGenFinishUploadResp>>() {
                override fun success(resp: BaseResp<WaveGenFinishUploadResp>?) {
                    super.success(resp)
                    if(DebugUtil.isDebug())ToastUtil.show(resp?.msg)
                    // A non-null response goes on to the repair request, using the wav_id the
                    // server returned.
                    if (resp != null) requestRepair(songDetail?.id.toString(), resp.result.wav_id)
                }

                override fun onError(throwable: Throwable) {
                    if(DebugUtil.isDebug())ToastUtil.show(throwable.localizedMessage)
                }

            }
        )
    }

    fun requestRepair(songId: String, wavId: String) {
        RxApi.execute(
            this,
            apiService.requestRepair(songId, wavId),
            object : ApiSubscriber<BaseResp<Any>>() {
                override fun success(resp: BaseResp<Any>?) {
                    super.success(resp)
                    if(DebugUtil.isDebug())ToastUtil.show(resp?.msg)
                    // The elvis binds tighter than ==, so this tests (status ?: null) == "0". A
                    // null response or status never matches, and repairRequested stays unset.
                    if (resp?.status ?: null == "0") {
                        repairRequested.postValue(true)
                    }
                }

                override fun onError(throwable: Throwable) {
                    super.onError(throwable)
                    if(DebugUtil.isDebug())ToastUtil.show(throwable.localizedMessage )
                }
            }
        )
    }

    /**
     * This sets the offset directly, with none of the bound check that increaseVocalOffset
     * applies.
     */
    fun setVocalOffset2(value: Long) {
        audioEffectData.value!!.vocalOffset = value
        applyVocalOffset()
    }

    fun increaseVocalOffset() {
        // The cap is twice offsetLimit, 1000 by default, and it is checked before the 20-step
        // increase. So 980 can rise to 1000, but a value set to 990 by setVocalOffset2 can still
        // rise to 1010.
        if (audioEffectData.value!!.vocalOffset >= offsetLimit * 2) {
            ToastUtil.show("到底了")
            return
        }
        audioEffectData.value!!.vocalOffset = audioEffectData.value!!.vocalOffset + offsetStep
        applyVocalOffset()
    }

    fun decreaseVocalOffset() {
        // Decreasing has no lower bound.
        audioEffectData.value!!.vocalOffset = audioEffectData.value!!.vocalOffset - offsetStep
        applyVocalOffset()
    }

    fun resetVocalOffset() {
        audioEffectData.value!!.vocalOffset = 0
        applyVocalOffset()
    }

    /**
     * This copies the offset into the project's record detail, so it stays with the project, and
     * sends it to the engine. The next line reassigns the same value only to make observers fire,
     * which requires the main thread.
     */
    private fun applyVocalOffset() {
        KtvTracer.begin()
        recordDetail.mAudioEffect.vocalOffset = audioEffectData.value!!.vocalOffset
        previewPlayer.setVocalOffset(audioEffectData.value!!.vocalOffset)
        audioEffectData.value = audioEffectData.value
        KtvTracer.end("setOffsetToEngine")
    }

    fun setEffectType2(value: Int) {
        recordDetail.mAudioEffect.effectType = value
        previewPlayer.setAudioEffect(value)
        audioEffectData.value!!.effectType = value
        audioEffectData.value = audioEffectData.value
    }

    fun setVocalVolume2(value: Float) {
        recordDetail.mAudioEffect.vocalVolume = value
        KtvTracer.begin()
        // The engine level is computed from the project's vocalRate times the gain, not directly
        // from the value passed in. The new volume is stored before this line runs.
        previewPlayer.setVocalVolume(mProject.recordDetail.mAudioEffect.vocalRate.toFloat() * audioEffectData.value!!.vocalGain)
        KtvTracer.end("setVocalVolume")
        audioEffectData.value!!.vocalVolume = value
        audioEffectData.value = audioEffectData.value
    }

    fun setAccompanyVolume2(value: Float) {
        recordDetail.mAudioEffect.accompanyVolume = value
        KtvTracer.begin()
        // As with vocal volume, the engine gets the project's accompanyRate rather than the
        // argument itself.
        previewPlayer.setAccompanyVolume(mProject.recordDetail.mAudioEffect.accompanyRate.toFloat())
        KtvTracer.end("setAccompanyVolume")
        audioEffectData.value!!.accompanyVolume=value
        audioEffectData.value = audioEffectData.value
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FeedPlayEvent) {
        // Only the second-frame event from the player bound in bindVideoView marks the video as
        // ready for editing. Events from other players are ignored.
        if (mixVideoId == event.playerId && event.type == FeedPlayEvent.FeedEventType.secondFrame()) {
            LogTracker.log("xyoukuvideo", "WHALE_MIX_VIDEO_SECOND_FRAME edit start event.id : ${event.id}")
            videoState.value = VIDEO_EDIT_START
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: KtvSceneEvent) {
        sceneState.value = SCENE_BACKGROUND
    }

    fun releasePlayer() {
        // Clearing the handler drops the pending loop restart and the delayed play. Nulling it
        // makes later completion callbacks do nothing.
        mainHandler?.removeCallbacksAndMessages(null)
        mainHandler = null
        KtvTracer.begin()
        previewPlayer.destroy()
        KtvTracer.end("mPlayController.stop()")
    }

    fun resumePlayback() {
        // Resume acts only if pausePlayback actually paused the preview. A finished recording
        // restarts from the top; otherwise play continues from the paused point.
        if (pausedByUser) {
            if (playbackCompleted) {
                restartPlayback()
            } else {
                previewPlayer.play()
            }
            pausedByUser = false
        }

        // The mix video is replayed whenever an item exists, whatever the preview's state was.
        if (mixModel != null) {
            mixPlayer.play(mixModel!!)
        }
    }

    fun pausePlayback() {
        if (previewPlayer.isPlaying()) {
            KtvTracer.begin()
            previewPlayer.pause()
            KtvTracer.end("mPlayController.pause()")
            pausedByUser = true
        } else {
            // If the preview was already stopped, the flag is cleared, so a later resume will not
            // start it.
            pausedByUser = false
        }
        mixPlayer.pause()

    }

    fun clearProjectResource()  { projectData.value?.clearResource()}

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMain(event: SelectBgEvent) {
         // songDetail must be non-null for a background selection. Cover, background id and local
         // movie path are updated together.
         projectData.value!!.songDetail!!.cover = event.selectBgMovie.cover_url
        projectData.value!!.songDetail!!.bkgID = event.selectBgMovie.id
        projectData.value!!.recordDetail.mPaths.bkgMoviePath = event.localPath
         // Both values are reassigned to themselves only to re-notify observers after the in-place
         // changes.
         projectData.value = projectData.value

        lyricData.value =lyricData.value

    }
    companion object {
        /**
         * This is the step, in the same units as vocalOffset, used by the increase and decrease
         * methods.
         */
        private var offsetStep: Long = 20
        /**
         * The upper cap checked by increaseVocalOffset is twice this value.
         */
        var offsetLimit: Long = 500
        const val VIDEO_EDIT_START = 4

        const val SCENE_BACKGROUND = 1
        const val SCENE_ERROR = 2
    }
}
