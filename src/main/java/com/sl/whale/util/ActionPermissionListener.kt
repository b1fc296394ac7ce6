/*
 * Adapts a no-argument action to the permission library's callbacks: a grant runs the action,
 * while a denial shows a short toast and skips it.
 */
package com.sl.whale.util

import com.selvanix.music.common.service.business.easypermission2.PermissionCallbacks
import com.selvanix.music.util.ToastUtil

class ActionPermissionListener(private val successAction: () -> Unit) : PermissionCallbacks {
    override fun onPermissionsDenied(requestCode: Int, permissions: MutableList<String>?) {
        ToastUtil.show("没有权限")
    }
    override fun onPermissionsGranted(requestCode: Int, permissions: MutableList<String>?) {
        successAction.invoke()
    }
}
