package com.sl.whale.user.util

import android.app.Activity
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity

object DialogUtil {
    @JvmField
    val instance = this

    /**
     * Shows the dialog over the activity under the tag; nothing when the activity is gone or has
     * no support fragments.
     */
    fun showDialog(dialog: DialogFragment, activity: Activity?, tag: String, cancelable: Boolean = true) {
        if (activity !is FragmentActivity || activity.isFinishing) {
            return
        }
        dialog.isCancelable = cancelable
        dialog.show(activity.supportFragmentManager, tag)
    }
}
