package com.sl.whale.ktv.record.report.model

import com.sl.whale.ktv.record.report.viewholder.WhaleReportItemViewHolder
import com.selvanix.music.uikit.LegoBean

/**
 * One reason in the report list.
 */
@LegoBean(vhClass = WhaleReportItemViewHolder::class)
class WhaleReportItemModel(val reason: String)
