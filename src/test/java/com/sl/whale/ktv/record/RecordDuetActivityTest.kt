package com.sl.whale.ktv.record

import com.sl.whale.ktv.setUpKtv
import com.sl.whale.ktv.idleUntil
import android.content.Intent
import android.net.Uri
import android.view.View
import android.arch.lifecycle.ViewModelProviders
import com.sl.whale.ktv.record.duet.viewmodel.RecordDuetViewModel
import com.sl.whale.R
import com.selvanix.music.navigator.NavigatorBuilder
import com.sl.whale.webview.WebViewActivity
import com.sl.whale.ktv.data.KtvProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordDuetActivityTest {
    @Test
    fun aDuetIsSungOverThePartnersWav() {
        val server = StubServer.shared()
        setUpKtv()
        val link = "expectopatronum://duetViewPage?article_id=2&sing_mode=1&start_time=0&end_time=15000" +
            "&audio_url=${Uri.encode(server.url() + "files/work_2.mp3")}&duet_material_id=2&duet_user_id=1002"
        val top = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        NavigatorBuilder.from(link).navigate()
        val intent = shadowOf(top).nextStartedActivity
        val activity = Robolectric.buildActivity(RecordDuetActivity::class.java, intent).setup().get()
        idleUntil(60) { activity.findViewById<View>(R.id.layout_loading).visibility == View.GONE }
        val model = ViewModelProviders.of(activity).get(RecordDuetViewModel::class.java)
        // loading ends once everything is in, the partner's part made a wav among it
        assertTrue(model.project.recordDetail.mPaths.originPath.endsWith(".wav"))
        idleUntil(120) { model.recordingPosition >= 5000 }
        activity.findViewById<View>(R.id.layout_done).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        var started: Intent? = null
        idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }

        val project = started!!.getSerializableExtra("data") as KtvProject
        val paths = project.recordDetail.mPaths
        assertTrue(File(paths.originPath).readBytes().copyOf(4).contentEquals("RIFF".toByteArray()))
        val rate = project.recordDetail.mRecorderSampleRate
        val vocalSeconds = File(paths.vocalPcmPath).length() / 2.0 / rate
        assertTrue("vocal ${vocalSeconds}s", vocalSeconds > 4)
        assertEquals(vocalSeconds * 2, File(paths.accompanyPcmPath).length() / 2.0 / rate, 0.05)
    }
}
