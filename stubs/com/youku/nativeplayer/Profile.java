package com.youku.nativeplayer;

import android.content.Context;

/**
 * Stand-in for the native player's profile: it keeps the app context that initProfile hands it.
 * The native library it would load can't be had; the system player is not forced.
 */
public class Profile {
    public static boolean USE_SYSTEM_PLAYER = false;
    public static Context mContext;

    public static void initProfile(String name, String userAgent, Context context) {
        mContext = context.getApplicationContext();
    }
}
