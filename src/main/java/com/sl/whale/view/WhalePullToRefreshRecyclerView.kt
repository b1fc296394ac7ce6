/*
 * A pull-to-refresh RecyclerView that keeps all four base constructors and overrides only the
 * check for whether a pull from the end may start. That check inspects the last laid-out child
 * against the adapter's item count and the list's bottom edge.
 */
package com.sl.whale.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

import com.selvanix.music.uikit.pulltorefresh.PullToRefreshBase
import com.selvanix.music.uikit.pulltorefresh.PullToRefreshRecyclerView

class WhalePullToRefreshRecyclerView : PullToRefreshRecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, mode: PullToRefreshBase.Mode?) : super(context, mode)

    constructor(context: Context?, mode: PullToRefreshBase.Mode?, animStyle: PullToRefreshBase.AnimationStyle?) : super(context, mode, animStyle)

    // Ready only when the last adapter item is laid out and fully visible at the bottom
    override fun isReadyForPullEnd(): Boolean {
        if (refreshableView != null) {
            // childCount - 1 picks the last attached child. With no children, getChildAt returns
            // null and the method falls through to false.
            val childView = refreshableView.getChildAt(refreshableView.childCount - 1)
            if (childView != null) {
                val childAdapterPosition = refreshableView.getChildAdapterPosition(childView)
                // The last attached child must be the adapter's final item; with 20 items, its
                // position must be at least 19.
                if (childAdapterPosition >= refreshableView.adapter.itemCount - 1) {
                    return childView.bottom <= refreshableView.bottom
                }
            }
        }
        return false
    }
}
