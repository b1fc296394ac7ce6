package com.selvanix.music.common.service.business.easypermission2;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.util.Arrays;

/**
 * One permission request. execute() answers at once when all is granted; otherwise the
 * PermissionActivity asks the user (after the rationale, when the system says to show one) and
 * reports to the callbacks.
 */
public class PermissionTask {
    private static final SparseArray<PermissionTask> sRunning = new SparseArray<>();
    private static int sNextId;

    final Context context;
    final int requestCode;
    final String[] permissions;
    String rationale;
    PermissionCallbacks callbacks;
    PermissionCancelCallbacks cancelCallbacks;
    boolean handleSettingScreenResult = true;

    PermissionTask(Context context, int requestCode, String[] permissions) {
        this.context = context;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    public PermissionTask setRationalStr(String rationale) {
        this.rationale = rationale;
        return this;
    }

    public PermissionTask setPermissionCallbacks(PermissionCallbacks callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    public PermissionTask setPermissionCancelCallbacks(PermissionCancelCallbacks cancelCallbacks) {
        this.cancelCallbacks = cancelCallbacks;
        return this;
    }

    /** Whether permissions refused for good lead to the app's settings screen. */
    public PermissionTask setHandleSettingScreenResult(boolean handle) {
        this.handleSettingScreenResult = handle;
        return this;
    }

    public void execute() {
        if (EasyPermissions.hasPermissions(context, permissions)) {
            if (callbacks != null) {
                callbacks.onPermissionsGranted(requestCode, Arrays.asList(permissions));
            }
            return;
        }
        int id;
        synchronized (sRunning) {
            id = sNextId++;
            sRunning.put(id, this);
        }
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_TASK, id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static PermissionTask take(int id) {
        synchronized (sRunning) {
            PermissionTask task = sRunning.get(id);
            sRunning.remove(id);
            return task;
        }
    }
}
