package com.sl.whale.comment.model

/**
 * The row after a root comment's replies: "more replies" while some are not shown, "collapse" once
 * all are. The bean is the last comment shown above it.
 */
class WhaleExpandCommentVo(private val bean: Any?, val hasMore: Boolean, val isExpanded: Boolean, val showDivider: Boolean) {

    @Suppress("UNCHECKED_CAST")
    fun <T> getBean(): T? = bean as T?
}
