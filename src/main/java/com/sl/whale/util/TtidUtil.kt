package com.sl.whale.util

import com.selvanix.music.util.AppContextHolder

/**
 * The app's channel id as the push SDK takes it: package and version.
 */
object TtidUtil {
    @JvmStatic
    fun getTtid(): String {
        val context = AppContextHolder.getContext()
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        return "${context.packageName}@android_$version"
    }
}
