/*
 * Sends each publish asset (cover image, first frame, audio, video and pure voice track) through
 * one shared UploadHelper and turns every upload outcome into PublishUploadCallback calls tagged
 * with a file-type string. Cover and first frame are first copied from an image source into a
 * destination file inside an Rx task, and only then uploaded from that file's path. Audio and
 * video go straight to the uploader. Pure voice has two stages: a finished upload yields a String
 * file id that is sent to the KTV service's pushPureVoice call, and that call's subscriber reports
 * the final result. Pure voice failures are also tracked as events, and every end of that flow
 * releases the project's resources.
 */
package com.sl.whale.ktv.publish

import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.ktv.repo.ApiKTVService
import com.sl.whale.uploader.UploadHelper
import com.sl.whale.uploader.WhaleUploadManager
import com.sl.whale.user.util.UserManager
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.common.service.business.rxapi.RxSchedulers
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.util.DebugUtil
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.StreamUtils
import com.selvanix.music.util.ToastUtil
import com.selvanix.music.util.logtrack.LogTracker

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import java.io.File
import java.io.Serializable

object PublishUploadManager {

    /**
     * One instance is shared by every upload method and by the copy tasks' subscribe code.
     */
    private val uploader: UploadHelper = UploadHelper()

    /**
     * fileType is one of "cover", "first_frame", "mp3", "video" or "pure_voice", and progress is a
     * whole percentage. Every onComplete call in this object passes success as true.
     */
    interface PublishUploadCallback {
        fun onComplete(fileType: String, success: Boolean)

        fun onFailed(fileType: String, reason: String)

        fun onProgress(fileType: String, progress: Int)
    }

    /**
     * Nothing runs until subscribe() is called at the end of this line. The task handles its own
     * copy errors and emits nothing, so the subscription has no handlers. The copy goes to
     * destFile, and the upload then reads from that file's absolute path.
     */
    fun uploadCover(viewModel: KtxCallback, srcPath: String, destFile: File, callback: PublishUploadCallback?) {
        val path = destFile.absolutePath
        LogTracker.info("PublishUploadManager", "uploadCover, filePath: $path")
        Observable.create(CoverCopyTask(srcPath, destFile, callback, viewModel, path)).compose(RxSchedulers.ioThenMain()).subscribe()
    }

    /**
     * Same flow as uploadCover, but tagged "first_frame" in callbacks and messages.
     */
    fun uploadFirstFrame(
        viewModel: KtxCallback,
        srcPath: String,
        destFile: File,
        callback: PublishUploadCallback?
    ) {
        val path = destFile.absolutePath
        LogTracker.info("PublishUploadManager", "uploadFirstFrame, filePath: $path")
        Observable.create(FirstFrameCopyTask(srcPath, destFile, callback, viewModel, path)).compose(RxSchedulers.ioThenMain()).subscribe()
    }

    /**
     * public is passed to the uploader unchanged. Every other upload in this object passes false.
     */
    fun uploadAudio(viewModel: KtxCallback, filePath: String, public: Boolean, callback: PublishUploadCallback?) {
        LogTracker.info("PublishUploadManager", "uploadAudio, filePath: $filePath")
        uploader.upload(viewModel, "mp3", filePath, AudioUploadCallback(callback, filePath), public)
    }

    fun uploadVideo(viewModel: KtxCallback, filePath: String, callback: PublishUploadCallback?) {
        LogTracker.info("PublishUploadManager", "uploadVideo, filePath: $filePath")
        uploader.upload(viewModel, "video", filePath, VideoUploadCallback(callback, filePath), false)
    }

    /**
     * Nothing is published at this point. The metadata waits in PureVoiceUploadCallback until the
     * upload completes, and only then reaches pushPureVoice. No view model is given to the
     * uploader.
     */
    fun uploadPureVoice(
        filePath: String,
        must_join: Boolean,
        duration: Long,
        tags: Long,
        feature_audio_id: Long,
        venue_id: Long,
        song_id: Long,
        project: KtvProject,
        callback: PublishUploadCallback?
    ) {
        LogTracker.info("PublishUploadManager", "uploadPureVoice, filePath: $filePath")
        uploader.upload(
            null, "pure_voice", filePath,
            PureVoiceUploadCallback(
                must_join,
                duration,
                tags,
                feature_audio_id,
                venue_id,
                song_id,
                project,
                callback
            ), false
        )
    }


    /**
     * must_join is sent as 1 or 0, and duration as its decimal string, so 185000 becomes "185000".
     * The response goes to PushPureVoiceSubscriber, which finishes the flow.
     */
    private fun pushPureVoice(
        tags: String,
        must_join: Boolean,
        duration: Long,
        venue_id: Long,
        song_id: Long,
        feature_audio_id: Long,
        selected_audio_id: Long,
        project: KtvProject,
        callback: PublishUploadCallback?
    ) {
        LogTracker.info("PublishUploadManager", "pushPureVoice")
        RxApi.execute(
            ApiClient.getInstance().create(ApiKTVService::class.java)
                .pushPureVoice(
                    tags,
                    duration.toString(),
                    if (must_join) 1 else 0,
                    venue_id,
                    song_id,
                    feature_audio_id,
                    selected_audio_id,
                    1,
                    0,
                    1
                ),
            PushPureVoiceSubscriber(callback, project)
        )
    }

    /**
     * module joins the two strings with no separator, so "pure_voice" and "上传失败" give
     * "pure_voice上传失败". The toast shows only in debug builds, but the event is tracked every time
     * and carries the current user's id.
     */
    fun reportFailure(fileType: String, type: String, reason: String) {
        val module = "$fileType$type"
        showDebugToast("$type: $fileType, $reason")
        UserTrack.trackEvent("19999", "作品发布页", "", hashMapOf("module" to module, "reason" to reason, "user_id" to UserManager.getUser().getUserId()), "")
    }

    /**
     * The file is deleted only if it exists, and no result is reported back to the caller.
     */
    fun clearFileResource(filePath: String) {
        LogTracker.info("PublishUploadManager", "clearFileResource: $filePath")
        Observable.create(ClearFileTask(filePath)).compose(RxSchedulers.ioThenMain()).subscribe()
    }

    private fun showDebugToast(content: String) {
        if (DebugUtil.isDebug()) {
            ToastUtil.show(content)
        }
    }

    /**
     * Final stage of the pure voice flow. Success and error both clear the project's resources, so
     * the project is released whichever way publishing ends.
     */
    private class PushPureVoiceSubscriber(
        private val callback: PublishUploadCallback?,
        private val project: KtvProject
    ) : ApiSubscriber<BaseResp<Any>>() {

        // 作品发布成功
        override fun success(base: BaseResp<Any>?) {
            LogTracker.info("PublishUploadManager", "pushPureVoice success")
            super.success(base)
            // Completion is reported before clearResource; in onError the order is reversed.
            callback?.onComplete("pure_voice", true)
            project.clearResource()
        }

        // 作品发布失败
        override fun onError(throwable: Throwable) {
            super.onError(throwable)
            // A throwable with no message gives an empty reason.
            val reason = throwable.message ?: ""
            LogTracker.info("PublishUploadManager", "pushPureVoice onFailed: $reason")
            reportFailure("pure_voice", "发布失败", reason)
            project.clearResource()
            callback?.onFailed("pure_voice", reason)
        }
    }

    /**
     * Audio failures are reported only to the callback: there is no tracking event and no resource
     * cleanup here.
     */
    private class AudioUploadCallback(
        private val callback: PublishUploadCallback?,
        private val filePath: String
    ) : WhaleUploadManager.WhaleUploadCallback {

        override fun onComplete(resp: Serializable?) {
            LogTracker.info("PublishUploadManager", "uploadAudio onComplete")
            callback?.onComplete("mp3", true)
        }

        override fun onProgress(progress: Float) {
            // The fraction is scaled and truncated, so 0.456 becomes 45.
            val process = (progress * 100).toInt()
            LogTracker.debug("PublishUploadManager", "uploadAudio onProgress: $process")
            callback?.onProgress("mp3", process)
        }

        override fun onFailed(failType: WhaleUploadManager.UploadFailType?) {
            // If failType is null, the template inserts the text "null" as the reason.
            val reason = "音频上传失败：${failType?.reason}, filePath: $filePath"
            LogTracker.info("PublishUploadManager", "uploadAudio onFailed: $reason")
            callback?.onFailed("mp3", reason)
        }
    }

    /**
     * Maps uploader events to "video" callbacks, following the same pattern as
     * AudioUploadCallback.
     */
    private class VideoUploadCallback(
        private val callback: PublishUploadCallback?,
        private val filePath: String
    ) : WhaleUploadManager.WhaleUploadCallback {

        override fun onComplete(resp: Serializable?) {
            LogTracker.info("PublishUploadManager", "uploadVideo onComplete")
            callback?.onComplete("video", true)
        }

        override fun onProgress(progress: Float) {
            callback?.onProgress("video", (progress * 100).toInt())
        }

        override fun onFailed(failType: WhaleUploadManager.UploadFailType?) {
            val reason = "视频上传失败：${failType?.reason}, filePath: $filePath"
            LogTracker.info("PublishUploadManager", "uploadVideo onFailed: $reason")
            callback?.onFailed("video", reason)
        }
    }

    /**
     * Holds the publish metadata from uploadPureVoice until the upload finishes.
     */
    private class PureVoiceUploadCallback(
        private val must_join: Boolean,
        private val duration: Long,
        private val tags: Long,
        private val feature_audio_id: Long,
        private val venue_id: Long,
        private val song_id: Long,
        private val project: KtvProject,
        private val callback: PublishUploadCallback?
    ) : WhaleUploadManager.WhaleUploadCallback {

        override fun onComplete(resp: Serializable?) {
            LogTracker.info("PublishUploadManager", "uploadPureVoice onComplete")
            // The uploader's response must be the file id as a String. A null or non-String
            // response makes this cast throw, and then pushPureVoice is never called.
            val fileId = resp as String
            pushPureVoice(fileId, must_join, duration, venue_id, song_id, feature_audio_id, tags, project, callback)
        }

        override fun onProgress(progress: Float) {
            callback?.onProgress("pure_voice", (progress * 100).toInt())
        }

        override fun onFailed(failType: WhaleUploadManager.UploadFailType?) {
            // A null failType gives an empty reason.
            val reason = failType?.reason ?: ""
            LogTracker.info("PublishUploadManager", "uploadPureVoice onFailed: $reason")
            reportFailure("pure_voice", "上传失败", reason)
            // An upload failure ends the flow here, so the project is released just as
            // PushPureVoiceSubscriber releases it after publishing.
            project.clearResource()
            callback?.onFailed("pure_voice", reason)
        }
    }

    /**
     * The emitter is never used. The observable emits nothing, and its only work is the side
     * effects in subscribe.
     */
    private class CoverCopyTask(
        private val srcPath: String,
        private val destFile: File,
        private val callback: PublishUploadCallback?,
        private val viewModel: KtxCallback,
        private val absolutePath: String
    ) : ObservableOnSubscribe<String> {
        override fun subscribe(it: ObservableEmitter<String>) {
            // Copying must succeed before any upload starts. Any Throwable from reading the source
            // or writing destFile skips the upload completely.
            try {
                val source = ImageLoader.getSource(srcPath)
                // copy file
                StreamUtils.copy(source, destFile)
            } catch (e: Throwable) {
                // The failure callback is posted to MainHandler's handler, so it runs there and
                // not on the thread running subscribe.
                MainHandler.handler.post {
                    val reason = "cover拷贝失败：src: $srcPath, dest: ${destFile.absolutePath}"
                    callback?.onFailed("cover", reason)
                }
                return
            }
            // absolutePath is the destFile path captured by uploadCover, so the upload reads the
            // file that was just copied.
            uploader.upload(viewModel, "cover", absolutePath, object : WhaleUploadManager.WhaleUploadCallback {
                override fun onComplete(resp: Serializable?) {
                    LogTracker.info("PublishUploadManager", "uploadCover onComplete")
                    showDebugToast("cover上传成功")
                    callback?.onComplete("cover", true)
                }

                override fun onProgress(progress: Float) {
                    callback?.onProgress("cover", (progress * 100).toInt())
                }

                override fun onFailed(failType: WhaleUploadManager.UploadFailType?) {
                    val reason = failType?.reason ?: ""
                    LogTracker.info("PublishUploadManager", "uploadCover onFailed: $reason")
                    showDebugToast("cover上传失败：$reason")
                    callback?.onFailed("cover", reason)
                }
            }, false)
        }
    }

    /**
     * Same copy-then-upload steps as CoverCopyTask, tagged "first_frame".
     */
    private class FirstFrameCopyTask(
        private val srcPath: String,
        private val destFile: File,
        private val callback: PublishUploadCallback?,
        private val viewModel: KtxCallback,
        private val absolutePath: String
    ) : ObservableOnSubscribe<String> {
        override fun subscribe(it: ObservableEmitter<String>) {
            // A copy failure is posted through MainHandler and the method returns before
            // uploader.upload, so the uploader is never called.
            try {
                // copy file
                val source = ImageLoader.getSource(srcPath)
                StreamUtils.copy(source, destFile)
            } catch (e: Throwable) {
                MainHandler.handler.post {
                    val reason = "firstFrame拷贝失败：src: $srcPath, dest: ${destFile.absolutePath}"
                    callback?.onFailed("first_frame", reason)
                }
                return
            }
            uploader.upload(
                viewModel, "first_frame", absolutePath,
                object : WhaleUploadManager.WhaleUploadCallback {
                    override fun onComplete(resp: Serializable?) {
                        LogTracker.info("PublishUploadManager", "uploadFirstFrame onComplete")
                        showDebugToast("firstFrame上传成功")
                        callback?.onComplete("first_frame", true)
                    }

                    override fun onProgress(progress: Float) {
                        callback?.onProgress("first_frame", (progress * 100).toInt())
                    }

                    override fun onFailed(failType: WhaleUploadManager.UploadFailType?) {
                        val reason = failType?.reason ?: ""
                        LogTracker.info("PublishUploadManager", "uploadFirstFrame onFailed: $reason")
                        showDebugToast("firstFrame上传失败：$reason")
                        callback?.onFailed("first_frame", reason)
                    }
                }, false
            )
        }
    }

    /**
     * Removes a local file. It runs only when its observable is subscribed, as clearFileResource
     * does.
     */
    private class ClearFileTask(private val path: String) : ObservableOnSubscribe<String> {
        override fun subscribe(it: ObservableEmitter<String>) {
            val file = File(path)
            // Checking for the file first means an already missing path is simply skipped. The
            // boolean that delete returns is ignored.
            if (file.exists()) {
                file.delete()
            }
        }
    }
}
