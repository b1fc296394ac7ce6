package com.sl.whale.comment.event

/**
 * A comment was added to the work with this feed id.
 */
class CommentChangedEvent(val feedId: String, val action: String) {
    companion object {
        @JvmStatic
        fun addAction() = "add"
    }
}
