package com.sl.whale.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object InputMethodHelper {
    /**
     * Focuses [view] and opens the soft keyboard on it.
     */
    fun show(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
