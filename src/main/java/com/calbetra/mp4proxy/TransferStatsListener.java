/*
 * Collects statistics for one read session and logs them as a summary line. Every event with a
 * non-null source is passed on to a bandwidth meter. onTransferInitializing captures the start
 * time, request position and cached size only on its first call, because initialized is never
 * reset, and onBytesTransferred adds bytes to the network or local totals. onTransferEnd builds
 * and logs the summary once, and only when called with a null source. getStats and getHostInfo
 * fill their maps on the first call and return the same maps afterwards.
 */
package com.calbetra.mp4proxy;

import android.net.Uri;

import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;
import com.youku.shuttleproxy.mp4cache.upstream.DefaultBandwidthMeter;
import com.youku.shuttleproxy.mp4cache.upstream.TransferListener;

import java.util.HashMap;
import java.util.Locale;

public class TransferStatsListener implements TransferListener {
    private boolean initialized = false;
    private String summary;

    /* 记录初始时间点 */
    private long startTime = -1L;
    /* 从初始到开始传输的耗时 */
    private long connectTimeMs = -1L;
    /* 第一次数据收到的时间点. */
    private long firstDataTime = -1L;
    /* 已传输数据的总长度 */
    private long totalBytes = -1L;
    private long localBytes = -1L;
    private long networkBytes = -1L;
    /* 首个数据块(前3MB)的耗时和大小 */
    private long firstBlockTimeMs = -1L;
    private long firstBlockBytes = -1L;

    private long cacheSize = -1L;
    private long memoryCacheSize = -1L;
    private long requestPosition = 0L;
    private long retryCount = 0L;
    private long readTimeoutCount = 0L;

    private String mediaKey = null;
    private String hostIp = null;

    private HashMap<String, String> hostInfoMap = new HashMap<>(10);
    private HashMap<String, String> statsMap = new HashMap<>(10);

    /**
     * Starts from an initial estimate of 0, so reported rates stay 0 until the meter has taken
     * samples.
     */
    private DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(null)
            .setInitialBitrateEstimate(0)
            .build();

    public long getEstimatedBitrate() {
        return bandwidthMeter.getBitrateEstimate();
    }

    public synchronized HashMap<String, String> getHostInfo() {
        // Filled once, so later hostIp changes are not reflected until onTransferInitializing
        // clears the map, which happens only on its first call.
        if (hostInfoMap.size() <= 0) {
            hostInfoMap.put("mp4_http_host_ip", hostIp == null ? "NULL" : hostIp);
        }
        return hostInfoMap;
    }

    public synchronized HashMap<String, String> getStats() {
        if (statsMap.size() <= 0) {
            // Counters read -1 until onTransferInitializing or setMemoryCacheSize sets them.
            statsMap.put("mp4_preload_sdcard_cache_size", Long.toString(cacheSize));
            statsMap.put("mp4_preload_memory_cache_size", Long.toString(memoryCacheSize));
            statsMap.put("mp4_read_http_data_size", Long.toString(networkBytes));
            statsMap.put("mp4_read_pre_read_data_size", Long.toString(localBytes));
            statsMap.put("mp4_http_download_speed_bps", Long.toString(getEstimatedBitrate()));
        }
        return statsMap;
    }

    public void setMemoryCacheSize(long size) {
        memoryCacheSize = size;
    }

    public void addRetry(int count) {
        retryCount += count;
    }

    public void addReadTimeout(int count) {
        readTimeoutCount += count;
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (bandwidthMeter != null && source != null) bandwidthMeter.onTransferInitializing(source, dataSpec, isNetwork);
        if (initialized) return;
        startTime = System.currentTimeMillis();
        localBytes = 0L;
        networkBytes = 0L;
        totalBytes = 0L;
        initialized = true;
        summary = null;
        mediaKey = C.getMediaKey(dataSpec.uri.toString());
        // Returns 0 when the cache manager has not been initialized.
        cacheSize = Mp4CacheManager.getInstance().getCachedLength(mediaKey);
        requestPosition = dataSpec.absoluteStreamPosition;
        hostInfoMap.clear();
        statsMap.clear();
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (bandwidthMeter != null && source != null) bandwidthMeter.onTransferStart(source, dataSpec, isNetwork);
        // Only the first start is timed, measured from startTime.
        if (connectTimeMs == -1) {
            connectTimeMs = System.currentTimeMillis() - startTime;
        }
        Uri uri = source == null ? null : source.getUri();
        try {
            // The first network host is kept, and it is replaced later only while C.isIP returns
            // true for the stored value.
            if (uri != null && isNetwork) {
                if (hostIp == null) {
                    hostIp = uri.getHost();
                } else if (C.isIP(hostIp)) {
                    hostIp = uri.getHost();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (bandwidthMeter != null && source != null) bandwidthMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
        if (firstDataTime == -1) {
            firstDataTime = System.currentTimeMillis();
        }
        totalBytes += bytesTransferred;
        if (isNetwork) {
            networkBytes += bytesTransferred;
        } else {
            localBytes += bytesTransferred;
        }
        // Time and size are refreshed on each chunk that keeps the total within 3 MB, so they
        // describe the last such chunk: chunks of 2 MB and then 2 MB leave 2 MB and the time
        // measured at the first chunk.
        if (totalBytes <= (3 * 1024 * 1024)) {
            firstBlockTimeMs = System.currentTimeMillis() - firstDataTime;
            firstBlockBytes = totalBytes;
        }
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (bandwidthMeter != null && source != null) bandwidthMeter.onTransferEnd(source, dataSpec, isNetwork);
        // Calls with a non-null source only feed the meter; the summary is built once, on the
        // first end with a null source.
        if (source != null || summary != null) return;
        // KB values are integer divisions by 1024, and avgRate turns bits per second into KB/s, so
        // 8,388,608 bps gives 1024. A total above 1024 bytes prints in whole KB, so 1,500 bytes
        // shows as 1KB.
        summary = String.format(Locale.getDefault(),
                "key:[%s] hostIP:[%s] retryConnectCount:[%d] readTimeoutCount:[%d] cache:[%d KB] memory:[%d KB] connection:[%d ms] readStart:[%d] firstBlock:[%d KB]"
                        + " cost:[%d ms] readCache:[%d KB] readHttp:[%d KB] readTotal:[%s] avgRate:[%d KB/s]\n",
                (mediaKey == null ? "" : mediaKey),
                hostIp, retryCount, readTimeoutCount,
                cacheSize / 1024, memoryCacheSize / 1024, connectTimeMs, requestPosition, firstBlockBytes / 1024, firstBlockTimeMs,
                localBytes / 1024, networkBytes / 1024,
                (totalBytes > 1024 ? ((totalBytes / 1024) + "KB") : (totalBytes + "B")),
                (getEstimatedBitrate() / 1024 / 8));
        OttLog.error("KKAGE", summary);
    }
}
