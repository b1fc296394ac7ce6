package com.sl.whale.comment.model

import com.sl.whale.comment.viewholder.WhaleRootCommentViewHolder
import com.selvanix.music.uikit.LegoBean

import java.io.Serializable

/**
 * A comment on a work as the backend gives it. A root comment (replyTo 0) comes with its reply
 * count and its first replies.
 */
@LegoBean(vhClass = WhaleRootCommentViewHolder::class)
open class WhaleRootCommentVO : Serializable {
    var id: Long = 0
    var workId: Long = 0
    var userId: String = ""
    var userName: String = ""
    var headFile: String = ""
    var content: String = ""
    var time: Long = 0
    var replyTo: Long = 0
    var replyCount: Long = 0
    var replies: ArrayList<WhaleChildCommentVo>? = null
}
