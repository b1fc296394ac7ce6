package com.sl.whale.user.util

import com.selvanix.music.util.MD5Utils

object CacheKeyUtil {
    /**
     * The private file name under which the cache kept the value of [key].
     */
    fun toFileName(key: String): String = MD5Utils.getMD5String(key)
}
