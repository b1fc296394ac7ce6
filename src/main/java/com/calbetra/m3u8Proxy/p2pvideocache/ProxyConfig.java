package com.calbetra.m3u8Proxy.p2pvideocache;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The P2P seed cache's settings: sizes in bytes (maxDiskSize is the GiB unit that disk sizes in
 * GiB are multiplied by), disk-size steps in GiB, times in milliseconds, and the marker texts
 * written to the cache tables.
 */
public class ProxyConfig {
    public static long maxDiskSize = 1024L * 1024 * 1024;
    public static float maxCacheSize = 2 * maxDiskSize;
    public static float maxBufferSize = maxDiskSize / 2;
    /**
     * Segment files on disk start with a header: their MD5 in hex, then proxyKey.
     */
    public static String proxyKey = "pp2p";
    public static int blockSize = 32 + proxyKey.length();
    public static int tsHeaderSize = blockSize;
    public static int bufferSize = 8 * 1024;

    /**
     * The hot-video download's pauses: before each segment request (connectTimeout), between
     * copies from the engine (readTimeout), and while playback holds the network
     * (requestTimeout).
     */
    public static int connectTimeout = 6000;
    public static int readTimeout = 10000;
    public static int requestTimeout = 60000;
    public static int retryCount = 3;
    public static int maxRetry = 8;
    public static int maxConnections = 3;
    public static int queueSize = 5;

    /**
     * Today as yyyyMMdd: the date the cache rows are written under.
     */
    public static String defaultValue = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * Percentages of the disk the cache may use, one per disk-size step below.
     */
    public static String bitrateList = "5,8,10,12,15,20";
    public static float lowSpeedFactor = 8, normalSpeedFactor = 16, fastSpeedFactor = 32, speedLevel1 = 64,
            speedLevel2 = 128, speedLevel3 = 256;
    /**
     * Hours of the day, comma-separated, in which the hot-video download does not start.
     */
    public static String supportedCodes = "";

    public static final String TYPE_DEFAULT = "0", TYPE_PLAYING = "1", TYPE_PUSH = "2";
    public static final String prepushHot = "0", prepushPush = "1", prepushFlag = "1";
    public static final String uploadCdnCopy = "0", uploadCdnPush = "1", uploadFromFlag = "1";
}
