package com.sl.whale.ktv.record

import com.sl.whale.ktv.setUpKtv
import com.sl.whale.ktv.idleUntil
import android.content.Intent
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.arch.lifecycle.ViewModelProviders
import com.sl.whale.ktv.record.solo.viewmodel.RecordSoloViewModel
import com.sl.whale.R
import com.selvanix.music.navigator.NavigatorBuilder
import com.sl.whale.webview.WebViewActivity
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.lyric.view.VerbatimLrcView
import com.selvanix.music.uikit.statelayout.StateLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordSoloActivityTest {
    @Before
    fun setUp() = setUpKtv()

    private fun launch(songId: Long, mode: String = "&sing_mode=1"): RecordSoloActivity {
        // a shown screen opens the link, as the song lists do
        val top = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        NavigatorBuilder.from("expectopatronum://singViewPage?article_id=$songId$mode").navigate()
        val intent = shadowOf(top).nextStartedActivity
        return Robolectric.buildActivity(RecordSoloActivity::class.java, intent).setup().also { screens += it }.get()
    }

    private val screens = mutableListOf<ActivityController<RecordSoloActivity>>()

    // a take left running would go on in the audio engine's shared session under the next test
    @After
    fun tearDown() = screens.forEach { it.pause().stop().destroy() }

    @Test
    fun aSongIsSungAndFinishesIntoTheEditScreen() {
        val activity = launch(1)
        val lyric = activity.findViewById<VerbatimLrcView>(R.id.lyricView)
        idleUntil(60) { lyric.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, lyric.visibility)
        // sings for five seconds of the song
        val model = ViewModelProviders.of(activity).get(RecordSoloViewModel::class.java)
        idleUntil(120) { model.recordingPosition >= 5000 }
        activity.findViewById<View>(R.id.finish).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }

        val project = started!!.getSerializableExtra("data") as KtvProject
        val paths = project.recordDetail.mPaths
        val rate = project.recordDetail.mRecorderSampleRate
        val vocalSeconds = File(paths.vocalPcmPath).length() / 2.0 / rate
        assertTrue("vocal ${vocalSeconds}s", vocalSeconds > 4)
        assertEquals(vocalSeconds * 2, File(paths.accompanyPcmPath).length() / 2.0 / rate, 0.05)
    }

    private var started: Intent? = null

    /** The lines the lyric view draws, the one being sung first, once the take has played to [position]. */
    private fun linesAt(activity: RecordSoloActivity, position: Long): List<String> {
        val model = ViewModelProviders.of(activity).get(RecordSoloViewModel::class.java)
        idleUntil(60) { model.recordingPosition >= position }
        val canvas = Canvas()
        activity.findViewById<VerbatimLrcView>(R.id.lyricView).draw(canvas)
        return (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text }.filter { it in lines }
    }

    private val lines = listOf("一盏星灯", "照亮回家路", "我们慢慢走")

    @Test
    fun theLyricShowsTheLinesOfTheWholeSongOrOfTheHotFragment() {
        // as the song lists open it, in its hot fragment (6000-11000 ms): the two lines it overlaps
        val activity = launch(3, "")
        val model = ViewModelProviders.of(activity).get(RecordSoloViewModel::class.java)
        assertEquals(lines.drop(1), linesAt(activity, 6500))
        // 整首 restarts the take on the whole song: its first line is sung, the other two follow
        activity.findViewById<View>(R.id.cutModeContainer).performClick()
        activity.findViewById<View>(R.id.full_item).performClick()
        assertEquals(1 to 0, model.progressData.value to model.clipStart)
        idleUntil(60) { model.recordingPosition < 6000 }
        assertEquals(lines, linesAt(activity, 1500))
        // 热门片段 gives the fragment back
        activity.findViewById<View>(R.id.cutModeContainer).performClick()
        activity.findViewById<View>(R.id.fragment_item).performClick()
        assertEquals(listOf(2, 6000, 11000), listOf(model.progressData.value, model.clipStart, model.clipEnd))
    }

    @Test
    fun anUnknownSongShowsTheErrorState() {
        val activity = launch(999)
        val state = activity.findViewById<StateLayout>(R.id.state_layout)
        idleUntil { state.currentState == StateLayout.State.Error }
        assertEquals(StateLayout.State.Error, state.currentState)
    }
}
