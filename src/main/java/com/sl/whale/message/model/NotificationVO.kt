/*
 * Holds one notification row's data and names NotificationViewHolder as its holder; the id starts
 * at -1 and the count at 0, while name, avatar and cover default to the same placeholder resources
 * as the other message rows.
 */
package com.sl.whale.message.model

import com.sl.whale.R
import com.sl.whale.message.ui.NotificationViewHolder
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.uikit.LegoBean
import com.selvanix.music.util.AppContextHolder

@LegoBean(vhClass = NotificationViewHolder::class)
class NotificationVO{
    var notificationId : Int =-1

    var jumpUrl : String = ""

    var unreadCount : Int =0

    var userName :String? =  AppContextHolder.getContext().getString(R.string.whale_message_default_title)

    var avatarUrl :String? =  ImageLoader.drawableUri(R.drawable.whale_msg_viewholder_avatar)

    var coverUrl :String? =  ImageLoader.drawableUri(R.drawable.whale_msg_viewholder_avatar)

    var content : String = ""

    var title : String = ""
}
