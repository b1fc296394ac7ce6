/*
 * Singleton manager for recording drafts under the external draft subdirectory; one id groups
 * several files whose names come from the file type constant rather than its abbreviation.
 */
package com.sl.whale.common.manager.file

import com.sl.whale.common.manager.WhaleFileManager
import java.io.File

/**
 *
 * @Description  草稿文件管理器
 */
class WhaleDraftFileManager private constructor() :
    WhaleBaseFileManager() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleDraftFileManager()
        }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    init {
        WhaleFileManager.Companion.instance.ensureDirectory(getDirectory())
    }

    fun getDirectoryType(): WhaleDirectoryType {
        return WhaleDirectoryType.DIRECTORY_TYPE_DRAFT
    }

    override fun getDirectory(): File {
        return File(
            WhaleFileManager.externalDir,
            getDirectoryType().abbreviation
        )
    }

    /**
     * The name depends only on the enum constant, so id "5" gives "accompany_5.pcm" for
     * DRAFT_TYPE_ACCOMPANY_PCM and "5_lrc" for DRAFT_TYPE_LYRIC.
     */
    override fun buildFileName(id: String, type: WhaleFileType): String {
        // Any type outside the six draft types gives an empty name, and getFilePath then returns
        // the directory path plus a trailing slash.
        return when (type) {
            WhaleFileType.DRAFT_TYPE_ACCOMPANY_PCM -> "accompany_${id}.pcm"
            WhaleFileType.DRAFT_TYPE_VOCAL_PCM -> "vocal_${id}.pcm"
            WhaleFileType.DRAFT_TYPE_VOCAL_ENCODED_AAC -> "vocal_${id}.aac"
            WhaleFileType.DRAFT_TYPE_BKG_MOVIE -> "${id}.mp4"
            WhaleFileType.DRAFT_TYPE_LYRIC -> "${id}_lrc"
            WhaleFileType.DRAFT_TYPE_SERIALIZE_MATERIAL -> "material_${id}.obj"
            else -> ""
        }
    }
}
