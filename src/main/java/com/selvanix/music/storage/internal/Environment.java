package com.selvanix.music.storage.internal;

import android.content.Context;

import com.selvanix.music.util.AppContextHolder;

public class Environment {
    private static final Environment INSTANCE = new Environment();

    public static Environment getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return AppContextHolder.getContext();
    }
}
