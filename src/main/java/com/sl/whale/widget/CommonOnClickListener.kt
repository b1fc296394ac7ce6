package com.sl.whale.widget

import android.view.View

/**
 * A tap on a row's view, with the data the row shows.
 */
interface CommonOnClickListener {
    fun onClick(view: View?, data: Any?)
}
