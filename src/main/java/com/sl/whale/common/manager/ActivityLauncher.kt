/*
 * Starts an activity from the current foreground activity, falling back to the application
 * context. It returns false when neither context exists or when startActivity throws.
 */
package com.sl.whale.common.manager

import android.app.Application
import android.content.Context
import android.content.Intent
import com.selvanix.music.uibase.manager.AppManager
import com.selvanix.music.util.AppContextHolder

object ActivityLauncher {
    fun startActivitySafely(intent: Intent): Boolean {
        val activity: Context = AppManager.getInstance().currentActivity ?: AppContextHolder.getContext() ?: return false
        return try {
            if (activity is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
