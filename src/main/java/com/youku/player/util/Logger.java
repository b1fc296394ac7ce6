package com.youku.player.util;

import android.util.Log;

/**
 * The player SDK's log. DEBUG gates the verbose lines that callers build only for debugging.
 */
public class Logger {
    public static boolean DEBUG = false;

    private static final String TAG = "YKPlayer";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
