// Stand-in for the closed TV SDK's debug switch: keeps the flag.
package com.yunos.tv.common.utils;

public class DebugConfig {
    private static volatile boolean debug;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static boolean isDebug() {
        return debug;
    }
}
