package com.sl.whale.audioengine;

import android.content.Context;
import android.util.Log;

/**
 * Log front for the audio engine: every line goes to logcat under the caller's tag.
 */
public class AudioLogger {

    private static String packageName = "";

    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, packageName + " " + msg);
    }
}
