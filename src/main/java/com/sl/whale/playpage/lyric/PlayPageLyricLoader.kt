package com.sl.whale.playpage.lyric

import com.sl.whale.lyric.LyricParser
import com.sl.whale.lyric.model.LyricInfo

/**
 * A work's lyric: the lines of its song's lyric file that fall within the part the work sang.
 */
object PlayPageLyricLoader {

    /**
     * Null when the file can't be parsed. The lyric type is not read: the parser takes the
     * word-timed lines that the lyric files hold.
     */
    fun loadLyric(path: String, startOffset: Long?, duration: Long?, lyricType: Int?): LyricInfo? {
        val parser = LyricParser()
        if (!parser.parseFile(path, 0)) {
            return null
        }
        val start = startOffset ?: 0L
        return parser.clipLyric(parser.model, start.toInt(), (start + (duration ?: 0L)).toInt())
    }
}
