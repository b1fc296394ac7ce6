package com.sl.whale.user.util

import com.selvanix.music.util.MD5Utils

object MD5Util {
    /**
     * The middle 16 of the 32 hex digits of the MD5 of [text].
     */
    fun get16MD5(text: String): String = MD5Utils.getMD5String(text).substring(8, 24)
}
