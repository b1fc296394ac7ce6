// Stand-in for the closed Agoo push SDK (com.taobao.agoo), whose servers can't be had: the device
// registers with a token made here and an alias can be bound; the service named for messages is
// the one a push is delivered to (started with the message's "id" and "body" extras).
package com.taobao.agoo;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class TaobaoRegister {
    private static final String TAG = "TaobaoRegister";
    private static String sMsgReceiveService;
    private static String sDeviceToken;

    public static void setEnv(Context context, int env) {
        Log.i(TAG, "env " + env);
    }

    public static void setAgooMsgReceiveService(String serviceClassName) {
        sMsgReceiveService = serviceClassName;
    }

    public static void register(Context context, String tag, String appKey, String appSecret, String ttid, IRegister callback) {
        if (sMsgReceiveService == null) {
            callback.onFailure("-1", "no message service");
            return;
        }
        if (sDeviceToken == null) {
            sDeviceToken = UUID.randomUUID().toString();
        }
        Log.i(TAG, "register " + appKey + " " + ttid + " -> " + sMsgReceiveService);
        callback.onSuccess(sDeviceToken);
    }

    public static void setAlias(Context context, String alias, ICallback callback) {
        if (sDeviceToken == null) {
            callback.onFailure("-1", "not registered");
            return;
        }
        Log.i(TAG, "setAlias " + alias);
        callback.onSuccess();
    }

    public static void removeAlias(Context context, ICallback callback) {
        Log.i(TAG, "removeAlias");
        callback.onSuccess();
    }
}
