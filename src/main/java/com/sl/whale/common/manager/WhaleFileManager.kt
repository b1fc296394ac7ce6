/*
 * Provides file helpers over the app's cache and external files directories: create, delete, write
 * and read text, clear directories, measure sizes in megabytes and prune the oldest files. Most
 * operations catch exceptions and log or print them instead of throwing, so callers get no failure
 * signal. writeText runs on an RxJava io thread and returns before the write ends, so a readText
 * right after it may see old or empty content.
 */
package com.sl.whale.common.manager

import com.sl.whale.util.CacheDirUtil
import com.selvanix.music.storage.internal.Environment
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.DebugUtil
import com.selvanix.music.util.StreamUtils
import com.selvanix.music.util.logtrack.LogTracker
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.nio.charset.Charset
import java.util.Locale

class WhaleFileManager private constructor() {

    interface IFileSizeCallback {
        fun getFileSize(fileSize: Double)
    }

    private val TAG = "WhaleFileManager"

    companion object {

        val cacheDir: File = CacheDirUtil.getCacheDir(AppContextHolder.getContext())

        /**
         * Falls back to a "files" folder under the cache directory when getExternalFilesDir
         * returns null.
         */
        val externalDir: File = run {
            val environment = Environment.getInstance()
            environment.context.applicationContext.getExternalFilesDir(null) ?: File(
                cacheDir.absolutePath, "files"
            )
        }

        val instance: WhaleFileManager by lazy (LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleFileManager()
        }

    }

    fun ensureDirectory(directory: File) {
        if (!directory.exists()) {
            directory.mkdirs()
        }
    }

    private fun createFile(file: File) {
        try {
            if (!file.exists()) {
                file.createNewFile()
            }
        } catch (e: Exception) {
            LogTracker.log(TAG, "createFile: ${file.absolutePath}, exception: $e")
        }
    }

    fun deleteFile(file: File) {
        try {
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            LogTracker.log(TAG, "deleteFile: ${file.absolutePath}, exception: $e")
        }
    }

    fun writeText(file: File, content: String) {
        Observable.create(object : ObservableOnSubscribe<Any> {
            override fun subscribe(emitter: ObservableEmitter<Any>) {
                try {
                    // Deleting and recreating the file first makes the write start from an empty
                    // file; errors are printed, and onNext and onComplete are still emitted.
                    deleteFile(file)
                    createFile(file)
                    StreamUtils.writeBytes(file, content.toByteArray(Charset.forName("UTF-8")), 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                emitter.onNext(Any())
                emitter.onComplete()
            }
        })
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    fun readText(file: File): String {
        // Any read failure, such as a missing file, gives an empty string.
        return try {
            StreamUtils.readString(file.absolutePath)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Recurses into subdirectories and deletes only files, so the directory tree itself remains.
     */
    fun clearDirectory(directory: File) {
        try {
            directory.listFiles()?.let {
                if (it.isNotEmpty()) {
                    it.forEach {
                        if (it.isDirectory) {
                            clearDirectory(it)
                        } else {
                            deleteFile(it)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (DebugUtil.isDebug()) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sums file lengths in bytes recursively. A plain file passed directly counts as 0 because
     * listFiles returns null for it, and any exception also gives 0.
     */
    private fun getDirectorySize(directory: File): Double {
        try {
            var size = 0.0
            directory.listFiles()?.let {
                if (it.isNotEmpty()) {
                    it.forEach {
                        size += if (it.isDirectory) {
                            getDirectorySize(it)
                        } else {
                            it.length().toDouble()
                        }
                    }
                }
            }
            return size
        } catch (e: Exception) {
            if (DebugUtil.isDebug()) {
                e.printStackTrace()
            }
        }
        return 0.0
    }

    /**
     * Reports a running total after each existing file, so the callback may fire several times;
     * the first missing file reports 0.0 and ends the loop.
     */
    fun measureFileSizes(files: ArrayList<File>, callback: IFileSizeCallback) {
        var totalSize = 0.0
        files.forEach {
            if (!it.exists()) {
                callback.getFileSize(0.0)
                return
            }
            totalSize += getDirectorySize(it)
            callback.getFileSize(roundMegabytes(totalSize))
        }
    }

    private fun roundMegabytes(size: Double): Double {
        return String.format(Locale.US, "%.2f", size / 1024.0f / 1024).toDouble()
    }

    /**
     * Deletes the oldest entries until countToKeep remain; for example, 5 entries with countToKeep
     * 3 delete the two least recently modified. Subdirectories go to deleteFile too, and
     * File.delete does not remove a non-empty directory.
     */
    fun keepLatestFiles(directory: File, countToKeep: Int) {
        val files = directory.listFiles()
        if (files != null && files.isNotEmpty()) {
            val fileList = files.toList()
            val deleteCount = fileList.size - countToKeep
            if (deleteCount > 0) {
                (0 until deleteCount).forEach {
                    deleteFile(sortByModifiedTime(fileList)[it])
                }
            }
        }
    }

    private fun sortByModifiedTime(list: List<File>): List<File> {
        // Sorts ascending by lastModified, so index 0 is the oldest entry.
        return list.sortedWith(Comparator { o1, o2 ->
            if (o1.lastModified() < o2.lastModified()) {
                -1
            } else if (o1.lastModified() == o2.lastModified()) {
                0
            } else {
                1
            }
        })
    }

}
