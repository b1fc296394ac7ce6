package com.selvanix.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateMonitor {
    public enum NetWorkType { NONE, WIFI, MOBILE }

    private static final NetworkStateMonitor INSTANCE = new NetworkStateMonitor();

    public static NetworkStateMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * The type of the active network, NONE when nothing is connected.
     */
    public NetWorkType getNetWorkType(Context context) {
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetWorkType.NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetWorkType.WIFI : NetWorkType.MOBILE;
    }
}
