package com.sl.whale.ktv.record.report

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import com.sl.whale.api.ApiClient
import com.selvanix.music.ktx.core.KtxCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ReportLauncherTest {
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun reasons(): RecyclerView {
        fun find(view: android.view.View): RecyclerView? = view as? RecyclerView
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!.apply { measure(0, 0); layout(0, 0, 600, 800) }
    }

    @Test
    fun aPickedReasonIsReportedForTheSong() {
        ApiClient.setBaseUrl(StubServer.shared().url())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light)
        ReportLauncher.show(activity, "1", object : KtxCallback() {}, "唱歌页")
        shadowOf(Looper.getMainLooper()).idle()

        reasons().getChildAt(1).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast())

        ReportLauncher.show(activity, "999", object : KtxCallback() {}, "唱歌页")
        shadowOf(Looper.getMainLooper()).idle()
        // a song the server doesn't know
        reasons().getChildAt(0).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != "举报成功" }
        assertEquals("举报失败，稍后再试", ShadowToast.getTextOfLatestToast())
    }
}
