package com.sl.whale.comment.model

import com.sl.whale.comment.viewholder.WhaleChildCommentViewHolder
import com.selvanix.music.uikit.LegoBean

/**
 * A reply shown under its root comment; loadedCount is how many replies of the root are shown up
 * to and with this one.
 */
@LegoBean(vhClass = WhaleChildCommentViewHolder::class)
class WhaleChildCommentVo : WhaleRootCommentVO() {
    var rootComment: WhaleRootCommentVO? = null
    var loadedCount: Int = 0
}
