/*
 * Shows a root comment row in the Lego list by delegating view creation, binding and destroy to a
 * CommentViewHolderImpl inflated from whale_item_root_comment. The click callback is kept in a
 * field, so it reaches the impl whether it is set before initView, through the apply block, or
 * after it, through setCommentClickCallBack.
 */
package com.sl.whale.comment.viewholder

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.sl.whale.comment.model.WhaleRootCommentVO
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.IDestroyLegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

@LegoViewHolder(bean = WhaleRootCommentVO::class)
class WhaleRootCommentViewHolder : IDestroyLegoViewHolder, ILegoViewHolder {

    private var mCommentViewHolderImpl: CommentViewHolderImpl? = null

    private var mICommentClickCallBack: CommentViewHolderImpl.ICommentClickCallBack? = null

    fun setCommentClickCallBack(callBack: CommentViewHolderImpl.ICommentClickCallBack) {
        mICommentClickCallBack = callBack
        mCommentViewHolderImpl?.setClickCallBack(mICommentClickCallBack)
    }

    override fun bindData(data: Any?, pos: Int, bundle: Bundle?) {
        mCommentViewHolderImpl?.bindData(data, pos, bundle)
    }

    override fun initView(viewGroup: ViewGroup?): View {
        mCommentViewHolderImpl = CommentViewHolderImpl()
            .apply {
                setClickCallBack(mICommentClickCallBack)
            }
        return mCommentViewHolderImpl!!.createView(viewGroup, R.layout.whale_item_root_comment)
    }

    override fun onDestroy(holder: ILegoViewHolder) {
        // Releases the impl when the framework destroys this holder; the holder argument is not
        // used.
        mCommentViewHolderImpl?.destroy()
    }

}
