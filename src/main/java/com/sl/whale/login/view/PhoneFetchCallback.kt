package com.sl.whale.login.view

import android.app.Activity
import android.widget.EditText
import com.sl.whale.WhaleViewIds.ViewIds
import com.sl.whale.user.util.UserManager

/**
 * Puts the phone number saved at the last login into the login screen's phone field.
 */
class PhoneFetchCallback(private val activity: Activity) : UserManager.IGetUsesInfo {
    override fun getPhone(phone: String) {
        if (phone.isEmpty()) {
            return
        }
        activity.runOnUiThread {
            val edit = activity.findViewById<EditText>(ViewIds.phoneEdit)
            if (edit != null && edit.text.isEmpty()) {
                edit.setText(phone)
            }
        }
    }
}
