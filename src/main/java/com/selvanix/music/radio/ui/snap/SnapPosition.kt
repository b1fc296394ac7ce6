package com.selvanix.music.radio.ui.snap

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SnapHelper

interface OnSnapPositionChangeListener {
    /** The list has settled on a new item. */
    fun onSnapPositionChange(position: Int)

    /** While scrolling, the item the list would settle on is another one. */
    fun onPositionVisible(position: Int)
}

/**
 * Attaches the snap helper and reports the snapped item: each new target while scrolling, and
 * each new item the list settles on.
 */
fun RecyclerView.attachSnapHelper(snapHelper: SnapHelper, listener: OnSnapPositionChangeListener) {
    snapHelper.attachToRecyclerView(this)
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        private var snapPosition = RecyclerView.NO_POSITION
        private var visiblePosition = RecyclerView.NO_POSITION

        private fun snapPositionOf(recyclerView: RecyclerView): Int {
            val layoutManager = recyclerView.layoutManager ?: return RecyclerView.NO_POSITION
            val snapView = snapHelper.findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
            return layoutManager.getPosition(snapView)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val position = snapPositionOf(recyclerView)
            if (position != RecyclerView.NO_POSITION && position != visiblePosition) {
                visiblePosition = position
                listener.onPositionVisible(position)
            }
            // A layout (new rows, a jump) moves the list without a scroll: it has settled there.
            if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE)
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val position = snapPositionOf(recyclerView)
                if (position != RecyclerView.NO_POSITION && position != snapPosition) {
                    snapPosition = position
                    listener.onSnapPositionChange(position)
                }
            }
        }
    })
}
