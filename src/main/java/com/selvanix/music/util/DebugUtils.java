package com.selvanix.music.util;

public class DebugUtils {
    public static boolean isDebug() {
        return DebugUtil.isDebug();
    }
}
