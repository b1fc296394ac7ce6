/*
 * Holds one message row's data and names MessageViewHolder as its holder; name and avatar start as
 * resource placeholders.
 */
package com.sl.whale.message.model

import com.sl.whale.R
import com.sl.whale.message.ui.MessageViewHolder
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.uikit.LegoBean
import com.selvanix.music.util.AppContextHolder

@LegoBean(vhClass = MessageViewHolder::class)
class MessageVO{
    /**
     * Together with a non-empty jumpUrl, this id decides through StatusChecker whether the row
     * shows its check button.
     */
    var messageId:Int=-1

    var type : Int = 0

    var jumpUrl : String = ""

    var userName :String? =  AppContextHolder.getContext().getString(R.string.whale_message_default_title)

    var avatarUrl :String?= ImageLoader.drawableUri(R.drawable.whale_msg_viewholder_avatar)

    var content : String = ""

    var createTime : String = ""
}
