/*
 * Logs each begin and end marker at error level and, on API 18 or later, opens or closes a system
 * trace section, but only while the static switch is on.
 */
package com.youku.playerservice.util;

import android.os.Build;
import android.os.Trace;

import com.youku.player.util.Logger;

public class SysTraceUtil {
    // 用于打开关闭性能日志，用于追踪跟踪发现问题，需要追踪才开启，不能一直常开
    public static boolean traceSwitch = false;

    public static void betinSection(String value) {
        if (traceSwitch) {
            Logger.e("SysTimeTrace", "start---" + value);
            if (Build.VERSION.SDK_INT >= 18) {
                // Every section opened here carries the fixed label "section", so the passed text
                // appears only in the log; each call needs a matching EndSection on the same
                // thread.
                Trace.beginSection("section");
            }
        }
    }

    public static void EndSection(String value) {
        if (traceSwitch) {
            Logger.e("SysTimeTrace", "end---" + value);
            if (Build.VERSION.SDK_INT >= 18) {
                Trace.endSection();
            }
        }
    }

}
