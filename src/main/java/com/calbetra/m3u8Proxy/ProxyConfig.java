package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.ottsdkwrapper.CloudConfigWrapper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The segment cache's settings, read at the moment of use. Times are in milliseconds, sizes in
 * bytes. Names that stand for the same setting take their value from one another.
 */
public class ProxyConfig {
    // Playlist fetch and serve.
    public static long m3u8WaitTimeout = 10000;
    public static long waitTimeout = 10000;
    public static boolean cacheM3u8InMemory = true;
    public static boolean countAllSegments = false;
    public static boolean seekInM3u8Enabled = true;
    public static boolean preDownloadFirstTs = true;
    public static int masterVariantOffset = 0;
    public static boolean rangeEnabled = true;
    public static boolean fuzzyMatch = false;
    public static boolean localServerEnabled = true;

    // Extended buffer on disk.
    public static int maxSavedTsCount = 20;
    public static long maxDailyUsedDisk = 1024L * 1024 * 1024;
    public static long maxUsedDisk = 200L * 1024 * 1024;
    public static long dayOffsetMillis = 8 * 3600 * 1000L;
    public static boolean exbSaveEnabled = false;
    public static int exbMinSlowCount = 3;
    public static float exbBufferFactor = 1.0F;

    // Buffer targets.
    public static float defaultSpeedRatio = 1.0F;
    public static long defaultBufferTarget = 30000;
    public static int defaultBufferMax = 60000;
    public static int bufferMaxBase = 6000;
    public static int bufferTimeUnit = 1, bufferUnitMs = bufferTimeUnit;
    public static int liveBufferCount = 20000;
    public static long maxVodBufferTime = 120000;
    public static int initialTsTolerance = 2;
    public static int seekPrefetchCount = 3;
    public static int keepCountBeforePlaying = 2;
    public static int potentialSeekDistance = 3;
    public static long lowBufferThreshold = 10000;
    public static boolean notifyOnSkipError = true;
    public static boolean releaseDataOnClose = false;
    public static boolean allowNextWhileSending = true;
    public static boolean releaseOnSeek = true;
    public static boolean closeStreamsOnSeek = true;
    public static boolean closeReadyStreamsOnSeek = false;
    public static int extraLiveMemory = 0;
    public static long maxLoadingTime = 60000;

    // Send and download speed limits.
    public static boolean limitEnabled = false;
    public static int limitSpeedMode = 0;
    public static float speedMultiplier = 1.0F;
    public static float baseSpeed = 1.0F, slowSpeedRatio = baseSpeed;
    public static int slowSpeedRetries = 3, slowSpeedCountThreshold = slowSpeedRetries;
    public static float speedScale = 1.0F, playbackRate = speedScale;
    public static float speedWindow = 10000.0F, slowSpeedBufferDuration = speedWindow;
    public static int timeoutRetries = 3, maxTimeoutCount = timeoutRetries;
    public static boolean playerSuspend = false, suspendOnErrorTs = playerSuspend, suspendOnErrorRequest = playerSuspend;
    public static float slowThreshold = 1.0F;
    public static long slowCheckInterval = 5000;
    public static float timeScale = 1.0F;
    public static float bufferWaitFactor = 2.0F;
    public static float lowestSpeedWaitRatio = 0.5F;
    public static long lowestSpeedWaitMin = 2000;

    // Retries and timeouts.
    public static int maxRetryCount = 3;
    public static int fallbackRetryCount = 2;
    public static int maxPcdnRetry = 3, maxTryCount = maxPcdnRetry;
    public static boolean keepPcdnRetry = false;
    public static int timeoutBase = 3;
    public static int maxTsTimeout = 10000;
    public static int longTsTimeout = 15000;
    public static int privateTimeout = 10000;
    public static int maxReadTimeoutCount = 3;
    public static long noTsRequestTimeout = 120000;

    // Asynchronous and supplementary downloads.
    public static boolean asyncDownloadVod = false;
    public static boolean asyncDownloadLive = false;
    public static boolean highStreamEnabled = false;
    public static boolean highStreamSupported = false;
    public static boolean supplyEnabled = false;
    public static boolean supplyCheckEnabled = false;
    public static int maxSupplyCount = 1;
    public static long supplyInterval = 3000;
    public static long supplyBufferThreshold = 15000;
    public static boolean sniffEnabled = false;
    public static int sniffMinCount = 3;
    public static boolean formatCheckEnabled = true;
    public static boolean liveRangeEnabled = true;
    public static boolean vodRangeEnabled = true;
    public static boolean rangeOnBreakWait = true;

    // P2P and PCDN.
    public static int pp2pMaxRetry = 3;
    public static int pp2pRetrySpread = 0;
    public static boolean adjustPp2pRetry = false;
    public static int pp2pRetryReduceFlushed = 1, pp2pRetryReduceLong = 1, pp2pRetryReduceShort = 1,
            pp2pRetryReduceBuffered = 1, pp2pRetryReducePrevious = 1;
    public static boolean greedyPp2p = false;
    public static long liveP2pCacheThreshold = 10000;
    public static int liveP2pBufferLimit = 10000;
    public static int vodP2pBufferLimit = 20000;
    public static int p2pBufferThreshold = 20000;
    public static boolean p2pNeedSpeed = false;
    public static long p2pWaitMargin = 50;
    public static int pp2pRestartDelay = 0;
    public static boolean cartonCheckEnabled = false;
    public static int cartonThreshold = 3;
    public static float superPeerRatio = 0.0F;
    public static int uploadTsFactor = 1;
    public static int liveUploadReserve = 0;
    public static boolean disableUploadOnLowMemory = true;
    public static long uploadActiveWindow = 60000;
    public static long positionRefreshInterval = 1000;
    public static long highSpeedThreshold = 20L * 1000 * 1000;

    private static final Set<String> youkuHosts = new CopyOnWriteArraySet<>();

    /**
     * The configured pattern that host matches (a host or a "*.domain" suffix), or "" for none.
     */
    private static String match(String host, String list) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(list)) {
            return "";
        }
        for (String p : list.split(",")) {
            p = p.trim();
            if (p.length() > 0 && (p.equals(host) || (p.startsWith("*.") && host.endsWith(p.substring(1))))) {
                return p;
            }
        }
        return "";
    }

    public static String matchYoukuHost(String host) {
        if (host != null && youkuHosts.contains(host)) {
            return host;
        }
        return match(host, CloudConfigWrapper.getStringConfig("sysplayer.proxy.source.hosts", ""));
    }

    public static boolean isLiveYoukuHost(String host) {
        return !TextUtils.isEmpty(match(host, CloudConfigWrapper.getStringConfig("sysplayer.proxy.live.hosts", "")));
    }

    public static void registerYoukuHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            youkuHosts.add(host);
        }
    }

    public static String matchBreakWaitHost(String host) {
        return match(host, CloudConfigWrapper.getStringConfig("sysplayer.proxy.breakwait.hosts", ""));
    }

    /**
     * The configured source host a name matches, or null.
     */
    public static String lookupHost(String host) {
        String matched = matchYoukuHost(host);
        return TextUtils.isEmpty(matched) ? null : matched;
    }

    public static void setSpeedMultiplier(boolean on, float scale) {
        limitEnabled = on;
        if (scale > 0) {
            speedMultiplier = scale;
        }
    }

    public static float getLimitSpeed() {
        return limitEnabled ? speedMultiplier : 0;
    }

    public static boolean isSpeedLimitEnabled() {
        return limitEnabled;
    }

    public static boolean isExtendedBufferEnabled() {
        return exbSaveEnabled;
    }

    public static boolean isSpeedCheckEnabled() {
        return CloudConfigWrapper.getBooleanConfig("sysplayer.proxy.speed.check", false);
    }

    public static boolean isSlowSpeedBufferEnabled() {
        return isSpeedCheckEnabled();
    }
}
