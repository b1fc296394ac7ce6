/*
 * Singleton manager for lyric files under the external lyric subdirectory, created on first access
 * to instance or to its Java-named accessor instanceOf.
 */
package com.sl.whale.common.manager.file

import com.sl.whale.common.manager.WhaleFileManager
import java.io.File

/**
 *
 * @Description  Lrc格式歌词文件管理器
 */
class WhaleLrcFileManager private constructor() :
    WhaleBaseFileManager() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleLrcFileManager()
        }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    init {
        WhaleFileManager.Companion.instance.ensureDirectory(getDirectory())
    }

    fun getDirectoryType(): WhaleDirectoryType {
        return WhaleDirectoryType.DIRECTORY_TYPE_LYRIC
    }

    override fun getDirectory(): File {
        return File(
            WhaleFileManager.externalDir,
            getDirectoryType().abbreviation
        )
    }

    override fun buildFileName(id: String, type: WhaleFileType): String {
        // Joins id and abbreviation with an underscore: id "7" with FILE_TYPE_LRC gives "7_lrc",
        // with no dot extension.
        return "${id}_${type.abbreviation}"
    }
}
