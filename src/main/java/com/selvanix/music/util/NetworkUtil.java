package com.selvanix.music.util;

import com.selvanix.core.network.NetworkStateMonitor;

public class NetworkUtil {
    public static boolean isNetworkAvailable() {
        return NetworkStateMonitor.getInstance().getNetWorkType(AppContextHolder.getContext()) != NetworkStateMonitor.NetWorkType.NONE;
    }

    public static boolean isNetworkUnavailable() {
        return !isNetworkAvailable();
    }
}
