/*
 * Gathers the app cache directory and the directories of five file managers into one list, then
 * either measures their total size through WhaleFileManager or clears each one and announces it.
 * getCacheDirectories builds a fresh list on every call, and touching each manager's instance
 * creates that manager and its directory on first use.
 */
package com.sl.whale.common.manager

import com.sl.whale.common.manager.file.WhaleBkgMovieFileManager
import com.sl.whale.common.manager.file.WhaleDuetFileManager
import com.sl.whale.common.manager.file.WhaleLrcFileManager
import com.sl.whale.common.manager.file.WhaleSingFileManager
import com.sl.whale.common.manager.file.WhaleTempFileManager
import com.sl.whale.user.event.CacheClearedEvent
import com.selvanix.music.eventcenter.EventBusHolder
import java.io.File

class WhaleCacheCleaner {
    /**
     * Config and draft directories are not in this list, so clearAll leaves them alone.
     */
    private fun getCacheDirectories(): ArrayList<File> {
        val directories = ArrayList<File>()
        directories.add(WhaleFileManager.cacheDir)
        WhaleBkgMovieFileManager.instance.getDirectory().let {
            directories.add(it)
        }
        WhaleDuetFileManager.instance.getDirectory().let {
            directories.add(it)
        }
        WhaleLrcFileManager.instance.getDirectory().let {
            directories.add(it)
        }
        WhaleSingFileManager.instance.getDirectory().let {
            directories.add(it)
        }
        WhaleTempFileManager.instance.getDirectory().let {
            directories.add(it)
        }
        return directories
    }

    fun calculateSize(callback: WhaleFileManager.IFileSizeCallback) {
        WhaleFileManager.instance.measureFileSizes(getCacheDirectories(), callback)
    }

    fun clearAll() {
        getCacheDirectories().forEach {
            WhaleFileManager.instance.clearDirectory(it)
        }
        // Posted only after every listed directory has been passed to clearDirectory, once per
        // clearAll call.
        EventBusHolder.getInstance().post(CacheClearedEvent())
    }
}
