/*
 * Reads Android system properties through android.os.SystemProperties, whose two get methods are
 * looked up by reflection once, on the first call, under double-checked locking. getProperty
 * yields null and getPropertyWithDefault yields the given default when the lookup or the call
 * fails, and the two get overloads forward to them.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.OttLog;

import java.lang.reflect.Method;

public class SystemProperty {
    /**
     * Volatile so that a thread reading true also sees the Method fields assigned before the flag
     * was set.
     */
    private static volatile boolean initialized = false;
    private static Method getOneArgMethod;
    private static Method getTwoArgMethod;

    /**
     * Sets the flag after the lookups, so a failed lookup is never retried and both Method fields
     * stay null.
     */
    private static void initReflection() {
        if (!initialized) {
            synchronized (SystemProperty.class) {
                if (!initialized) {
                    try {
                        Class<?> cls = Class.forName("android.os.SystemProperties");
                        getOneArgMethod = cls.getMethod("get", String.class);
                        getTwoArgMethod = cls.getMethod("get", String.class, String.class);
                    } catch (Throwable th) {
                        OttLog.errorWithThrowable("SysProp", "Error initialized", th);
                    }
                    initialized = true;
                }
            }
        }
    }

    public static String getProperty(String key) {
        initReflection();
        String ret = null;
        try {
            // After a failed lookup the Method is null, so invoke throws and the empty catch
            // leaves ret as null.
            ret = (String) getOneArgMethod.invoke(null, key);
        } catch (Throwable th) {
        }
        return ret;
    }

    public static String getPropertyWithDefault(String key, String def) {
        initReflection();
        try {
            return (String) getTwoArgMethod.invoke(null, key, def);
        } catch (Throwable th) {
            return def;
        }
    }

    public static String get(String key) {
        return getProperty(key);
    }

    public static String get(String key, String def) {
        return getPropertyWithDefault(key, def);
    }
}
