package com.selvanix.music.common.service.business.easypermission2;

import java.util.List;

public interface PermissionCancelCallbacks {
    /** The user declined to open the app's settings to grant what was refused for good. */
    void onPermissionSettingCancel(int requestCode, List<String> permissions);

    /** The user declined the explanation shown before the request. */
    void onPermissionCancel(int requestCode, List<String> permissions);
}
