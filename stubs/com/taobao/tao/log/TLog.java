// Stand-in for the closed TLog logging SDK: hands each line to android.util.Log.
package com.taobao.tao.log;

import android.util.Log;

public class TLog {
    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void loge(String tag, String msg, String detail) {
        Log.e(tag, msg + " " + detail);
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logd(String tag, String msg, String detail) {
        Log.d(tag, msg + " " + detail);
    }
}
