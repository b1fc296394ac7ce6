/*
 * Routes log lines from the proxy to one of three sinks, with the tag prefix added. When the
 * debug.log.ts2 system property is true, every level goes to Logcat at error level, even when
 * enabled is false. Otherwise enabled must be true, and useTLog picks TLog or the Logger class.
 * error and errorWithThrowable use TLog regardless of useTLog.
 */
package com.calbetra.ottsdkwrapper;

import android.util.Log;

import com.calbetra.m3u8Proxy.SystemProperty;
import com.baseproject.utils.Logger;
import com.taobao.tao.log.TLog;

public class OttLog {
    public static String tagPrefix = "ott_m3u8_proxy_";
    /**
     * Fixed at class load, so changing the property later has no effect in this process.
     */
    public static final boolean FORCE_LOGCAT = "true".equals(SystemProperty.getPropertyWithDefault("debug.log.ts2", "false"));
    public static boolean enabled = true;
    private static boolean useTLog = true;

    static {
        // Read from CloudConfigWrapper once, when this class is first used; if no listener is
        // installed by then, the default true is kept for the life of the process.
        useTLog = "true".equals(CloudConfigWrapper.getStringConfig("shuttle_tlog_print", "true"));
    }

    public OttLog() {
    }

    /**
     * On the TLog path, verbose lines are logged at error level, as are debug and warn below,
     * while info uses TLog's debug level.
     */
    public static void verbose(String ns, String info) {
        if(FORCE_LOGCAT) {
            Log.e(tagPrefix + ns, info);
        } else if(enabled) {
            if(useTLog) {
                TLog.loge(tagPrefix + ns, info);
            } else {
                Logger.v(tagPrefix + ns, info);
            }
        }

    }

    public static void debug(String ns, String info) {
        if(FORCE_LOGCAT) {
            Log.e(tagPrefix + ns, info);
        } else if(enabled) {
            if(useTLog) {
                TLog.loge(tagPrefix + ns, info);
            } else {
                Logger.d(tagPrefix + ns, info);
            }
        }

    }

    /**
     * Delegates to verboseWithThrowable, so it follows the same routing.
     */
    public static void debug(String ns, String info, Throwable e) {
        verboseWithThrowable(ns, info, e);
    }

    /**
     * TLog receives only the throwable's message, not its stack trace, and reading that message
     * needs a non-null throwable; Logcat and Logger receive the throwable itself.
     */
    public static void verboseWithThrowable(String ns, String info, Throwable e) {
        if(FORCE_LOGCAT) {
            Log.e(tagPrefix + ns, info, e);
        } else if(enabled) {
            if(useTLog) {
                TLog.loge(tagPrefix + ns, info, e.getMessage());
            } else {
                Logger.d(tagPrefix + ns, info, e);
            }
        }

    }

    /**
     * Skips the useTLog check, so errors reach TLog even when other levels go to Logger.
     */
    public static void error(String ns, String info) {
        if(FORCE_LOGCAT) {
            Log.e(tagPrefix + ns, info);
        } else if(enabled) {
            TLog.loge(tagPrefix + ns, info);
        }

    }

    public static void errorWithThrowable(String ns, String info, Throwable e) {
        if(FORCE_LOGCAT) {
            Log.e(tagPrefix + ns, info, e);
        } else if(enabled) {
            TLog.loge(tagPrefix + ns, info, e.getMessage());
        }

    }

    public static void warn(String ns, String info) {
        if(FORCE_LOGCAT) {
            Log.e(tagPrefix + ns, info);
        } else if(enabled) {
            if(useTLog) {
                TLog.loge(tagPrefix + ns, info);
            } else {
                Logger.d(tagPrefix + ns, info);
            }
        }

    }

    public static void info(String ns, String info) {
        if(FORCE_LOGCAT) {
            Log.e(tagPrefix + ns, info);
        } else if(enabled) {
            if(useTLog) {
                TLog.logd(tagPrefix + ns, info);
            } else {
                Logger.d(tagPrefix + ns, info);
            }
        }

    }

    public static void infoWithThrowable(String ns, String info, Throwable e) {
        if(FORCE_LOGCAT) {
            Log.e(tagPrefix + ns, info, e);
        } else if(enabled) {
            if(useTLog) {
                TLog.logd(tagPrefix + ns, info, e.getMessage());
            } else {
                Logger.d(tagPrefix + ns, info, e);
            }
        }

    }

    /**
     * Formats the whole stack as text with Log.getStackTraceString, for example to pass a full
     * trace through the TLog path, which logs only messages.
     */
    public static String getStackTrace(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
