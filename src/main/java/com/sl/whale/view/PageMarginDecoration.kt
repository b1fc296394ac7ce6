/*
 * Adds horizontal spacing around each RecyclerView item. The first item gets a wider left offset
 * and the last item a wider right offset, and every other side gets the base margin. The item's
 * own layout margins are cleared, so only these offsets space the pages.
 */
package com.sl.whale.view

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

import com.selvanix.music.util.DensityUtil

class PageMarginDecoration(pageMargin: Float = 10F) : RecyclerView.ItemDecoration() {

    private var margin = pageMargin
    /**
     * Edge margin is four times the base margin; with the default 10F that gives 40F, before it is
     * passed through DensityUtil.dpToPx.
     */
    private var edgeMargin = 4 * margin

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
        val childAdapterPosition = parent.getChildAdapterPosition(view)
        val adapter = parent.adapter
        val count = adapter.itemCount
        val leftMargin = if (childAdapterPosition == 0) {
            DensityUtil.dpToPx(edgeMargin)
        } else {
            DensityUtil.dpToPx(margin)
        }
        // With a single item, position 0 is also count - 1, so both sides take the edge margin. A
        // view without an adapter position (-1) matches neither edge and gets the base margin on
        // both sides.
        val rightMargin = if (childAdapterPosition == count - 1) {
            DensityUtil.dpToPx(edgeMargin)
        } else {
            DensityUtil.dpToPx(margin)
        }
        val lp = view.layoutParams as RecyclerView.LayoutParams
        lp.setMargins(0, 0, 0, 0)
        outRect.set(leftMargin, 0, rightMargin, 0)
    }
}
