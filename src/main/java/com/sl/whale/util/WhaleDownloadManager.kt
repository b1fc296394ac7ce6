/*
 * Downloads a URL into a fixed directory under a caller-chosen file name and reports progress,
 * success or failure through an optional IDownloadListener. download checks its input and returns
 * early when the target file already exists, unless force is set. Otherwise it starts a background
 * task on the download service, whose callbacks map the result to a path or to one of two negative
 * codes. The returned DownloadTask can be passed to cancelDownload. getFilePath builds the same
 * dir-plus-name path used for the existence check and for success reports.
 */
package com.sl.whale.util

import android.text.TextUtils
import com.selvanix.music.download.download.DownloadConfig
import com.selvanix.music.download.download.DownloadListener
import com.selvanix.music.download.download.DownloadServiceProvider
import com.selvanix.music.download.download.DownloadTask
import com.selvanix.music.util.logtrack.LogTracker
import java.io.File

/**
 * 下载工具
 */
open class WhaleDownloadManager(dirFile: File) {
    private var dir: File = dirFile

    /**
     * Negative failure codes passed to onDownloadFail; callers read them through
     * getFileNotFoundCode and getFileIncompleteCode to tell the two cases apart.
     */
    private val fileNotFoundCode = -1
    private val fileIncompleteCode = -2
    private val tag = "WhaleDownloadManager"

    interface IDownloadListener {
        fun onProgress(progress: Int, total: Int)                 //下载中
        fun onDownloadSuccess(path: String)                       //下载成功
        fun onDownloadFail(code: Int, msg: String)                //下载失败
    }

    /**
     * 下载文件
     */
    fun download(
        url: String, filename: String, force: Boolean, listener: IDownloadListener?
    ): DownloadTask? {
        if (dir == null) {
            return null
        }
        // An empty url or filename logs and returns null without calling the listener, so the
        // caller gets no callback in these cases.
        if (TextUtils.isEmpty(url)) {
            LogTracker.log(tag, "download url cannot be empty")
            return null
        }
        if (TextUtils.isEmpty(filename)) {
            LogTracker.log(tag, "download path cannot be empty")
            return null
        }

        // A file counts as downloaded if it exists, whatever its size. The listener gets success
        // synchronously and null is returned, since no task was started.
        if (!force && isDownloaded(filename)) {
            listener?.onDownloadSuccess(getFilePath(filename))
            LogTracker.log(tag, "download already downloaded name: $filename")
            return null
        }

        LogTracker.info(tag, "download url is $url")
        // A null listener still starts the download; every callback below guards it with ?. before
        // use.
        return DownloadServiceProvider.getService().download(filename, url, "", object : DownloadListener {
            override fun onProgress(
                asyncDownloadToken: DownloadTask,
                progress: Int,
                total: Int
            ) {
                LogTracker.debug(tag, "download onProgress")
                listener?.let {
                    it.onProgress(progress, total)
                }
            }

            override fun onFinishedInBackground(
                asyncDownloadToken: DownloadTask,
                e: Throwable?,
                fileSize: Long,
                success: Boolean
            ) {
                // Only logs; the outcome is reported in onDownloadFinished.
                LogTracker.log(tag, "download onFinishedInBackground")
            }

            override fun onDownloadFinished(
                asyncDownloadToken: DownloadTask,
                e: Throwable?,
                fileSize: Long,
                success: Boolean
            ) {

                if (success) {
                   listener?.let {
                       // Success reports the computed path, not one taken from the task; for dir
                       // /sdcard/w and name a.mp3 it is /sdcard/w/a.mp3.
                       it.onDownloadSuccess(getFilePath(filename))
                   }
                   LogTracker.log(tag, "download onDownloadFinished success")
                } else {
                    // On failure the file on disk picks the code: missing gives -1; present with a
                    // different size is deleted and gives -2; present with the same size is kept and
                    // gives -2. Example: 500 bytes on disk against fileSize 1000 gives -2.
                    val filePath = getFilePath(filename)
                    val file = File(filePath)
                    if (!file.exists()) {
                        listener?.let {
                            it.onDownloadFail(fileNotFoundCode, "文件不存在")
                        }
                        LogTracker.log(tag, "download onDownloadFinished fail $fileNotFoundCode")
                    } else {
                        if (file.length() != fileSize) file.delete()
                        listener?.let {
                            it.onDownloadFail(fileIncompleteCode, "文件未下载完成")
                        }
                        LogTracker.log(tag, "download onDownloadFinished $fileIncompleteCode")
                    }
                }
            }
        }, DownloadConfig().apply {
            setBackground(true)
            // The task saves into the same dir that getFilePath and isDownloaded read from.
            setSaveDir(dir)
            setEnabled(true)
            setOverwrite(true)
        })

    }

    /**
     * Accepts null, so the null returned by download's early exits can be passed straight in.
     */
    fun cancelDownload(task: DownloadTask?) {
        if (task != null) {
            DownloadServiceProvider.getService().cancelTask(task)
        }
    }

    fun getFilePath(filename: String): String {
        return if (dir == null) "" else dir.path + "/" + filename
    }

    fun getFileNotFoundCode(): Int {
        return fileNotFoundCode
    }

    fun getFileIncompleteCode(): Int {
        return fileIncompleteCode
    }

    private fun isDownloaded(filename: String): Boolean {
        val downloadedPath = dir.path + "/" + filename
        println("xxxxxx checkIsDownloaded downloadedPath = $downloadedPath")
        val downloadedFile = File(downloadedPath)
        return downloadedFile.exists()
    }
}
