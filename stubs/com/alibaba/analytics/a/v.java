package com.alibaba.analytics.a;

/**
 * Stand-in for the analytics SDK's system-property reader (obfuscated name): a() reads a property
 * of android.os.SystemProperties, null when it is unset.
 */
public class v {
    public static String a(String key) {
        try {
            String value = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value == null || value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }
}
