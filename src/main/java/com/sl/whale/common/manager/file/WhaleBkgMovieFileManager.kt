/*
 * Singleton manager for background video files under the external directory; first access to
 * instance builds it and ensures the bkg_movie subdirectory exists.
 */
package com.sl.whale.common.manager.file

import com.sl.whale.common.manager.WhaleFileManager
import java.io.File

/**
 *
 * @Description  背景视频素材管理器
 */
class WhaleBkgMovieFileManager private constructor() :
    WhaleBaseFileManager() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleBkgMovieFileManager()
        }
    }

    init {
        WhaleFileManager.Companion.instance.ensureDirectory(getDirectory())
    }

    fun getDirectoryType(): WhaleDirectoryType {
        return WhaleDirectoryType.DIRECTORY_TYPE_BKG_MOVIE
    }

    override fun getDirectory(): File {
        return File(
            WhaleFileManager.externalDir,
            getDirectoryType().abbreviation
        )
    }

    /**
     * The type is ignored: every file is the id plus .mp4, so id "9" always gives "9.mp4".
     */
    override fun buildFileName(id: String, type: WhaleFileType): String {
        return "${id}.mp4"
    }
}
