package com.sl.whale.amshell;

import com.selvanix.amshell.utils.AMShellLog;

/**
 * The app's log of the commands it ran.
 */
public class AMShellLogger {
    public static void log(String message) {
        AMShellLog.log(message);
    }
}
