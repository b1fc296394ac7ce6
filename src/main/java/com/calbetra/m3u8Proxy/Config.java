package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.CloudConfigWrapper;

/**
 * The proxy's stream and read settings (times in milliseconds), its remote-config lookups, and
 * whether a stream is playing.
 */
public class Config {
    public static boolean limitHandlers = true;
    public static boolean clearPreloadFirst = false;

    // Reading segment bytes out of memory or from a peer.
    public static int p2pTimeout = 1000;
    public static long availableTimeout = 10000;
    public static long readWaitTimeout = 1000;
    public static long slowReadWaitTimeout = 200;
    public static int maxReadLength = 64 * 1024;

    // The first segment's download.
    public static int retryLimit = 3;
    public static float maxWaitRatio = 2.0F;
    public static long minWaitMillis = 3000;
    public static int maxReadTimeouts = 3;
    public static float speedFactor = 1.0F;
    public static float slowThreshold = 1.0F;

    private static volatile boolean playing = false;

    public static String getValue(String key, String defaultValue) {
        return CloudConfigWrapper.getStringConfig(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return getValue(key, defaultValue);
    }

    public static void onPlayStart() {
        playing = true;
    }

    public static void onPlayingCleared() {
        playing = false;
    }

    public static boolean isPlaying() {
        return playing;
    }

    /**
     * Stops the preloads that are downloading.
     */
    public static void stopServices() {
        ProxyPreload.cancelDownloading.set(true);
    }

    public static void clearState() {
        playing = false;
    }
}
