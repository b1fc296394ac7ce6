/*
 * Builds and fills one comment row: initView inflates the layout, looks up the views and sizes the
 * image requests, then bindData copies a CommentVO into those views and wires the clicks. initView
 * has to run first, because bindData reaches every view only through the fields it sets. Each bind
 * sets every listener again, so a reused holder never keeps handlers from earlier data. A row tap
 * always goes to the shared callback and, when the comment has a jumpUrl, also navigates there
 * tagged as coming from a comment.
 */
package com.sl.whale.message.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.message.model.CommentVO
import com.sl.whale.product.WhaleProductActivity
import com.sl.whale.widget.CommonOnClickListener
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.util.DensityUtil

@LegoViewHolder(bean = CommentVO::class)
class CommentViewHolder : ILegoViewHolder{
    private var mRootView: View? = null
    private var mMessageUserAvatar: RemoteImageView? = null
    private var mMessageCover: RemoteImageView? = null
    private var mMessageName: TextView? = null
    private var mMessageContent: TextView? = null
    private var mMessageCreateTime: TextView? = null
    private var mMessageTips: TextView? = null
    private var mAvatarImageConfig:ImageConfig? =  null
    private var mCoverImageConfig:ImageConfig? =  null

    /**
     * This callback is optional; while it is null, row taps still navigate but report nothing.
     */
    private var mCommonOnClickListener: CommonOnClickListener? = null

    fun setConmonClickListener(listener: CommonOnClickListener) {
        mCommonOnClickListener = listener
    }

    /**
     * Data of any other type is ignored, and the views keep whatever they showed before.
     */
    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is CommentVO) {
            ImageLoader.load(mMessageUserAvatar, data.avatarUrl, mAvatarImageConfig)
            ImageLoader.load(mMessageCover, data.coverUrl, mCoverImageConfig)
            mMessageName?.setText(data.userName)
            mMessageContent?.setText(data.content)
            mMessageCreateTime?.setText(data.createTime)
            mMessageTips?.setText(data.tips)

            // Without a target the row only reports the tap. The listener set on the previous bind
            // is replaced, so it cannot navigate to an earlier comment's link.
            if (TextUtils.isEmpty(data.jumpUrl)) {
                mRootView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mCommonOnClickListener?.onClick(v, data)
                    }
                })
            } else {
                mRootView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // The callback runs before the navigation is built and started.
                        mCommonOnClickListener?.onClick(v, data)
                        NavigatorBuilder.from(data.jumpUrl).putParam(WhaleProductActivity.Extras.keyFrom(),WhaleProductActivity.Extras.fromComment()).build().navigate()
                    }
                })
            }

            // Avatar and name get their own listeners built from this comment, so taps on them are
            // handled there rather than by the row listener.
            mMessageUserAvatar?.setOnClickListener(CommentAvatarClickListener(data))
            mMessageName?.setOnClickListener(CommentNameClickListener(data))
        }
    }

    override fun initView(parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_comment_item, parent, false)
        mMessageUserAvatar = view.findViewById<RemoteImageView>(R.id.whale_msg_avatar)
        mMessageCover = view.findViewById<RemoteImageView>(R.id.whale_msg_cover)
        mMessageName = view.findViewById<TextView>(R.id.whale_msg_name)
        mMessageContent = view.findViewById<TextView>(R.id.whale_msg_content)
        mMessageCreateTime = view.findViewById<TextView>(R.id.whale_msg_create_time)
        mMessageTips = view.findViewById<TextView>(R.id.whale_msg_tips)
        // Avatar requests are sized to 40dp square and cover requests to 80dp, converted to pixels
        // for the screen density.
        mAvatarImageConfig = ImageConfig()
        mAvatarImageConfig?.setHeight(DensityUtil.dp2px(40f))
        mAvatarImageConfig?.setWidth(DensityUtil.dp2px(40f))
        mCoverImageConfig = ImageConfig();
        mCoverImageConfig?.setHeight(DensityUtil.dp2px(80f))
        mCoverImageConfig?.setWidth(DensityUtil.dp2px(80f))
        mRootView = view
        return view
    }

}
