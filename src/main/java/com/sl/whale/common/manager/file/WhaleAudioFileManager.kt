/*
 * Singleton file manager for audio files kept under the cache directory; building its lazily
 * created instance makes sure the audio subdirectory exists.
 */
package com.sl.whale.common.manager.file

import com.sl.whale.common.manager.WhaleFileManager
import java.io.File

/**
 *
 * @Description  音频文件管理器
 */
@Deprecated(message = "0.1版本")
class WhaleAudioFileManager private constructor() :
    WhaleBaseFileManager() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleAudioFileManager()
        }

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    init {
        WhaleFileManager.Companion.instance.ensureDirectory(getDirectory())
    }

    fun getDirectoryType(): WhaleDirectoryType {
        return WhaleDirectoryType.DIRECTORY_TYPE_AUDIO
    }

    override fun getDirectory(): File {
        return File(
            WhaleFileManager.cacheDir,
            getDirectoryType().abbreviation
        )
    }

    /**
     * Appends the abbreviation directly, and only AUDIO_TYPE_AAC carries a leading dot: id "42"
     * gives "42.aac", but FILE_TYPE_AAC gives "42aac".
     */
    override fun buildFileName(id: String, type: WhaleFileType): String {
        return "${id}${type.abbreviation}"
    }

}
