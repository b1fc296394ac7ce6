/*
 * Builds and fills one message row: initView inflates the layout and caches its views and a 40dp
 * avatar request size, then bindData copies a MessageVO into them. The check button shows only
 * when StatusChecker accepts the message id and a jump target exists. Tapping it navigates there,
 * tagged as coming from a message, and then reports to the shared callback. initView must run
 * before bindData, because binding reaches the views only through the fields it fills.
 */
package com.sl.whale.message.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.message.util.StatusChecker
import com.sl.whale.message.model.MessageVO
import com.sl.whale.product.WhaleProductActivity
import com.sl.whale.widget.CommonOnClickListener
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.util.DensityUtil

@LegoViewHolder(bean = MessageVO::class)
class MessageViewHolder : ILegoViewHolder{
    private var mRootView: View? = null
    private var mMessageUserAvatar: RemoteImageView? = null
    private var mMessageName: TextView? = null
    private var mMessageDes: TextView? = null
    private var mMessageCreateTime: TextView? = null
    private var mMessageCheck: TextView? = null
    private var mImageConfig:ImageConfig? =  null

    /**
     * This callback is optional and is notified after a check-button navigation; when it is null,
     * nothing is reported.
     */
    private var mCommonOnClickListener: CommonOnClickListener? = null

    fun setConmonClickListener(listener: CommonOnClickListener) {
        mCommonOnClickListener = listener
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is MessageVO) {
            ImageLoader.load(mMessageUserAvatar, data.avatarUrl, mImageConfig)
            mMessageName?.setText(data.userName)
            mMessageDes?.setText(data.content)
            mMessageCreateTime?.setText(data.createTime)

            // Both conditions must hold, so a checkable id with an empty jumpUrl still hides the
            // button.
            if(StatusChecker.isCheckable(data.messageId)&&data.jumpUrl.length>0) {
                if (mMessageCheck != null) {
                    mMessageCheck?.setVisibility(View.VISIBLE)
                }

                if(mMessageCheck != null) {
                    mMessageCheck?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Navigation comes first and the callback second, which is the reverse
                            // of the comment row.
                            NavigatorBuilder.from(data.jumpUrl).putParam(WhaleProductActivity.Extras.keyFrom(),WhaleProductActivity.Extras.fromMessage()).build().navigate()

                            mCommonOnClickListener?.onClick(v, data)
                        }
                    })
                }

            } else {
                // INVISIBLE keeps the button's space in the layout, so the text around it stays in
                // the same place whether or not the button shows.
                mMessageCheck?.setVisibility(View.INVISIBLE)
            }

        }
    }

    override fun initView(parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.whale_viewholder_message_item, parent, false)
        mMessageUserAvatar = view.findViewById<RemoteImageView>(R.id.whale_msg_avatar)
        mMessageName = view.findViewById<TextView>(R.id.whale_msg_name)
        mMessageDes = view.findViewById<TextView>(R.id.whale_msg_content)
        mMessageCreateTime = view.findViewById<TextView>(R.id.whale_msg_create_time)
        mMessageCheck = view.findViewById<TextView>(R.id.whale_msg_check)
        mImageConfig = ImageConfig()
        mImageConfig?.setHeight(DensityUtil.dp2px(40f))
        mImageConfig?.setWidth(DensityUtil.dp2px(40f))
        mRootView = view
        return view
    }

}
