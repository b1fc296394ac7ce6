package com.sl.whale.common.manager.file

/**
 * Each abbreviation is the subdirectory name a manager appends to the cache or external base
 * directory, such as "lyric".
 */
enum class WhaleDirectoryType(val abbreviation: String) {
    DIRECTORY_TYPE_BKG_MOVIE("bkg_movie"),
    DIRECTORY_TYPE_AUDIO("audio"),
    DIRECTORY_TYPE_CONFIG("config"),
    DIRECTORY_TYPE_DRAFT("draft"),
    DIRECTORY_TYPE_DUET("duet"),
    DIRECTORY_TYPE_LYRIC("lyric"),
    DIRECTORY_TYPE_SING("sing"),
    DIRECTORY_TYPE_SONG("song"),
    DIRECTORY_TYPE_TEMP("temp"),
}
