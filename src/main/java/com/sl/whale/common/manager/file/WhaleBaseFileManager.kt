/*
 * Shared base for the per-kind file managers: subclasses supply a directory and a naming rule, and
 * every read, write and delete here turns an id and a type into a path and hands the File to
 * WhaleFileManager.
 */
package com.sl.whale.common.manager.file

import com.sl.whale.common.manager.WhaleFileManager
import java.io.File

/**
 *
 * @Description  基本文件管理器
 */
abstract class WhaleBaseFileManager {
    abstract fun buildFileName(id: String, type: WhaleFileType): String
    abstract fun getDirectory(): File
    fun getFilePath(id: String, type: WhaleFileType): String {
        val fileName = buildFileName(id, type)
        // For a directory D and a file name "7.mp4" the result is "D/7.mp4".
        return "${getDirectoryPath()}/${fileName}"
    }

    fun getDirectoryPath(): String {
        return getDirectory().absolutePath
    }

    fun writeFile(id: String, type: WhaleFileType, content: String) {
        val file = File(getFilePath(id, type))
        WhaleFileManager.Companion.instance.writeText(file, content)
    }

    fun readFile(id: String, type: WhaleFileType): String {
        val file = File(getFilePath(id, type))
        return WhaleFileManager.Companion.instance.readText(file)
    }

    fun deleteFile(id: String, type: WhaleFileType) {
        val file = File(getFilePath(id, type))
        WhaleFileManager.Companion.instance.deleteFile(file)
    }

    /**
     * A positive capacity keeps that many files via keepLatestFiles; zero or a negative value
     * clears the whole directory.
     */
    fun setCapacity(capacity: Int) {
        if (capacity > 0) {
            WhaleFileManager.Companion.instance.keepLatestFiles(getDirectory(), capacity)
        } else {
            WhaleFileManager.Companion.instance.clearDirectory(getDirectory())
        }
    }
}
