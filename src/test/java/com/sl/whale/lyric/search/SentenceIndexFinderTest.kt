package com.sl.whale.lyric.search

import com.sl.whale.lyric.model.LyricLine
import org.junit.Assert.assertEquals
import org.junit.Test

class SentenceIndexFinderTest {
    private fun line(start: Int, end: Int) = LyricLine().apply { this.start = start; this.end = end }

    @Test
    fun findsTheLineThatIsSungAtATime() {
        val lines = listOf(line(1000, 2000), line(2000, 3000), line(3500, 4000))
        assertEquals(-1, SentenceIndexFinder.findSentenceIndex(emptyList(), 0))
        assertEquals(0, SentenceIndexFinder.findSentenceIndex(lines, 0))
        assertEquals(1, SentenceIndexFinder.findSentenceIndex(lines, 2000))
        assertEquals(2, SentenceIndexFinder.findSentenceIndex(lines, 3200))
        assertEquals(0, SentenceIndexFinder.findSentenceIndex(lines, 4000))
    }
}
