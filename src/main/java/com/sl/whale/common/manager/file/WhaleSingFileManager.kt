package com.sl.whale.common.manager.file

import com.sl.whale.common.manager.WhaleFileManager
import java.io.File

/**
 *
 * @Description  演唱资源（伴奏、原唱）管理器
 */
class WhaleSingFileManager private constructor() :
    WhaleBaseFileManager() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleSingFileManager()
        }
    }

    init {
        WhaleFileManager.instance.ensureDirectory(getDirectory())
    }

    override fun getDirectory(): File {
        return File(WhaleFileManager.externalDir, WhaleDirectoryType.DIRECTORY_TYPE_SING.abbreviation)
    }

    override fun buildFileName(id: String, type: WhaleFileType): String {
        // For example, id "42" with SONG_TYPE_ACCOMPANY gives "42_accompany".
        return "${id}_${type.abbreviation}"
    }
}
