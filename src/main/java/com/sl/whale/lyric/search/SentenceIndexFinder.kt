/*
 * Finds, by linear scan, the lyric line whose end time first exceeds the playback time, giving -1
 * for an empty list and 0 once time passes every line.
 */
package com.sl.whale.lyric.search

import com.sl.whale.lyric.model.LyricLine

object SentenceIndexFinder {
    fun findSentenceIndex(listSentence:List<LyricLine>, time:Long):Int{
        //线性查找第一句结束时间大于 time 的歌词，超过最后一句时回到第 0 句

        if (listSentence.isEmpty()) {
            return -1
        }

        val count = listSentence.count()
        // A time before the first line is treated as that line's start.
        val query = Math.max(time , listSentence[0].startTime)

        var i = 0
        while (i < listSentence.size) {
            if (query >= listSentence[i].endTime) {
                i++
            } else {
                return i
            }
        }

        if (i >= count) {
            i = 0
        }

        return i
    }
}
