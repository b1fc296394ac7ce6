package com.sl.whale.lyric

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LyricParserTest {
    private fun lyricFile(vararg lines: String): String {
        val file = File.createTempFile("lyric", ".trc")
        file.writeText(lines.joinToString("\n"))
        return file.absolutePath
    }

    @Test
    fun wordTimedLinesParseAndClip() {
        val parser = LyricParser()
        val path = lyricFile("[ti:Song]", "[ar:Singer]",
            "[1000,2500]<0,300,0>Hel<400,200,0>lo", "[4000,1000]<0,500,0>wor<500,500,0>ld", "[6000,1000]<0,1000,0>end")
        assertTrue(parser.parseFile(path, 0))
        val model = parser.model
        assertEquals("Song", model.title)
        assertEquals("Singer", model.artist)
        assertEquals(3, model.lines.size)
        val first = model.lines[0]
        assertEquals(1000, first.start)
        assertEquals(3500, first.end)
        assertEquals("Hello", first.text)
        // word times are relative to the line start; a gap before the next word closes onto it
        assertEquals(listOf(1000, 1400), first.words.map { it.start })
        assertEquals(listOf(1400, 1600), first.words.map { it.end })
        assertEquals(500, first.duration)
        assertEquals(1000, model.start)
        assertEquals(7000, model.end)

        val clipped = parser.clipLyric(model, 4500, 6000)
        assertEquals(listOf("world"), clipped.lines.map { it.text })
        assertEquals(4000, clipped.start)
        assertEquals(1000, clipped.duration)
    }

    @Test
    fun malformedLineStopsTheParse() {
        val parser = LyricParser()
        assertFalse(parser.parseFile(lyricFile("[ti:Song]", "[1000,500]<0,500,0>ok", "no head here"), 0))
        assertEquals(-105, parser.status)
        assertFalse(parser.parseFile("/no/such/lyric.trc", 0))
        assertEquals(-100, parser.status)
        assertFalse(parser.parseLrc(""))
        assertEquals(-200, parser.status)
    }

    @Test
    fun blankLinesInAFileAreSkipped() {
        val parser = LyricParser()
        assertTrue(parser.parseFile(lyricFile("[ti:Song]", "", "[1000,500]<0,500,0>one", "", "[2000,500]<0,500,0>two", ""), 0))
        assertEquals(listOf("one", "two"), parser.model.lines.map { it.text })
    }
}
