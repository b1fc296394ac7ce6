package com.selvanix.music.util;

public class StreamConfig {
    public static boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable();
    }

    public static boolean isNetworkUnavailable() {
        return NetworkUtil.isNetworkUnavailable();
    }
}
