package com.sl.whale.comment.model

/**
 * A reply shown under its root comment; loadedCount is how many replies of the root are shown up
 * to and with this one.
 */
class WhaleChildCommentVo : WhaleRootCommentVO() {
    var rootComment: WhaleRootCommentVO? = null
    var loadedCount: Int = 0
}
