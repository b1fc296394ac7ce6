package com.selvanix.music.uibase.framework.param;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Params over a Bundle. Values that came from a URL are strings: the number and boolean getters
 * parse them, and the string getter gives any value as text.
 */
public class BundleParams implements Params {
    private final Bundle mBundle;

    private BundleParams(Bundle bundle) {
        mBundle = bundle != null ? bundle : new Bundle();
    }

    public static BundleParams fromBundle(Bundle bundle) {
        return new BundleParams(bundle);
    }

    @Override
    public Bundle getBundle() {
        return mBundle;
    }

    @SuppressWarnings("deprecation")
    private Object get(String key) {
        return mBundle.get(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        Object value = get(key);
        return value != null ? String.valueOf(value) : defaultValue;
    }

    private Number getNumber(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Number number = getNumber(key);
        return number != null ? number.intValue() : defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
                // falls through to the decimal reading
            }
        }
        Number number = getNumber(key);
        return number != null ? number.longValue() : defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        Number number = getNumber(key);
        return number != null ? number.floatValue() : defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                return false;
            }
        }
        return defaultValue;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Serializable getSerializable(String key) {
        return mBundle.getSerializable(key);
    }
}
