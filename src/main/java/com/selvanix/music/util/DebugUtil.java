package com.selvanix.music.util;

import android.content.pm.ApplicationInfo;

/**
 * Debug builds are those whose application info carries FLAG_DEBUGGABLE.
 */
public class DebugUtil {
    public static boolean isDebug() {
        if (AppContextHolder.getContext() == null) {
            return false;
        }
        return (AppContextHolder.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
