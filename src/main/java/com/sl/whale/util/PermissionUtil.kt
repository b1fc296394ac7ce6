/*
 * Requests runtime permissions through the permission library in three variants, and each first
 * checks whether all its permissions are already held. If they are, the success path runs at once
 * and synchronously, with no toast. Otherwise it builds a permission task with a request code, a
 * rationale text and listener objects. Those listeners turn the library's result into the caller's
 * action or PermissionCallback.
 */
package com.sl.whale.util

import android.Manifest
import android.content.Context
import com.sl.whale.R
import com.selvanix.music.common.service.business.easypermission2.EasyPermissions
import com.selvanix.music.uibase.manager.AppManager
import com.selvanix.music.util.AppContextHolder

/**
 * 申请权限工具类
 */
object PermissionUtil {

    // 动作权限点授权
    fun requestStorageAndAudio(context: Context, successAction: () -> Unit) {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
        )

        // The fast path needs both permissions held; if only one is, the full task is built for
        // both.
        if (EasyPermissions.hasPermissions(context, *permissions)) {
            successAction.invoke()
            return
        }

        // Only the grant callback runs successAction; a denial shows a toast, and no cancel
        // listener is attached.
        com.selvanix.music.common.service.business.easypermission2.PermissionUtil.buildPermissionTask(context, 134, permissions)
            .setRationalStr("授权麦克风权限和存储权限，让小神鲸听到你的嗓音")
            .setPermissionCallbacks(ActionPermissionListener(successAction))
            .execute()
    }

    /**
     * Caller-side result interface; the fast paths call only onPermissionsGranted, while the
     * listeners may call either method.
     */
    interface PermissionCallback {
        fun onPermissionsGranted()
        fun onPermissionsDenied()
    }

    /**
     * 动态申请sd卡权限
     */
    fun requestSdCardPermission(callback: PermissionCallback) {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // The check uses the top activity, while the task below is built with the application
        // context.
        val appContext = AppManager.getInstance().getTopActivity()
        if (EasyPermissions.hasPermissions(appContext, *permissions)) {
            callback.onPermissionsGranted()
            return
        }
        val application = AppContextHolder.getContext()
        // Shares request code 1001 with requestAppPermissions; the listeners shown ignore the
        // request code and act only through the callback they wrap.
        com.selvanix.music.common.service.business.easypermission2.PermissionUtil.buildPermissionTask(application.applicationContext, 1001, permissions)
            .setRationalStr(application.getString(R.string.whale_sdcard_permission_tip))
            .setHandleSettingScreenResult(false)
            .setPermissionCancelCallbacks(NoOpPermissionCancelListener())
            .setPermissionCallbacks(SdCardPermissionListener(callback))
            .execute()
    }

    /**
     * 动态申请所需权限
     */
    fun requestAppPermissions(callback: PermissionCallback) {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
        )
        val appContext = AppManager.getInstance().getTopActivity()
        if (EasyPermissions.hasPermissions(appContext, *permissions)) {
            callback.onPermissionsGranted()
            return
        }
        val application = AppContextHolder.getContext()
        com.selvanix.music.common.service.business.easypermission2.PermissionUtil.buildPermissionTask(application.applicationContext, 1001, permissions)
            .setRationalStr(application.getString(R.string.whale_app_permission_tip))
            .setHandleSettingScreenResult(false)
            .setPermissionCancelCallbacks(AppPermissionCancelListener())
            .setPermissionCallbacks(AppPermissionListener(callback))
            .execute()
    }
}
