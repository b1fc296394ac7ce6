package com.sl.whale.util

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import com.selvanix.music.uibase.manager.AppManager
import com.selvanix.music.util.DensityUtil

/**
 * Device differences: notches, Xiaomi's MIUI, tall screens.
 */
object CompatUtil {
    /** Full screen with no title, for the splash. */
    @JvmStatic
    fun setupWindow(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /** Whether the activity's window has a display cutout (Android 9 and later). */
    @JvmStatic
    fun hasNotch(activity: Activity?): Boolean {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false
        }
        return activity.window?.decorView?.rootWindowInsets?.displayCutout != null
    }

    @JvmStatic
    fun hasNotch(): Boolean = hasNotch(AppManager.getInstance().topActivity)

    @JvmStatic
    fun isMiui(): Boolean = "Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)

    /** Screens of 18:9 or taller. */
    @JvmStatic
    fun isFullScreenDevice(): Boolean {
        val width = DensityUtil.getScreenWidth()
        val height = DensityUtil.getScreenHeight()
        return minOf(width, height) > 0 && maxOf(width, height).toFloat() / minOf(width, height) >= 2f
    }
}
