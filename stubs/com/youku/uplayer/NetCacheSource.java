package com.youku.uplayer;

import java.io.File;

/**
 * Stand-in for the native player's network cache: its folder lies in the process's temporary
 * directory (the app's cache directory on Android). The native cache that fills it in advance
 * can't be had, so nothing is cached ahead of playback.
 */
public class NetCacheSource {
    private static final NetCacheSource INSTANCE = new NetCacheSource();

    public static NetCacheSource getInstance() {
        return INSTANCE;
    }

    public static String getInitPath() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "netcache");
        dir.mkdirs();
        return dir.getPath();
    }

    public void cacheUrlForFeeds(String url) {
    }
}
