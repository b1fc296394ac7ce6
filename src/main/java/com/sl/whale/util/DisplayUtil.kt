package com.sl.whale.util

import android.content.Context

object DisplayUtil {
    /** The height of the system status bar in pixels, 0 when the system names none. */
    @JvmStatic
    fun getStatusBarHeight(context: Context?): Int {
        val resources = context?.resources ?: return 0
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
