package com.sl.whale.user.util

/**
 * The phone number last used to log in, kept so the login screen can offer it again.
 */
object SmileProperties {
    private const val KEY_CELL_PHONE = "cell_phone"

    fun getCellPhone(): String = WhaleSharePreference.instance.getStringForWhale(KEY_CELL_PHONE, "")

    fun setCellPhone(phone: String) {
        WhaleSharePreference.instance.putStringForWhale(KEY_CELL_PHONE, phone)
    }
}
