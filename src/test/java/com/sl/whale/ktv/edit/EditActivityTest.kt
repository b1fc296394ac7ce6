package com.sl.whale.ktv.edit

import com.sl.whale.ktv.setUpKtv
import com.sl.whale.ktv.idleUntil
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import com.sl.whale.feeds.ui.FeedTestSupport
import com.sl.whale.feeds.ui.WhaleFeedsFragment
import android.view.View
import android.widget.SeekBar
import com.selvanix.music.navigator.NavigatorBuilder
import com.sl.whale.R
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.ktv.publish.PublishActivity
import com.sl.whale.ktv.publish.PublishViewModel
import com.sl.whale.ktv.publish.pickbg.PickBgActivity
import com.sl.whale.ktv.publish.pickbg.PickBgViewModel
import com.sl.whale.login.event.LoginEvent
import com.sl.whale.login.view.RegisterOrLoginActivity
import com.sl.whale.user.manager.UserManager2
import com.sl.whale.user.cell.model.WhaleDraftCellModel
import com.sl.whale.user.cell.model.WhaleUserWorksCellModel
import com.sl.whale.work.model.resp.UserWorkResp
import com.sl.whale.user.view.WhaleUserInfoActivity
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import com.sl.whale.user.model.User
import com.sl.whale.user.util.TokenManager
import com.sl.whale.user.util.UserManager
import com.selvanix.music.eventcenter.EventBusHolder
import android.widget.EditText
import com.sl.whale.ktv.record.RecordSoloActivity
import com.sl.whale.ktv.record.solo.viewmodel.RecordSoloViewModel
import com.sl.whale.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    @Before
    fun setUp() = setUpKtv()

    private fun next(from: android.app.Activity): Intent {
        var started: Intent? = null
        idleUntil { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /** A take sung on song 1 finishes into edit. */
    private fun recordATake(): Intent {
        val top = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        NavigatorBuilder.from("expectopatronum://singViewPage?article_id=1&sing_mode=1").navigate()
        val record = Robolectric.buildActivity(RecordSoloActivity::class.java, next(top)).setup().get()
        val model = ViewModelProviders.of(record).get(RecordSoloViewModel::class.java)
        idleUntil(40) { model.recordingPosition >= 2000 }
        record.findViewById<View>(R.id.finish).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        return next(record)
    }

    @Test
    fun aTakePlaysInEditAndTakesThePickedBackground() {
        val edit = Robolectric.buildActivity(EditActivity::class.java, recordATake()).setup().get()
        val seek = edit.findViewById<SeekBar>(R.id.play_progress)
        idleUntil { seek.progress > 300 }
        val first = seek.progress
        idleUntil { seek.progress > first + 300 }
        assertTrue("preview at ${seek.progress}", seek.progress > first + 300)

        // the background picker: the second background is swiped to and taken
        edit.findViewById<View>(R.id.bg_pick).performClick()
        val pick = Robolectric.buildActivity(PickBgActivity::class.java, next(edit)).setup().get()
        val list = pick.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { list.adapter!!.itemCount == 2 }
        list.smoothScrollToPosition(1)
        val picker = ViewModelProviders.of(pick).get(PickBgViewModel::class.java)
        // A file left by an earlier test is handed back from the download thread, after it is seen on disk.
        idleUntil { list.scrollState == RecyclerView.SCROLL_STATE_IDLE && File(pick.bgDir(), "2").exists() && picker.hasLocalPath(2) }
        pick.findViewById<View>(R.id.finish).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pick.isFinishing)
        val project = ViewModelProviders.of(edit).get(KtvEditViewModel::class.java).projectData.value as KtvProject
        assertEquals(2L, project.songDetail!!.bkgID)
        assertEquals(File(pick.bgDir(), "2").path, project.recordDetail.mPaths.bkgMoviePath)
    }

    @Test
    fun publishingAsksForLoginThenPostsTheWork() {
        UserManager2.getInstance().logout()
        val server = StubServer.shared()
        val edit = Robolectric.buildActivity(EditActivity::class.java, recordATake()).setup().get()
        edit.findViewById<View>(R.id.finish).performClick()
        val publish = Robolectric.buildActivity(PublishActivity::class.java, next(edit)).setup().get()
        val merging = publish.findViewById<View>(R.id.mergeProgress)
        idleUntil { merging.visibility == View.GONE }
        assertTrue(File(publish.project().recordDetail.mPaths.mergedFilePath).length() > 0)
        publish.findViewById<EditText>(R.id.desc).setText("海边试唱")
        publish.findViewById<View>(R.id.finish).performClick()
        // no one is logged in: the login screen comes first, and the publish goes on after it
        assertEquals(RegisterOrLoginActivity::class.java.name, next(publish).component!!.className)
        TokenManager.getInstance().setToken(server.state.newToken("1002"))
        UserManager.instance.setUser(User().apply { userid = "1002" })
        EventBusHolder.getInstance().post(LoginEvent())
        idleUntil(30) { publish.isFinishing }
        assertTrue(publish.isFinishing)
        val work = synchronized(server.state) { server.state.works.last() }
        assertEquals("海边试唱", work.get("user_video_name").asString)
        assertEquals(1002L, work.get("user_id").asLong)
        assertTrue(work.get("audio_url").asString.startsWith("/files/up_"))
        // the profile opens on the new work
        val profile = Robolectric.buildActivity(WhaleUserInfoActivity::class.java, next(publish)).setup().get()
        val list = profile.findViewById<RecyclerView>(R.id.dataList)
        val works = { (list.adapter as LegoRecyclerAdapter).dataList.filterIsInstance<WhaleUserWorksCellModel>() }
        idleUntil { works().isNotEmpty() }
        assertEquals(work.get("id").asLong, (works()[0].rowList[0] as UserWorkResp).id)
        // and the feed shows it first
        val support = FeedTestSupport()
        try {
            val (_, feed) = support.openFeed(WhaleFeedsFragment())
            assertEquals(work.get("id").asString, support.rows(feed)[0].getArticleId())
        } finally {
            support.release()
        }
    }

    @Test
    fun theVocalVolumeSetsTheVocalsShareOfThePreview() {
        // a take whose accompaniment is silent and whose vocal is not: the preview plays the vocal alone
        val take = recordATake()
        val paths = (take.getSerializableExtra("data") as KtvProject).recordDetail.mPaths
        File(paths.accompanyPcmPath).writeBytes(ByteArray(File(paths.accompanyPcmPath).length().toInt()))
        File(paths.vocalPcmPath).writeBytes(ByteArray(File(paths.vocalPcmPath).length().toInt()) { if (it % 2 == 0) 0 else 16 })
        var loudest = 0
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
            for (i in 0 until data.size / 2) loudest = maxOf(loudest, Math.abs((data[i * 2].toInt() and 0xff) or (data[i * 2 + 1].toInt() shl 8)))
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val edit = Robolectric.buildActivity(EditActivity::class.java, take).setup().get()
            val seek = edit.findViewById<SeekBar>(R.id.play_progress)
            idleUntil { seek.progress > 300 }
            assertTrue("vocal at $loudest", loudest > 1000)
            // the edit panel's vocal volume, moved to nothing, takes the vocal out of what plays next
            val vocal = edit.findViewById<SeekBar>(R.id.vocal_volume_progress)
            shadowOf(vocal).onSeekBarChangeListener.onProgressChanged(vocal, 0, true)
            val from = seek.progress
            idleUntil { seek.progress > from + 500 }
            loudest = 0
            idleUntil(2) { false }
            assertEquals(0, loudest)
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun aSavedDraftIsListedOnTheProfileAndOpensTheSameTake() {
        TokenManager.getInstance().setToken(StubServer.shared().state.newToken("1002"))
        UserManager.instance.setUser(User().apply { userid = "1002" })
        val take = recordATake()
        val recorded = take.getSerializableExtra("data") as KtvProject
        val edit = Robolectric.buildActivity(EditActivity::class.java, take).setup().get()
        edit.findViewById<View>(R.id.saveDraft).performClick()
        val profile = Robolectric.buildActivity(WhaleUserInfoActivity::class.java, next(edit)).setup().get()
        val list = profile.findViewById<RecyclerView>(R.id.dataList)
        idleUntil { (list.adapter as LegoRecyclerAdapter).dataList.any { it is WhaleDraftCellModel } }
        val draftRow = (list.adapter as LegoRecyclerAdapter).dataList.indexOfFirst { it is WhaleDraftCellModel }
        list.scrollToPosition(draftRow)
        shadowOf(Looper.getMainLooper()).idle()
        list.layoutManager!!.findViewByPosition(draftRow)!!.findViewById<View>(R.id.genre_left).performClick()
        val reopened = next(profile).getSerializableExtra("data") as KtvProject
        assertTrue(reopened.fromDraft())
        assertEquals(recorded.songDetail!!.id, reopened.songDetail!!.id)
        assertEquals(File(recorded.recordDetail.mPaths.vocalPcmPath).length(), File(reopened.recordDetail.mPaths.vocalPcmPath).length())
        val again = Robolectric.buildActivity(EditActivity::class.java, Intent().putExtra("data", reopened)).setup().get()
        assertEquals(View.GONE, again.findViewById<View>(R.id.saveDraft).visibility)
    }

    private fun PublishActivity.project() = ViewModelProviders.of(this).get(PublishViewModel::class.java).project

    private fun PickBgActivity.bgDir() = com.sl.whale.common.manager.file.WhaleBkgMovieFileManager.instance.getDirectory()
}
