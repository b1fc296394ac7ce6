/*
 * Decides whether a push may be shown as a notification. Any push while the app's package is the
 * top task is rejected. In the background, after one push is accepted, further pushes are rejected
 * for five seconds; a flag that the main handler resets enforces this.
 */
package com.sl.whale.agoo

import android.app.ActivityManager
import android.content.Context

import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.logtrack.LogTracker

class RemoteNotificationManager private constructor() {

    companion object {
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED, { RemoteNotificationManager() })
        val instance: RemoteNotificationManager by lazyInstance
    }

    private val tag = "WhaleRemoteNotificationManager"

    /**
     * True means the next background push may be shown. checkPushState clears it, and a delayed
     * task sets it back 5000 ms later.
     */
    private var shouldDisposePushMessage = true

    // 前台返回-1，5秒静默期内返回-2，可以处理推送时返回0
    fun checkPushState(): Int {
        val appForeground = isAppForeground()
        LogTracker.info(tag, "foreground: $appForeground, mShouldDisposePushMessage: $shouldDisposePushMessage")
        if (appForeground) {
            return -1
        }
        if (!shouldDisposePushMessage) {
            return -2
        }
        // 处理一条推送后5秒内忽略后续推送
        shouldDisposePushMessage = false
        // Example: a background push at 0 s returns 0, one at 3 s returns -2, and one after 5 s
        // returns 0 again. A foreground push returns -1 without touching the flag.
        MainHandler.handler.postDelayed({
            shouldDisposePushMessage = true
        }, 5000)
        return 0
    }

    // App是否在前台
    private fun isAppForeground(): Boolean {
        val context = AppContextHolder.getContext()
        context ?: return false
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The top activity of the first running task decides the answer; with no task or no top
        // activity the app counts as not in the foreground.
        val cn = am.getRunningTasks(1).firstOrNull()?.topActivity ?: return false
        val currentPkg = cn.packageName
        return currentPkg.isNotEmpty() && currentPkg == context.packageName
    }
}
