// Stand-in for the closed ACCS push SDK (com.taobao.accs): the base of the app's data service.
// The SDK would call these with what the channel brings; here no channel runs.
package com.taobao.accs.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class TaoBaseService extends Service {

    public static class ExtraInfo {
    }

    public abstract void onBind(String serviceId, int errorCode, ExtraInfo info);

    public abstract void onSendData(String serviceId, String dataId, int errorCode, ExtraInfo info);

    public abstract void onResponse(String serviceId, String dataId, int errorCode, byte[] response, ExtraInfo info);

    public abstract void onUnbind(String serviceId, int errorCode, ExtraInfo info);

    public abstract void onData(String serviceId, String userId, String dataId, byte[] data, ExtraInfo info);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
