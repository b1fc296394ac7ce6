/*
 * Renders the expand/collapse footer under a root comment's replies, showing how many replies
 * remain or a collapse label, and forwards taps to an ICommentExpandCallBack. initView inflates
 * the layout and caches its child views. bindData must run after initView, since every view field
 * is null until then and the null-safe calls would skip the updates.
 */
package com.sl.whale.comment.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.comment.model.WhaleChildCommentVo
import com.sl.whale.comment.model.WhaleExpandCommentVo
import com.sl.whale.comment.model.WhaleRootCommentVO
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.checkableitem.CheckableImageView
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.MainHandler

@LegoViewHolder(bean = WhaleExpandCommentVo::class)
class WhaleExpandCommentViewHolder : ILegoViewHolder {

    private var mExpandLayout: View? = null
    private var mExpandView: CheckableImageView? = null
    private var mCommentMoreView: TextView? = null
    private var mDividerView: View? = null

    /**
     * Set by the owner; when null, a tap still disables and later re-enables the view but notifies
     * nobody.
     */
    var mICommentExpandCallBack: ICommentExpandCallBack? = null

    interface ICommentExpandCallBack {
        fun clickExpandCommentView(bean: WhaleRootCommentVO?, pos: Int)
    }

    override fun bindData(data: Any?, pos: Int, bundle: Bundle?) {
        if (data is WhaleExpandCommentVo) {
            // The listener is set again on each bind, so it captures the current data and pos.
            mExpandLayout?.setOnClickListener {
                it.isClickable = false
                // re-enable the view after a short delay to ignore repeated clicks
                MainHandler.handler.postDelayed({ it.isClickable = true }, 300)
                mICommentExpandCallBack?.clickExpandCommentView(data.getBean(), pos)
            }
            // The footer is shown only when the bean is a child comment and more replies exist;
            // otherwise the whole layout is hidden.
            if (data.getBean<Any>() is WhaleChildCommentVo &&
                data.hasMore
            ) {
                mExpandLayout?.visibility = View.VISIBLE
                if (!data.isExpanded) {
                    val replyCount = data.getBean<WhaleChildCommentVo>()?.rootComment?.replyCount?.toInt() ?: 0
                    // Remaining count is the root's reply total minus the replies already loaded;
                    // for example, replyCount 12 and loadedCount 5 give 7. A missing bean or count
                    // counts as 0.
                    val more = replyCount - (data.getBean<WhaleChildCommentVo>()?.loadedCount ?: 0)
                    mCommentMoreView?.text = AppContextHolder
                        .getContext()
                        .getString(R.string.whale_comment_more, more)
                } else {
                    mCommentMoreView?.text = AppContextHolder
                        .getContext()
                        .getString(R.string.whale_comment_collapse)
                }
                // The checked state drives the selector set in initView, so the icon follows the
                // expanded state.
                mExpandView?.isChecked = data.isExpanded
            } else {
                mExpandLayout?.visibility = View.GONE
            }
            if (data.showDivider) {
                mDividerView?.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the divider's space in the layout.
                mDividerView?.visibility = View.INVISIBLE
            }
        }
    }

    override fun initView(viewGroup: ViewGroup?): View {
        val view = LayoutInflater
            .from(viewGroup?.context)
            .inflate(R.layout.whale_comment_expand_item, viewGroup, false)
        mExpandView = view.findViewById(R.id.whale_comment_expand)
        mExpandView?.setImageResource(R.drawable.whale_comment_expand_selector)

        mExpandLayout = view.findViewById(R.id.whale_comment_expand_layout)

        mCommentMoreView = view.findViewById(R.id.whale_comment_more_hint)

        mDividerView = view.findViewById(R.id.whale_comment_divider)
        // Hidden until a bind decides the divider's visibility.
        mDividerView?.visibility = View.GONE

        return view
    }

}
