package com.sl.whale.ktv.publish

import android.arch.lifecycle.MutableLiveData
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.audioengine.preview.SongStudioMergerController
import com.sl.whale.audioengine.preview.VideoMergerController
import com.sl.whale.common.manager.WhaleFileManager
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.ktv.repo.ApiPublishService
import com.sl.whale.uploader.UploadHelper
import com.sl.whale.util.WhaleDownloadManager
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.logtrack.LogTracker
import java.io.File

/**
 * The publish page's model: merges the take's vocal and accompaniment into an mp3 (and, over its
 * background movie, an mp4), uploads cover, first frame and media through PublishUploadManager,
 * then posts the work. A take of another type than
 * NORMAL comes merged already (its file is playUrl).
 */
class PublishViewModel(val project: KtvProject, @Suppress("UNUSED_PARAMETER") isClose: Boolean, private val playUrl: String,
                       waveId: String) : KtxCallback(), PublishUploadManager.PublishUploadCallback {

    val projectData = MutableLiveData<KtvProject>()
    val stateData = MutableLiveData<StateLayout.State>()
    /** Merge progress, 0 to 100. */
    val progressData = MutableLiveData<Int>()
    val mergeCompleteData = MutableLiveData<Boolean>()
    val mergeErrorData = MutableLiveData<Boolean>()
    /** The upload step that just ended: "cover" or "first_frame". */
    val errorMessageData = MutableLiveData<String>()
    val publishSuccessData = MutableLiveData<Boolean>()
    val publishProgressData = MutableLiveData<Int>()
    private val publishPending = MutableLiveData<Boolean>()

    var coverUploadDuration = 0L
        private set
    var mergeDuration = 0L
        private set

    private val publishService = ApiClient.getInstance().create(ApiPublishService::class.java)
    private var audioMerger: SongStudioMergerController? = null
    private var videoMerger: VideoMergerController? = null
    private var mergeStart = 0L
    private var coverStart = 0L
    private var videoPath = ""
    private var withVideo = false
    private val uploaded = HashMap<String, String>()

    init {
        projectData.value = project
    }

    fun publishPendingData(): MutableLiveData<Boolean> = publishPending

    fun updateState(state: StateLayout.State) {
        stateData.value = state
    }

    fun startMerge() {
        releaseMergers()
        mergeStart = System.currentTimeMillis()
        progressData.value = 0
        val detail = project.recordDetail
        val effect = detail.mAudioEffect
        val dir = WhaleFileManager.cacheDir
        detail.mPaths.mergedFilePath = File(dir, "work_$mergeStart.mp3").path
        withVideo = detail.uploadWorkTypeVideo()
        videoPath = if (withVideo) File(dir, "work_$mergeStart.mp4").path else ""
        val merger = SongStudioMergerController(effect.effectType, effect.accompanyRate.toFloat(),
                effect.vocalRate.toFloat() * effect.vocalGain, effect.vocalOffset)
        audioMerger = merger
        merger.setDataSource(detail.mPaths.vocalPcmPath, detail.mPaths.accompanyPcmPath,
                detail.mPaths.mergedFilePath, detail.mRecorderSampleRate)
        merger.mergeAsync(object : SongStudioMergerController.OnMergeListener {
            override fun onUpdateProgress(percent: Int) {
                post { progressData.value = if (withVideo) percent / 2 else minOf(percent, 99) }
            }

            override fun onCompletion() {
                post { if (withVideo) mergeVideo() else mergeCompleteData.value = true }
            }

            override fun onError(errorCode: Int) {
                LogTracker.info("PublishViewModel", "audio merge error $errorCode")
                post { mergeErrorData.value = true }
            }
        })
    }

    private fun mergeVideo() {
        val merger = VideoMergerController()
        videoMerger = merger
        merger.init(project.recordDetail.mPaths.bkgMoviePath, project.recordDetail.mPaths.mergedFilePath, videoPath,
                object : VideoMergerController.OnMergeListener {
                    override fun onUpdateProgress(percent: Int) {
                        post { progressData.value = minOf(50 + percent / 2, 99) }
                    }

                    override fun onCompletion() {
                        post { mergeCompleteData.value = true }
                    }

                    override fun onError(errorCode: Int) {
                        LogTracker.info("PublishViewModel", "video merge error $errorCode")
                        post { mergeErrorData.value = true }
                    }
                })
        merger.start()
    }

    fun finishMerge() {
        mergeDuration = System.currentTimeMillis() - mergeStart
        releaseMergers()
        progressData.value = 100
    }

    fun skipMerge() {
        if (playUrl.isNotEmpty()) {
            project.recordDetail.mPaths.mergedFilePath = playUrl
        }
        withVideo = false
        progressData.value = 100
    }

    /** type "cover" uploads the cover, "first_frame" the same picture as the first frame. */
    fun uploadCover(coverUrl: String, type: String) {
        val dest = File(WhaleFileManager.cacheDir, "${type}_${System.currentTimeMillis()}.jpg")
        if (type == "cover") {
            coverStart = System.currentTimeMillis()
        }
        // The upload copies the picture from a local file: a remote cover is downloaded first.
        if (!coverUrl.startsWith("http")) {
            upload(coverUrl, type, dest)
            return
        }
        WhaleDownloadManager(WhaleFileManager.cacheDir).download(coverUrl, "publish_cover", false,
                object : WhaleDownloadManager.IDownloadListener {
                    override fun onProgress(progress: Int, total: Int) {}

                    override fun onDownloadSuccess(path: String) = upload(path, type, dest)

                    override fun onDownloadFail(code: Int, msg: String) = onFailed(type, msg)
                })
    }

    private fun upload(path: String, type: String, dest: File) {
        if (type == "cover") {
            PublishUploadManager.uploadCover(this, path, dest, this)
        } else {
            PublishUploadManager.uploadFirstFrame(this, path, dest, this)
        }
    }

    /** A video work: its audio, then its video. */
    fun uploadAudio(path: String) {
        PublishUploadManager.uploadAudio(this, path, true, this)
    }

    /** An audio work: its merged file alone. */
    fun uploadFile(path: String) {
        withVideo = false
        PublishUploadManager.uploadAudio(this, path, true, this)
    }

    override fun onComplete(fileType: String, success: Boolean) {
        UploadHelper.lastUploaded[fileType]?.let { uploaded[fileType] = it }
        when (fileType) {
            "cover" -> {
                coverUploadDuration = System.currentTimeMillis() - coverStart
                errorMessageData.value = fileType
            }
            "first_frame" -> errorMessageData.value = fileType
            "mp3" -> if (withVideo) PublishUploadManager.uploadVideo(this, videoPath, this) else publishPending.value = true
            "video" -> publishPending.value = true
        }
    }

    override fun onFailed(fileType: String, reason: String) {
        LogTracker.info("PublishViewModel", "upload $fileType failed: $reason")
        PublishUploadManager.reportFailure(fileType, "上传失败", reason)
        stateData.value = StateLayout.State.Error
    }

    override fun onProgress(fileType: String, progress: Int) {
        if (fileType == "mp3" || fileType == "video") {
            publishProgressData.value = if (withVideo && fileType == "mp3") progress / 2
            else if (withVideo) 50 + progress / 2 else progress
        }
    }

    fun publish(content: String, songId: Long, isPrivate: Boolean, openDuet: Boolean, topic: String) {
        publishPending.value = false
        val request = publishService.publish(songId, content, if (isPrivate) 1 else 0, if (openDuet) 1 else 0, topic,
                uploaded["mp3"] ?: "", uploaded["video"] ?: "", uploaded["cover"] ?: "",
                project.recordDetail.mPureVoiceTime, project.songDetail?.bkgID ?: 0L)
        RxApi.execute(this, request, object : ApiSubscriber<BaseResp<Any>>() {
            override fun success(resp: BaseResp<Any>?) {
                super.success(resp)
                project.clearResource()
                PublishUploadManager.clearFileResource(videoPath)
                publishSuccessData.value = true
            }

            override fun onError(throwable: Throwable) {
                super.onError(throwable)
                publishSuccessData.value = false
                stateData.value = StateLayout.State.Error
            }
        })
    }

    private fun post(action: () -> Unit) {
        MainHandler.handler.post { action() }
    }

    private fun releaseMergers() {
        audioMerger?.destroy()
        audioMerger = null
        videoMerger?.stop()
        videoMerger = null
    }

    override fun onCleared() {
        super.onCleared()
        releaseMergers()
    }
}
