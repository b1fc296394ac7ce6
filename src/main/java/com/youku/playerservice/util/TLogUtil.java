package com.youku.playerservice.util;

import android.content.Context;
import android.util.Log;

/**
 * The player's trace log, kept in logcat under its own tags. An upload request is logged with its
 * reason; this build has no log service to upload to.
 */
public class TLogUtil {
    private static final String TAG_PLAY = "YKPlayer.PlayFlow";
    private static final String TAG_VPM = "YKPlayer.Vpm";

    public static void playLog(String msg) {
        Log.i(TAG_PLAY, String.valueOf(msg));
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void vpmLog(String msg) {
        Log.i(TAG_VPM, String.valueOf(msg));
    }

    public static void uploadtlog(String reason) {
        Log.w(TAG_PLAY, "log upload requested: " + reason);
    }

    public static void playErrorLog(Context context, String desc, int what, int extra, String msg) {
        Log.e(TAG_PLAY, desc + " what=" + what + " extra=" + extra + " msg=" + msg);
    }
}
