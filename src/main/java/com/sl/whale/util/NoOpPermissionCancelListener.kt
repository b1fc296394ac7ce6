/*
 * Drops both cancel events without acting; the SD card request uses it, so cancelling reports
 * nothing to the caller.
 */
package com.sl.whale.util

import com.selvanix.music.common.service.business.easypermission2.PermissionCancelCallbacks

class NoOpPermissionCancelListener:PermissionCancelCallbacks{
    override fun onPermissionSettingCancel(requestCode: Int, permissions: MutableList<String>?) {}
    override fun onPermissionCancel(requestCode: Int, permissions: MutableList<String>?){}
}
