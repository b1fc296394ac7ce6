package com.calbetra.ottsdkwrapper;

/**
 * OttLog under the short names some callers use.
 */
public class LogWrapper {
    public static void i(String tag, String msg) {
        OttLog.info(tag, msg);
    }

    public static void i(String tag, String msg, Throwable e) {
        OttLog.infoWithThrowable(tag, msg, e);
    }

    public static void d(String tag, String msg) {
        OttLog.debug(tag, msg);
    }

    public static void w(String tag, String msg) {
        OttLog.warn(tag, msg);
    }

    public static void debug(String tag, String msg) {
        OttLog.debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        OttLog.error(tag, msg);
    }
}
