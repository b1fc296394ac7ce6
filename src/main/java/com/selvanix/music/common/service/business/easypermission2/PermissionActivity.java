package com.selvanix.music.common.service.business.easypermission2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.sl.whale.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The window that asks for a PermissionTask's permissions and reports the answer.
 */
public class PermissionActivity extends Activity {
    static final String EXTRA_TASK = "permission_task";
    private static final int SETTINGS_REQUEST = 1;
    private static final String STATE_WAITING = "waiting";

    private PermissionTask mTask;
    private boolean mWaiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object retained = getLastNonConfigurationInstance();
        mTask = retained instanceof PermissionTask ? (PermissionTask) retained
                : PermissionTask.take(getIntent().getIntExtra(EXTRA_TASK, -1));
        if (mTask == null) {
            finish();
            return;
        }
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_WAITING)) {
            mWaiting = true;
            return;
        }
        boolean explain = false;
        for (String permission : mTask.permissions) {
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        if (explain && !TextUtils.isEmpty(mTask.rationale)) {
            ask(mTask.rationale, android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    request();
                }
            }, false);
        } else {
            request();
        }
    }

    private void request() {
        mWaiting = true;
        ActivityCompat.requestPermissions(this, mTask.permissions, mTask.requestCode);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mTask;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_WAITING, mWaiting);
    }

    private void ask(String message, int okText, DialogInterface.OnClickListener onOk, final boolean settings) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okText, onOk)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mTask.cancelCallbacks != null) {
                            List<String> denied = denied();
                            if (settings) {
                                mTask.cancelCallbacks.onPermissionSettingCancel(mTask.requestCode, denied);
                            } else {
                                mTask.cancelCallbacks.onPermissionCancel(mTask.requestCode, denied);
                            }
                        }
                        finish();
                    }
                })
                .show();
    }

    private List<String> denied() {
        List<String> denied = new ArrayList<>();
        for (String permission : mTask.permissions) {
            if (!EasyPermissions.hasPermissions(this, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void report() {
        List<String> denied = denied();
        if (mTask.callbacks != null) {
            if (denied.isEmpty()) {
                mTask.callbacks.onPermissionsGranted(mTask.requestCode, Arrays.asList(mTask.permissions));
            } else {
                mTask.callbacks.onPermissionsDenied(mTask.requestCode, denied);
            }
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mWaiting = false;
        boolean refusedForGood = false;
        for (int i = 0; i < permissions.length; i++) {
            refusedForGood |= grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
        }
        if (refusedForGood && mTask.handleSettingScreenResult) {
            ask(TextUtils.isEmpty(mTask.rationale) ? getString(R.string.permission_go_settings) : mTask.rationale,
                    R.string.permission_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mWaiting = true;
                            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null)), SETTINGS_REQUEST);
                        }
                    }, true);
        } else {
            report();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS_REQUEST) {
            report();
        }
    }
}
