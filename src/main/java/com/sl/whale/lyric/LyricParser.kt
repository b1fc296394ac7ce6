/*
 * Parses timed lyrics, from a file or from a string, into a LyricInfo holding header tags and
 * LyricLine objects with per-word LrcWord timings, and can cut a parsed LyricInfo down to a time
 * window. Every parse begins with reset, so model, status and the buffered lines reflect only the
 * latest call. parseFile trims and buffers non-blank lines, then parseLines reads the leading
 * bracketed lines as tags and sends the rest through parseLine, while parseLrc sends every line
 * straight to parseLine. On success status is 0; otherwise a negative code names the failing step.
 * Concurrent parses on one instance would overwrite each other's fields.
 */
package com.sl.whale.lyric

import android.text.TextUtils
import com.sl.whale.lyric.model.LrcWord
import com.sl.whale.lyric.model.LyricInfo
import com.sl.whale.lyric.model.LyricLine
import com.selvanix.music.util.logtrack.LogTracker
import java.io.File
import java.util.regex.Pattern

class LyricParser {
    /**
     * 解析歌词错误条件码
     */
    var status: Int
        /**
         * Codes set here: -100 file missing, -101 nothing at or after the offset, -102 no
         * non-blank lines, -104 header line not matching the tag pattern, -105 lyric line without
         * a readable head, -200 empty string.
         */
        private set
    private val TAG = "LyricParser"
    /**
     * 歌词对象
     */
    var model: LyricInfo
        private set
    /**
     * 描述原始文件所有行的列表
     */
    private var lines: MutableList<String>
    /**
     * Matches a header tag like "[ar:Name]"; the greedy first group stops at the last colon, so
     * "[ar:a:b]" gives key "ar:a" and value "b".
     */
    private val tagPattern: Pattern = Pattern.compile("\\[(.*):(.*)\\]")
    /**
     * Matches a lyric line head, e.g. "[1000,2500]" gives start 1000 and duration 2500.
     */
    private val headPattern: Pattern = Pattern.compile("\\[(.*),(.*)\\]")
    private val wordTimingPattern: Pattern = Pattern.compile("<(-?\\d+),(-?\\d+),(-?\\d+)>(.*)")
    /**
     * Matches a word as <offset,duration,mark>text; the text group runs to the end of its input,
     * which is why parseLine cuts the line at the next '<' before matching.
     */
    private val wordPattern: Pattern = Pattern.compile("<(-?\\d+),(-?\\d+),(-?\\d+)>(.*)")
    /**
     * 解析歌词文件
     *
     * @param path        歌词文件地址
     * @param parseOffset 解析偏移脚标
     * @return 是否成功解析
     */
    fun parseFile(path: String, parseOffset: Int): Boolean {
        reset()
        LogTracker.info(TAG, "file path: $path")
        var file = File(path)
        if (!file.exists()) {
            LogTracker.debug(TAG, "lyric decode file path not exists!")
            status = -100
            return false
        }
        extractSourceName(path)
        var allLines = file.readLines()
        // offset at or past the end: nothing to parse, reported as no lines
        if (parseOffset >= allLines.size) {
            status = -101
            return false
        }
        // parseOffset must not be negative, since subList throws for a negative start.
        var fileLines = allLines.subList(parseOffset, allLines.size)
        if (fileLines.isEmpty()) {
            LogTracker.debug(TAG, "lyric decode file is null!")
            status = -101
            return false
        }

        // clean up spaces
        for (fileLine in fileLines) {
            // Blank lines are dropped here, so they can neither end the header block nor reach
            // parseLine.
            if (fileLine.isBlank()) {
                continue
            }
            lines.add(fileLine.trim())
        }
        return parseLines()
    }

    /**
     * 解析 lrc 格式歌词
     *
     * @param lrc 歌词内容
     * @return 成功与否
     */
    fun parseLrc(lrc: String): Boolean {
        reset()
        val ret = mutableListOf<LyricLine>()

        if (lrc.isEmpty()) {
            status = -200
            return false
        }

        // Splits on '\n' only; a trailing '\r' from CRLF text is removed by the trim before
        // parseLine.
        val list = lrc.split("\n")
        if (list.isEmpty()) {
            status = -201
            return false
        }

        for (line in list) {
            // Only fully empty lines are skipped; a line holding just spaces reaches parseLine,
            // fails the head match and aborts the parse with -105.
            if (line.isEmpty()) {
                continue
            }

            var curLine = parseLine(line.trim())
            // One bad line aborts the whole parse, and the lines parsed so far are never applied
            // to the model.
            if (curLine == null) {
                return false
            }
            ret.add(curLine)
        }

        applyLyrics(ret)
        status = 0
        return true
    }

    /**
     * 裁剪歌词
     *
     * @param model 完整歌词对象
     * @param start 裁剪开始时间戳
     * @param end   裁剪结束时间戳
     * @return 裁剪后的歌词对象
     */
    fun clipLyric(model: LyricInfo, start: Int, end: Int): LyricInfo {
        // Builds a new LyricInfo that copies the header fields and keeps the same LyricLine
        // objects in a new list, without touching this parser's own state.
        val newModel =
            LyricInfo()
        newModel.id = model.id
        newModel.artist = model.artist
        newModel.title = model.title
        newModel.source = model.source
        newModel.album = model.album

        val lines = mutableListOf<LyricLine>()
        model.lines.forEach {
            if (it.start < end && it.end > start) lines.add(it)
        }
        newModel.lines = lines

        // Bounds come from the kept lines, so they may lie outside start..end; when nothing
        // overlaps they keep LyricInfo's defaults.
        if (newModel.lines.size > 0) {
            newModel.start = newModel.lines.first().start
            newModel.end = newModel.lines.last().end
            newModel.duration = newModel.end - newModel.start
        }
        return newModel
    }
    /**
     * 重置配置
     */
    private fun reset() {
        model = LyricInfo()
        status = 0
        lines = ArrayList()
    }

    /**
     * 从文件路径中抽出文件名
     *
     * @param path 文件路径
     */
    private fun extractSourceName(path: String) {
        // Takes the text between the first '/' and the first '.' of the whole path, not the base
        // name: "/data/lyric/song.lrc" gives "data/lyric/song", and a dot in a folder name cuts
        // earlier.
        val startIndex = path.indexOf("/")
        val endIndex = path.indexOf(".")
        if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
            model.source = path.substring(startIndex + 1, endIndex)
        }
    }

    /**
     * 计算标签行数
     *
     * @return 解析成功的时候返回标签行数, 否则 -1
     */
    private fun countHeaderLines(): Int {
        // Returns -1 only when no non-blank lines were buffered.
        if (lines.size == 0) {
            LogTracker.debug(TAG, "lyric content is null!")
            return -1
        }

        var headLineCount = 0
        for (line in lines) {
            var str = line.trim()
            // Strips a leading byte-order mark so the first header line still counts.
            if (str.startsWith("\uFEFF")) {
                str = str.substring(1)
            }

            // The header block ends at the first line that does not both start with '[' and end
            // with ']'; a lyric line such as "[1000,2000]<0,300,0>Hi" ends with text, so it stops
            // the count.
            if (!(str.startsWith('[') && str.endsWith(']'))) {
                break
            }
            ++headLineCount
        }
        return headLineCount
    }

    /**
     * 解析行
     */
    private fun parseLines(): Boolean {
        var headLineCount = countHeaderLines()
        if (headLineCount < 0) {
            status = -102
            return false
        }

        var lyricLineCount = lines.size
        if (lyricLineCount < headLineCount) {
            LogTracker.debug(TAG, "lyric content error!")
            status = -103
            return false
        }

        // parseFile head
        for (i in 0 until headLineCount) {
            var line = lines[i]
            val matcher = tagPattern.matcher(line)
            // find is unanchored, so a leading byte-order mark before '[' does not prevent the
            // match.
            if (!matcher.find() || matcher.groupCount() != 2) {
                LogTracker.debug(TAG, "parseFile tag error!")
                status = -104
                return false
            }

            var tag = matcher.group(1)
            var value = matcher.group(2)
            parseTag(tag, value)
        }

        // parseFile content
        var ret = mutableListOf<LyricLine>()
        // Every line after the header goes through parseLine; the first failure returns false with
        // status -105.
        for (i in headLineCount until lyricLineCount) {
            var curLine = parseLine(lines[i])
            if (curLine == null) {
                return false
            }
            ret.add(curLine)
        }
        applyLyrics(ret)
        status = 0
        return true
    }

    /**
     * 解析标签
     *
     * @param tag   标签类型
     * @param value 标签内容
     */
    private fun parseTag(tag: String, value: String) {
        // Only the keys id, ar, ti and al are stored; any other key is logged and ignored, and a
        // repeated key keeps its last value.
        if (TextUtils.equals(tag, "id")) {
            LogTracker.info(TAG, "id: $value")
            model.id = value
        } else if (TextUtils.equals(tag, "ar")) {
            LogTracker.info(TAG, "artist: $value")
            model.artist = value
        } else if (TextUtils.equals(tag, "ti")) {
            LogTracker.info(TAG, "title: $value")
            model.title = value
        } else if (TextUtils.equals(tag, "al")) {
            LogTracker.info(TAG, "album: $value")
            model.album = value
        } else {
            LogTracker.debug(TAG, "parseFile head wrong...$tag, $value")
        }
    }

    /**
     * 解析歌词行
     *
     * @param value 歌词内容
     * @return 解包后
     */
    private fun parseLine(value: String): LyricLine? {
        var curLine =
            LyricLine()
        var curWords = mutableListOf<LrcWord>()

        var startIndex = -1
        var endIndex = -1
        var line = value
        if (line.startsWith("\uFEFF")) {
            line = line.substring(1)
        }

        val headMatcher = headPattern.matcher(line)
        if (!headMatcher.find() || headMatcher.groupCount() != 2) {
            LogTracker.debug(TAG, "lyric content head error!")
            status = -105
            return null
        }
        try {
            // toInt throws on text that is not an integer or that overflows Int, which lands in
            // the catch below as -105.
            var time = headMatcher.group(1).toInt()
            var duration = headMatcher.group(2).toInt()

            // model.start is set only while it is still negative, and model.end follows the latest
            // line; applyLyrics overwrites both after all lines are parsed.
            if (model.start < 0) {
                model.start = time
            }
            model.end = time + duration

            curLine.start = time
            curLine.end = time + duration
            line.substring(headMatcher.end())
        } catch (e: Exception) {
            LogTracker.debug(TAG, "parseFile content head error! error: $e")
            status = -105
            return null
        }

        var lastWord: LrcWord? = null
        // Each pass parses the text from the first '<' up to the next '<' as one word; e.g.
        // "<0,300,0>Hi<300,200,0>yo" after head [1000,…] gives "Hi" at 1000–1300, then, with no
        // '<' left, "yo" at 1300–1500.
        while (line.isNotEmpty()) {
            startIndex = -1
            endIndex = -1
            var length = line.length

            for (i in 0 until length) {
                var c = line[i]
                if (c == '<') {
                    if (startIndex != -1) {
                        endIndex = line.indexOf('<', startIndex + 1)
                        break
                    }
                    startIndex = line.indexOf('<', 0)
                }
            }

            if (startIndex == -1) {
                break
            }

            if (endIndex != -1 && endIndex > startIndex) {
                var word = parseWord(line.substring(startIndex, endIndex), curLine.start)
                // A segment that fails the word pattern is skipped silently and the loop moves on
                // to the next one.
                if (word != null) {
                    curWords.add(word)
                    curLine.duration = curLine.duration + word.duration
                    if (lastWord != null) {
                        // Gaps are closed by stretching the previous word to the next word's
                        // start: a previous word at 1000–1200 followed by one starting at 1300
                        // becomes 1000–1300; overlaps are left as they are.
                        if (lastWord.end < word.start) lastWord.end = word.start
                    }
                    lastWord = word
                }

                line = line.substring(endIndex)
            } else {
                if (endIndex == -1) {
                    // Last segment: no further '<' exists, so the rest of the line is one word.
                    var word = parseWord(line, curLine.start)
                    if (word != null) {
                        curWords.add(word)
                        if (lastWord != null) {
                            if (lastWord.end < word.start) lastWord.end = word.start
                        }
                        curLine.duration = curLine.duration + word.duration
                    }
                }
                break
            }
        }
        curLine.words = curWords
        return curLine
    }

    /**
     * 解析歌词逐字信息
     *
     * @param value  逐字信息
     * @param offset 解析偏移
     * @return 结果对象
     */
    private fun parseWord(value: String, offset: Int): LrcWord? {
        val wordMatcher = wordPattern.matcher(value)
        // Offsets are relative to the line start: offset 1000 with "<200,300,0>la" gives
        // 1200–1500; a number that fails to parse returns null, just as a failed match does.
        if (wordMatcher.find() && wordMatcher.groupCount() == 4) {
            try {
                var time = wordMatcher.group(1).toInt()
                var duration = wordMatcher.group(2).toInt()
                var mark = wordMatcher.group(3).toInt()
                var word = wordMatcher.group(4).toString()
                return LrcWord(offset + time, time + offset + duration, mark, word)
            } catch (e: Exception) {
                LogTracker.debug(TAG, "parse word error! error: $e")
            }

        }
        return null
    }

    /**
     * 应用歌词
     *
     * @param list 要应用的歌词行数组
     */
    private fun applyLyrics(list: List<LyricLine>) {
        model.lines = list
        // An empty list leaves start, end and duration as parseLine or reset left them.
        if (model.lines.isNotEmpty()) {
            model.start = model.lines.first().start
            model.end = model.lines.last().end
            model.duration = model.end - model.start
        }
    }

    init {
        model = LyricInfo()
        status = 0
        lines = ArrayList()
    }
}
