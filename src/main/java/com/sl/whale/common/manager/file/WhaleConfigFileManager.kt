/*
 * Singleton manager for config files in the config subdirectory of the external directory, created
 * on first access to instance, which also ensures that directory exists.
 */
package com.sl.whale.common.manager.file

import com.sl.whale.common.manager.WhaleFileManager
import com.sl.whale.user.util.MD5Util
import java.io.File

class WhaleConfigFileManager private constructor() :
    WhaleBaseFileManager() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleConfigFileManager()
        }
    }

    init {
        WhaleFileManager.Companion.instance.ensureDirectory(getDirectory())
    }

    fun getDirectoryType(): WhaleDirectoryType {
        return WhaleDirectoryType.DIRECTORY_TYPE_CONFIG
    }

    override fun getDirectory(): File {
        return File(
            WhaleFileManager.externalDir,
            getDirectoryType().abbreviation
        )
    }

    // 文件名为 id 的 16 位 MD5
    override fun buildFileName(id: String, type: WhaleFileType): String {
        // The type argument is ignored, so two types with the same id map to the same file.
        return MD5Util.get16MD5(id)
    }
}
