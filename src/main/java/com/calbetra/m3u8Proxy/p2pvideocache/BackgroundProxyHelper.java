package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;

import com.calbetra.ottsdkwrapper.OttLog;

/**
 * The main process's side of BackgroundProxyService: binds it, hands it this process's binder (so
 * the service leaves the P2P cache to the main process while it lives), the location, and a
 * request to reload the configuration.
 */
public class BackgroundProxyHelper {
    private static final String TAG = "BackgroundProxyHelper";
    private static final String DESCRIPTOR = "com.shuttle.bgservice";
    private static final Binder mainProcess = new Binder();
    private static volatile IBinder service;

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder;
            transact(1, null);
            String location = LocationInfoManager.getLocationInfo();
            if (!TextUtils.isEmpty(location)) {
                transact(2, location);
            }
            transact(3, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static void checkBackgroundAvailable(Context context) {
        if (context == null || service != null) {
            return;
        }
        try {
            context.bindService(new Intent(context, BackgroundProxyService.class), connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            OttLog.errorWithThrowable(TAG, "error bind background service", t);
        }
    }

    /**
     * Code 1 hands over this process's binder, 2 the location, 3 asks for a config reload.
     */
    private static void transact(int code, String location) {
        IBinder b = service;
        if (b == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (code == 1) {
                data.writeStrongBinder(mainProcess);
            } else if (code == 2) {
                data.writeString(location);
            }
            b.transact(code, data, reply, 0);
            reply.readException();
        } catch (Throwable t) {
            OttLog.errorWithThrowable(TAG, "error transact " + code, t);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
