package com.sl.whale.message.ui

import android.view.View
import com.sl.whale.message.model.CommentVO
import com.selvanix.music.navigator.NavigatorBuilder

/**
 * Opens the profile of a comment's sender, from its avatar or its name.
 */
class CommentAvatarClickListener(private val data: CommentVO) : View.OnClickListener {
    override fun onClick(v: View?) {
        NavigatorBuilder.from("expectopatronum://userDetailPage").putString("targetId", data.userId).navigate()
    }
}

typealias CommentNameClickListener = CommentAvatarClickListener
