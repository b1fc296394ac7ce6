/*
 * Forwards the SD card request result to the caller's PermissionCallback, then shows a fixed toast
 * for grant or denial; the request code and permission list are ignored.
 */
package com.sl.whale.util

import com.selvanix.music.common.service.business.easypermission2.PermissionCallbacks
import com.selvanix.music.util.ToastUtil

class SdCardPermissionListener(private val callback: PermissionUtil.PermissionCallback) :
    PermissionCallbacks {
    override fun onPermissionsDenied(requestCode: Int, permissions: MutableList<String>?) {
        callback.onPermissionsDenied()
        ToastUtil.show("没有获取到SD卡权限")
    }
    override fun onPermissionsGranted(requestCode: Int, permissions: MutableList<String>?) {
        callback.onPermissionsGranted()
        ToastUtil.show("获取SD卡权限成功")
    }
}
