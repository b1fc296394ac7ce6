package com.selvanix.music.util;

import android.content.Context;

/**
 * Holds the application context, set once by the Application at start-up.
 */
public class AppContextHolder {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
