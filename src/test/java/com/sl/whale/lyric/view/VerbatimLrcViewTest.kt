package com.sl.whale.lyric.view

import android.graphics.Canvas
import android.view.View
import com.sl.whale.lyric.model.LrcWord
import com.sl.whale.lyric.model.LyricLine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VerbatimLrcViewTest {
    private fun line(start: Int, vararg words: Pair<String, Int>) = LyricLine().apply {
        var at = start
        this.start = start
        this.words = words.map { (text, length) -> LrcWord(at, at + length, 0, text).also { at += length } }.toMutableList()
        end = at
    }

    @Test
    fun paintsTheWordsSungOfTheCurrentLine() {
        val view = VerbatimLrcView(RuntimeEnvironment.getApplication())
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 600, 400)
        view.dataInit(listOf(line(1000, "海边" to 1000, "的风" to 1000), line(3000, "吹过" to 1000)), 0)
        view.updateCurrentTime(2500)

        val canvas = Canvas()
        view.draw(canvas)
        val texts = (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text }
        // the current line, its sung part painted over it (the first word and half the second), then the next line
        assertEquals(listOf("海边的风", "海边的", "吹过"), texts)
    }
}
