package com.selvanix.music.uibase.framework.param;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Launch parameters of a screen, read by key with a default.
 */
public interface Params {
    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    float getFloat(String key, float defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    Serializable getSerializable(String key);

    Bundle getBundle();
}
