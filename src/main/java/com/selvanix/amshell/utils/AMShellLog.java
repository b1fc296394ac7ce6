package com.selvanix.amshell.utils;

import com.selvanix.music.util.logtrack.LogTracker;

public class AMShellLog {
    private static final String TAG = "AMShell";

    /** Logs the message, formatted with the args when there are any. */
    public static void log(String message, Object... args) {
        LogTracker.log(TAG, args.length > 0 ? String.format(message, args) : message);
    }
}
