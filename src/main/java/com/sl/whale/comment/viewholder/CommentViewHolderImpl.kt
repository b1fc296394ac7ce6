package com.sl.whale.comment.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.comment.model.WhaleRootCommentVO
import com.sl.whale.view.setDelayedClickListener
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The row of one comment, root or reply (the layout differs): avatar, name, text, time. A tap on
 * the avatar or the name goes to the callback's user click, a tap on the row to its comment click.
 */
class CommentViewHolderImpl {

    interface ICommentClickCallBack {
        fun onClickComment(comment: WhaleRootCommentVO)
        fun onClickUser(comment: WhaleRootCommentVO)
    }

    private var mClickCallBack: ICommentClickCallBack? = null
    private var mAvatar: RemoteImageView? = null
    private var mName: TextView? = null
    private var mContent: TextView? = null
    private var mTime: TextView? = null
    private var mRootView: View? = null

    fun setClickCallBack(callBack: ICommentClickCallBack?) {
        mClickCallBack = callBack
    }

    fun createView(parent: ViewGroup?, layoutId: Int): View {
        val view = LayoutInflater.from(parent?.context).inflate(layoutId, parent, false)
        mRootView = view
        mAvatar = view.findViewById(R.id.whale_comment_avatar)
        mName = view.findViewById(R.id.whale_comment_name)
        mContent = view.findViewById(R.id.whale_comment_content)
        mTime = view.findViewById(R.id.whale_comment_time)
        return view
    }

    fun bindData(data: Any?, pos: Int, bundle: Bundle?) {
        if (data !is WhaleRootCommentVO) {
            return
        }
        ImageLoader.load(mAvatar, data.headFile, null)
        mName?.text = data.userName
        mContent?.text = data.content
        mTime?.text = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(data.time))
        mAvatar?.setDelayedClickListener { mClickCallBack?.onClickUser(data) }
        mName?.setDelayedClickListener { mClickCallBack?.onClickUser(data) }
        mRootView?.setDelayedClickListener { mClickCallBack?.onClickComment(data) }
    }

    fun destroy() {
        mClickCallBack = null
    }
}
