package com.sl.whale.common.manager.file

import com.sl.whale.common.manager.WhaleFileManager
import java.io.File

/**
 * Temporary files, under the cache root; cleared with the cache.
 */
class WhaleTempFileManager private constructor() :
    WhaleBaseFileManager() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleTempFileManager()
        }
    }

    init {
        WhaleFileManager.instance.ensureDirectory(getDirectory())
    }

    override fun getDirectory(): File {
        return File(WhaleFileManager.cacheDir, WhaleDirectoryType.DIRECTORY_TYPE_TEMP.abbreviation)
    }

    override fun buildFileName(id: String, type: WhaleFileType): String {
        return "${id}_${type.abbreviation}"
    }
}
