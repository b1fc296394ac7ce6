/*
 * Singleton manager for duet material under the external duet subdirectory, which is created when
 * instance is first accessed.
 */
package com.sl.whale.common.manager.file

import com.sl.whale.common.manager.WhaleFileManager
import java.io.File

/**
 *
 * @Description  合唱素材管理器
 */
class WhaleDuetFileManager private constructor() :
    WhaleBaseFileManager() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleDuetFileManager()
        }
    }

    init {
        WhaleFileManager.Companion.instance.ensureDirectory(getDirectory())
    }

    fun getDirectoryType(): WhaleDirectoryType {
        return WhaleDirectoryType.DIRECTORY_TYPE_DUET
    }

    override fun getDirectory(): File {
        return File(
            WhaleFileManager.externalDir,
            getDirectoryType().abbreviation
        )
    }

    override fun buildFileName(id: String, type: WhaleFileType): String {
        // Uses the abbreviation as the extension: id "3" with FILE_TYPE_MP4 gives
        // "3_material.mp4", while FILE_TYPE_NULL leaves a name ending in a bare dot.
        return "${id}_material.${type.abbreviation}"
    }
}
