package com.selvanix.music.common.service.business.easypermission2;

import android.content.Context;

public class PermissionUtil {
    public static PermissionTask buildPermissionTask(Context context, int requestCode, String[] permissions) {
        return new PermissionTask(context, requestCode, permissions);
    }
}
