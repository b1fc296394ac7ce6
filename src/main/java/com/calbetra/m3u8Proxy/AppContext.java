/*
 * Holds the proxy's process-wide settings as public static fields with no locking, so any class
 * may read or overwrite them at any time. PlayerProxyImpl.init replaces sourceTag and p2pEnabled,
 * and its server start reads appId, proxyPort and memCacheSize.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;

public class AppContext {
    /**
     * 50 * 1024 = 51200 bytes.
     */
    public static int readBufferSize = 50 * 1024;
    public static Context context;
    public static int proxyPort = 8191;
    public static int connectTimeout = 6000;
    public static int readTimeout = 10000;
    public static int writeTimeout = 6000;
    public static int callTimeout = 10000;
    public static boolean enableSpeedCheck = false;
    public static boolean enableCdnCheck = false;
    public static boolean enableLocalCache = false;
    public static boolean p2pEnabled = true;
    public static boolean enableSlowSend = false;
    public static String appId = "APP_ID_PLACEHOLDER";
    public static String sourceTag = "";

    public static boolean enableRetry = false;
    public static int checkIntervalMs = 1000;
    public static int maxRetryCount = 3;
    public static int maxConcurrentDownloads = 10;
    public static int cacheSizeBytes = 50 * 1024 * 1024; // 50MB
    public static int maxConnections = 20;
    public static boolean enableStrictMode = false;
    public static int retryIntervalSec = 2;
    public static boolean enableMemoryCache = true;
    public static long segmentTimeoutMs = 18000;
    public static long sessionRefreshSec = 60;
    public static long minSpeedKbps = 50;
    public static long cacheTtlSec = 7200;

    /**
     * 20 * 1024 * 1024 = 20971520 bytes. FileCleaner reads it once, when its single instance is
     * built, so a later change does not resize that tracker.
     */
    public static int diskCacheSize = 20 * 1024 * 1024;

    /**
     * Passed by PlayerProxyImpl.startProxyServer to TsMemoryManager.trimMemory together with the
     * pool's block size.
     */
    public static int memCacheSize = 20 * 1024 * 1024;

    /**
     * Set by LocalProxyServer.start; appDir, when set, holds the preloads instead of the proxy's
     * root.
     */
    public static String appKey = "";
    public static String appDir = null;
    public static String cacheDirName = "m3u8proxy";
    /**
     * Set once a preload has been asked for.
     */
    public static boolean preloading = false;
    public static int defaultClipCacheSize = 100 * 1024 * 1024;
    public static long preloadDiskSize = 50 * 1024 * 1024;
    /**
     * How long a preloaded playlist of another video stays usable.
     */
    public static long preloadExpireSeconds = 3 * 60 * 60;
}
