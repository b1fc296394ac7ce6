/*
 * Holds one comment row's data and names CommentViewHolder as its holder, which binds every field
 * into its views; name, avatar and cover start with placeholders from app resources.
 */
package com.sl.whale.message.model

import com.sl.whale.R
import com.sl.whale.message.ui.CommentViewHolder
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.uikit.LegoBean
import com.selvanix.music.util.AppContextHolder

@LegoBean(vhClass = CommentViewHolder::class)
class CommentVO{
    var commentId:Int=-1

    var jumpUrl : String = ""

    /**
     * The sender, whose profile the avatar and the name open.
     */
    var userId : String = ""

    /**
     * This default is read from the app context when the object is built, so that context must be
     * available before any CommentVO is created.
     */
    var userName :String? =  AppContextHolder.getContext().getString(R.string.whale_message_default_title)

    var avatarUrl :String?= ImageLoader.drawableUri(R.drawable.whale_msg_viewholder_avatar)

    var coverUrl :String?= ImageLoader.drawableUri(R.drawable.whale_msg_viewholder_avatar)

    var content : String = ""

    var tips : String = ""

    var likeCount : Int = 0

    var createTime : String = ""
}
