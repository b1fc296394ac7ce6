package com.sl.whale.ktv.record.report.viewholder

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.ktv.record.report.model.WhaleReportItemModel
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

/**
 * A report reason; a tap hands it to onPick.
 */
@LegoViewHolder(bean = WhaleReportItemModel::class)
class WhaleReportItemViewHolder : ILegoViewHolder {

    var onPick: ((WhaleReportItemModel) -> Unit)? = null
    private lateinit var mReasonView: TextView

    override fun initView(parent: ViewGroup?): View {
        mReasonView = TextView(parent!!.context).apply {
            setPadding(48, 32, 48, 32)
            textSize = 16f
        }
        return mReasonView
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        val item = data as WhaleReportItemModel
        mReasonView.text = item.reason
        mReasonView.setOnClickListener { onPick?.invoke(item) }
    }
}
