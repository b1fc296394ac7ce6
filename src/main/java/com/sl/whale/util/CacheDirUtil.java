package com.sl.whale.util;

import android.content.Context;

import java.io.File;

public class CacheDirUtil {
    /**
     * The external cache dir when storage is mounted, else the internal one.
     */
    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
