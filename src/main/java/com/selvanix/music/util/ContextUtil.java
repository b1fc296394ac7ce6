package com.selvanix.music.util;

import android.content.Context;

public class ContextUtil {
    public static Context getContext() {
        return AppContextHolder.getContext();
    }
}
