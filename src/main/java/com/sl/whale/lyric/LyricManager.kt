/*
 * Downloads lyric files into a "lyric" folder under the app's external files directory and maps a
 * file name to its path there. startDownload checks its inputs, returns a local task for a file
 * already on disk unless force is set, and otherwise hands the url to the shared download service
 * with a config that saves into that folder. Service callbacks go through LyricDownloadListener,
 * which holds the caller's listener weakly, so progress and finish events reach the caller only
 * while that listener is still reachable.
 */
package com.sl.whale.lyric

import android.text.TextUtils
import com.selvanix.music.download.download.DownloadConfig
import com.selvanix.music.download.download.DownloadListener
import com.selvanix.music.download.download.DownloadServiceProvider
import com.selvanix.music.download.download.DownloadTask
import com.selvanix.music.storage.internal.Environment
import com.selvanix.music.util.logtrack.LogTracker
import java.io.File
import java.lang.ref.WeakReference

@Deprecated("now use server response data instead of download lyric file")
object LyricManager {
    /**
     * Assigned once in init from the application context; the download config and getLyricPath
     * both use it, so every lyric file sits in this single folder.
     */
    private val cacheDir: File?
    val TAG = "LyricManager"

    /**
     * @param url          下载 url
     * @param name         下载目标文件
     * @param force        强制下载
     * @param downListener 下载监听
     */
    fun startDownload(url: String, name: String, force: Boolean, downListener: DownloadListener?): DownloadTask? {
        // A weak reference, so a pending download does not keep the caller's listener reachable.
        val ref = WeakReference(downListener)

        return when {
            TextUtils.isEmpty(url) -> {
                LogTracker.debug(TAG, "download url cannot be empty")
                null
            }
            TextUtils.isEmpty(name) -> {
                LogTracker.debug(TAG, "download path cannot be empty")
                null
            }
            // Without force, an existing file skips the download entirely: the returned task
            // carries the current time and the local path, and no listener callback is ever made.
            !force && isDownloaded(name) -> {
                val task = DownloadTask(System.currentTimeMillis(), getLyricPath(name))
                LogTracker.debug(TAG, "download already downloaded name: $name")
                task
            }
            else -> {
                DownloadServiceProvider.getService().download(name, url, "",
                        LyricDownloadListener(ref, name),
                        DownloadConfig().apply {
                            setSaveDir(cacheDir)
                            // Overwrite lets a forced download replace a file of the same name.
                            setOverwrite(true)
                            setBackground(true)
                        })
            }
        }
    }

    fun cancelDownload(task: DownloadTask?) = DownloadServiceProvider.getService().cancelTask(task)

    /**
     * Forwards progress and foreground-finish callbacks to the weakly held listener and drops them
     * once it has been collected.
     */
    class LyricDownloadListener(
            private val ref: WeakReference<DownloadListener?>,
            private val name: String
    ) : DownloadListener {
        override fun onProgress(task: DownloadTask?, progress: Int, total: Int) {
            LogTracker.debug(TAG, "download onProgress")
            ref.get()?.onProgress(task, progress, total)
        }

        // The background finish is not forwarded to the caller; it goes to
        // processAfterDownloadFinish, which only logs.
        override fun onFinishedInBackground(task: DownloadTask?, t: Throwable?, size: Long, isFinish: Boolean) {
            LogTracker.debug(TAG, "download onFinishedInBackground")
            processAfterDownloadFinish(task, ref.get(), name)
        }

        override fun onDownloadFinished(task: DownloadTask?, t: Throwable?, size: Long, isFinish: Boolean) {
            LogTracker.debug(TAG, "download onDownloadFinished ${task?.getFilePath()}")
            ref.get()?.onDownloadFinished(task, t, size, isFinish)
        }
    }

    /**
     * Joins folder and name with '/', so name "a.lrc" gives the lyric folder path followed by
     * "/a.lrc".
     */
    fun getLyricPath(name: String) = "${cacheDir?.path}/$name"

    private fun processAfterDownloadFinish(task: DownloadTask?, listener: DownloadListener?, path: String) {
        LogTracker.info(TAG, "processAfterDownloadFinish")
    }

    private fun isDownloaded(name: String) = File(getLyricPath(name)).exists()

    init {
        cacheDir = File(Environment.getInstance().context.applicationContext.getExternalFilesDir(null), "lyric")
    }
}
