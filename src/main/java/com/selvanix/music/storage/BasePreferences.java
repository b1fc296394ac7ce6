package com.selvanix.music.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvanix.music.util.AppContextHolder;

/**
 * A named SharedPreferences file, opened on first use.
 */
public abstract class BasePreferences {
    private SharedPreferences mSharedPreferences;

    public abstract String getPreferenceName();

    public SharedPreferences getSharedPreferences() {
        if (mSharedPreferences == null) {
            mSharedPreferences = AppContextHolder.getContext().getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE);
        }
        return mSharedPreferences;
    }
}
