/*
 * Reads typed configuration values through a single static listener that the host installs, and
 * returns the caller's default whenever no listener is set. String values come straight from
 * getOrangeConfig; int, long and boolean values are read as strings and then parsed. The remaining
 * checks return fixed results without consulting the listener.
 */
package com.calbetra.ottsdkwrapper;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;

import java.util.Map;

public class CloudConfigWrapper {
    /**
     * Host-side source of configuration; getParamConfig is not called from this class.
     */
    public interface CloudConfigWrapperIF {
        Map<String, String> getParamConfig(String key, String value, Map<String, String> map);

        String getOrangeConfig(String key, String value);
    }

    private static CloudConfigWrapperIF listener = null;

    /**
     * Replaces any earlier listener; passing null returns every getter to its default.
     */
    public static void setListener(CloudConfigWrapperIF l) {
        if(listener != null) {
            listener = null;
        }
        listener = l;
    }

    public static String getStringConfig(String key, String defaultValue) {
        String value = defaultValue;
        if (listener != null) {
            value = listener.getOrangeConfig(key, defaultValue);
        }
        return value;
    }

    /**
     * The default is passed as a string to the listener, and again to CommonUtils.parseInt as its
     * fallback; getLongConfig does the same with parseLong.
     */
    public static int getIntConfig(String key, int defaultValue) {
        int value = defaultValue;
        if (listener != null) {
            String s = listener.getOrangeConfig(key, String.valueOf(defaultValue));
            value = CommonUtils.parseInt(s, defaultValue);
        }
        return value;
    }

    public static long getLongConfig(String key, long defaultValue) {
        long value = defaultValue;
        if (listener != null) {
            String s = listener.getOrangeConfig(key, String.valueOf(defaultValue));
            value = CommonUtils.parseLong(s, defaultValue);
        }
        return value;
    }

    /**
     * Only the exact text true counts as on: once a listener is set, null, TRUE or any other text
     * yields false, even when the default is true.
     */
    public static boolean getBooleanConfig(String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (listener != null) {
            String s = listener.getOrangeConfig(key, String.valueOf(defaultValue));
            value = "true".equals(s);
        }
        return value;
    }

    /**
     * An int switch: any value but 0 is on.
     */
    public static boolean getBoolean(String key, int defaultValue) {
        return getIntConfig(key, defaultValue) != 0;
    }

    /**
     * This check and the next three return true for every type and value.
     */
    public static boolean isAllowed(int type, int value) {
        return true;
    }

    public static boolean isSupported(int type, int value) {
        return true;
    }

    public static boolean isAvailable(int type, int value) {
        return true;
    }

    public static boolean isPermitted(int type, int value) {
        return true;
    }

    /**
     * Ignores the key and tests only the passed value, so 0 and negative values give false.
     */
    public static boolean isPositive(String key, int value) {
        return value > 0;
    }

    /**
     * Returns the default unchanged without asking the listener.
     */
    public static boolean getBooleanFallback(String key, boolean defaultValue) {
        return defaultValue;
    }

    /**
     * Takes no action on the map; restoreParams below is the same.
     */
    public static void applyParams(Map<String, String> params) {

    }

    public static void restoreParams(Map<String, String> params) {

    }
}
