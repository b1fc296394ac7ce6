package com.sl.whale.message.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.message.model.NotificationVO
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

/**
 * A notification row: the sender's avatar and name, its title and text, how many are unread; a tap
 * opens its link.
 */
@LegoViewHolder(bean = NotificationVO::class)
class NotificationViewHolder : ILegoViewHolder {
    private lateinit var mRootView: View
    private lateinit var mAvatar: RemoteImageView
    private lateinit var mName: TextView
    private lateinit var mContent: TextView
    private lateinit var mCount: TextView

    override fun initView(parent: ViewGroup?): View {
        mRootView = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_message_item, parent, false)
        mAvatar = mRootView.findViewById(R.id.whale_msg_avatar)
        mName = mRootView.findViewById(R.id.whale_msg_name)
        mContent = mRootView.findViewById(R.id.whale_msg_content)
        mCount = mRootView.findViewById(R.id.whale_msg_create_time)
        return mRootView
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is NotificationVO) {
            ImageLoader.load(mAvatar, data.avatarUrl, ImageConfig())
            mName.text = data.userName
            mContent.text = if (data.title.isEmpty()) data.content else "${data.title}\n${data.content}"
            mCount.text = if (data.unreadCount > 0) data.unreadCount.toString() else ""
            mRootView.setOnClickListener { NavigatorBuilder.from(data.jumpUrl).navigate() }
        }
    }
}
