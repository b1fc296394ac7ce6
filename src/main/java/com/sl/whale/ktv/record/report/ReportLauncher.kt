package com.sl.whale.ktv.record.report

import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.ktv.record.report.model.WhaleReportItemModel
import com.sl.whale.ktv.record.report.viewholder.WhaleReportItemViewHolder
import com.sl.whale.ktv.repo.ApiReportService
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import com.selvanix.music.util.ToastUtil

/**
 * Reporting a song: a dialog lists the reasons; the one tapped goes to the server with the song
 * and the page the report came from, within the caller's scope.
 */
object ReportLauncher {

    fun show(activity: FragmentActivity, songId: String, callback: KtxCallback, refer: String) {
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.whale_report_title)
            .setView(list)
            .setNegativeButton(R.string.whale_cancel, null)
            .create()
        val adapter = LegoRecyclerAdapter()
        adapter.setOnLegoViewHolderListener { holder ->
            (holder as WhaleReportItemViewHolder).onPick = { item ->
                dialog.dismiss()
                report(songId, item.reason, refer, callback)
            }
        }
        adapter.setDataList(activity.resources.getStringArray(R.array.whale_report_reasons).map { WhaleReportItemModel(it) })
        list.adapter = adapter
        dialog.show()
    }

    private fun report(songId: String, reason: String, refer: String, callback: KtxCallback) {
        val service = ApiClient.getInstance().create(ApiReportService::class.java)
        RxApi.execute(callback, service.reportSong(songId, reason, refer), object : ApiSubscriber<BaseResp<Any>>() {
            override fun success(resp: BaseResp<Any>?) {
                ToastUtil.show(if (resp?.status == "0") R.string.whale_report_done else R.string.whale_report_failed)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                ToastUtil.show(R.string.whale_report_failed)
            }
        })
    }
}
