package com.sl.whale.util

import android.support.v7.widget.RecyclerView

/**
 * Scrolls a list to a row once the rows given to its adapter are laid out.
 */
object RecyclerScrollHelper {
    fun scrollTo(recyclerView: RecyclerView, position: Int) {
        recyclerView.post { recyclerView.scrollToPosition(position) }
    }
}
