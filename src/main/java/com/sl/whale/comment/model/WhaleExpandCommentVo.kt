package com.sl.whale.comment.model

import com.sl.whale.comment.viewholder.WhaleExpandCommentViewHolder
import com.selvanix.music.uikit.LegoBean

/**
 * The row after a root comment's replies: "more replies" while some are not shown, "collapse" once
 * all are. The bean is the last comment shown above it.
 */
@LegoBean(vhClass = WhaleExpandCommentViewHolder::class)
class WhaleExpandCommentVo(private val bean: Any?, val hasMore: Boolean, val isExpanded: Boolean, val showDivider: Boolean) {

    @Suppress("UNCHECKED_CAST")
    fun <T> getBean(): T? = bean as T?
}
