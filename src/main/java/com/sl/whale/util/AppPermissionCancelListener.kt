/*
 * Ignores both cancel events, so a cancelled request or settings screen reaches no caller
 * callback.
 */
package com.sl.whale.util

import com.selvanix.music.common.service.business.easypermission2.PermissionCancelCallbacks

class AppPermissionCancelListener: PermissionCancelCallbacks {
    override fun onPermissionSettingCancel(requestCode: Int, permissions: MutableList<String>?){}
    override fun onPermissionCancel(requestCode: Int, permissions: MutableList<String>?){}
}
