package com.sl.whale.widget

import android.view.View

/**
 * A long press on a row's view, with the data the row shows.
 */
interface CommonOnLongClickListener {
    fun onLongClick(view: View?, data: Any?)
}
