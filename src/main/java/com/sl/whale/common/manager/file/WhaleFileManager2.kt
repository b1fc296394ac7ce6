package com.sl.whale.common.manager.file

import com.sl.whale.common.manager.WhaleFileManager
import java.io.File

/**
 *
 * @Description  录制临时文件管理器：每次录制生成新的文件路径
 */
class WhaleFileManager2 private constructor() :
    WhaleBaseFileManager() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleFileManager2()
        }
    }

    init {
        WhaleFileManager.instance.ensureDirectory(getDirectory())
    }

    override fun getDirectory(): File {
        return File(WhaleFileManager.externalDir, WhaleDirectoryType.DIRECTORY_TYPE_TEMP.abbreviation)
    }

    override fun buildFileName(id: String, type: WhaleFileType): String {
        // For example, id "vocal_1" with FILE_TYPE_PCM gives "vocal_1.pcm".
        return "${id}.${type.abbreviation}"
    }

    /**
     * A path no earlier take used: the name gets the current time, e.g. "vocal_1700000000000.pcm".
     */
    fun generateFilePath(name: String, type: WhaleFileType): String {
        return getFilePath("${name}_${System.currentTimeMillis()}", type)
    }
}
