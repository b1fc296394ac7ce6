/*
 * Forwards the library's grant or denial to a PermissionUtil.PermissionCallback, then shows a
 * toast built from string resources; the request code and permission list are not used.
 */
package com.sl.whale.util

import com.sl.whale.R
import com.selvanix.music.common.service.business.easypermission2.PermissionCallbacks
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.ToastUtil

class AppPermissionListener(private val callback: PermissionUtil.PermissionCallback):PermissionCallbacks{
    override fun onPermissionsDenied(requestCode: Int, permissions: MutableList<String>?) {
        // The caller's callback runs before the toast, so an exception thrown there skips the
        // toast.
        callback.onPermissionsDenied()
        ToastUtil.show(AppContextHolder.getContext().getString(R.string.whale_permission_denied))
    }
    override fun onPermissionsGranted(requestCode: Int, permissions: MutableList<String>?) {
        callback.onPermissionsGranted()
        ToastUtil.show(AppContextHolder.getContext().getString(R.string.whale_permission_granted))
    }
}
