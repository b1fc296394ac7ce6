/*
 * Keeps a static registry of one TsMemoryCache per m3u8 key and routes player and proxy calls to
 * it. On first use of a key, acquireStreamInternal stops and discards every cache for other keys
 * before creating one, so at most one is ever registered; it then hands out the segment stream. A
 * callback set before its cache exists waits in pendingCallbacks and is attached when the cache is
 * created. Methods that touch the maps are synchronized on the class; memory pool calls go
 * straight to TsMemoryPool.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;
import android.util.SparseArray;

import com.calbetra.ottsdkwrapper.OttLog;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TsMemoryManager {
    private static SparseArray<TsMemoryCache> downloadTasks = new SparseArray<>();
    private static SparseArray<PlayerProxyPlugin.PlayerInfoCallback> pendingCallbacks = new SparseArray<>();

    /**
     * Same as acquireStreamInternal with forceRealtime false; this method is not synchronized, but
     * the method it calls is.
     */
    public static TsInputStream acquireStream(int m3u8key, int index, boolean preview) {
        return acquireStreamInternal(m3u8key, index, preview, false);
    }

    /**
     * Returns null when no cache exists and M3u8Data has nothing for the key. Example: a stream
     * for key 7 requested while key 3 still downloads logs an error, stops key 3, and creates a
     * cache for key 7 starting at index.
     */
    public synchronized static TsInputStream acquireStreamInternal(int m3u8key, int index, boolean preview, boolean forceRealtime) {
        TsMemoryCache downloadTask = downloadTasks.get(m3u8key);
        if (downloadTask == null) {
            if (M3u8Data.getByKey(m3u8key) == null) {
                return null;
            }

            int nr = downloadTasks.size();
            if (nr > 0) {
                for (int i = 0; i < nr; i++) {
                    int ek = downloadTasks.keyAt(i);
                    OttLog.error(TsMemoryManager.class.getSimpleName(), "ERROR!! FORGET to stop downloading thread"
                            + "[" + i + "/" + nr + "], info=" + M3u8Data.getInfo(ek));
                    // With the local server enabled, each stopped key is also touched through
                    // LocalServerHelp.touchRecentKey.
                    downloadTasks.valueAt(i).stop();
                    if (ProxyConfig.localServerEnabled) {
                        LocalServerHelp.touchRecentKey(ek);
                    }
                }
                downloadTasks.clear();
            }

            downloadTask = new TsMemoryCache(m3u8key, index);
            downloadTasks.put(m3u8key, downloadTask);

            PlayerProxyPlugin.PlayerInfoCallback callback = pendingCallbacks.get(m3u8key, null);
            if (callback != null) {
                OttLog.debug(TsMemoryManager.class.getSimpleName(), "reset PlayerInfoCallback after download thread is started");
                downloadTask.setPlayerInfoCallback(callback);
                pendingCallbacks.remove(m3u8key);

            }
        }
        return downloadTask.getMemoryStream(index, preview, forceRealtime);
    }

    public synchronized static boolean hasDownloadTask(int m3u8key) {
        return downloadTasks.get(m3u8key) != null;
    }

    public synchronized static void setPausedFlag(int m3u8key, boolean startLoading) {
        TsMemoryCache downloadTask = downloadTasks.get(m3u8key);
        if (downloadTask != null) {
            downloadTask.notifyLoadingStarted(startLoading);
        }
    }

    public synchronized static void setCacheFlag(int m3u8key, boolean finishedLoading) {
        TsMemoryCache downloadTaskk = downloadTasks.get(m3u8key);
        if (downloadTaskk != null) {
            downloadTaskk.notifyLoadingFinished(finishedLoading);
        }
    }

    /**
     * The pending callback is dropped first, so one set for a key that never started is not
     * attached to a later cache for the same key. The cache leaves the map before stop is called.
     */
    public synchronized static void stopDownload(int m3u8key) {
        pendingCallbacks.remove(m3u8key);
        TsMemoryCache down = downloadTasks.get(m3u8key);
        if (down == null) {
            OttLog.error(TsMemoryManager.class.getSimpleName(), "invalid m3u8key for stop, key=" + m3u8key);
            return;
        }
        downloadTasks.remove(m3u8key);
        down.stop();
    }

    public synchronized static void pauseDownload(int m3u8key) {
        TsMemoryCache down = downloadTasks.get(m3u8key);
        if (down != null) {
            down.restartPp2p();
        }
    }

    public synchronized static void setRate(float bitrate) {
        int key = M3u8Data.getCurrentKey();
        TsMemoryCache down = downloadTasks.get(key);
        if (down != null) {
            down.adjustPlayTime(bitrate);
        }
    }

    /**
     * Runs TsMemoryPool.allocate on TaskExecutor, so this returns before the pool changes.
     */
    public static void trimMemory(final int maxSize, final int fileSize) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TsMemoryPool.allocate(maxSize, fileSize);
            }
        });
    }

    public static int getCacheSize() {
        return TsMemoryPool.getAllocatedSize();
    }

    public static void releaseCache() {
        TsMemoryPool.clearAll();
    }

    /**
     * Clears the pool only when no cache is registered; otherwise it just logs each registered key
     * and frees nothing.
     */
    public synchronized static void releaseMemory() {
        int nr = downloadTasks.size();
        if (nr > 0) {
            for (int i = 0; i < nr; i++) {
                OttLog.error(TsMemoryManager.class.getSimpleName(), "Before release memory, should exit downloading thread"
                        + "[" + i + "/" + nr + "], info=" + M3u8Data.getInfo(downloadTasks.keyAt(i)));
            }
        } else {
            TsMemoryPool.clearAll();
        }
    }

    public static int getActiveCount() {
        return TsMemoryCache.getHistorySpeed();
    }

    /**
     * True when TsMemoryCache.getHistorySpeed reaches ProxyConfig.highSpeedThreshold.
     */
    public static boolean isMemoryLow() {
        int bps = getActiveCount();
        return (bps >= ProxyConfig.highSpeedThreshold);
    }

    /**
     * Acts only when exactly one cache is registered. If isCurrentPlaybackType matches its key, a
     * call with b true schedules one repeat with b false after 10 seconds, and nothing else
     * happens. Otherwise the range goes to that cache's onlySee.
     */
    public synchronized static void updateRange(final int[] start, final int[] end, final boolean b) {
        TsMemoryCache onlyIndex = null;
        if (downloadTasks.size() == 1) {
            int key = downloadTasks.keyAt(0);
            if (ProxyP2pTest.isCurrentPlaybackType(key)) {
                if (b) {
                    TaskExecutor.schedule(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            return runUpdate();
                        }

                        private Void runUpdate() throws Exception {
                            updateRange(start, end, false);
                            return null;
                        }

                    }, 10L, TimeUnit.SECONDS);
                }
                return;
            }
            onlyIndex = downloadTasks.valueAt(0);
        }
        if (onlyIndex != null) {
            onlyIndex.onlySee(start, end);
        }
    }

    public synchronized static void setIndexLimit(int m3u8key, int index) {
        TsMemoryCache down = downloadTasks.get(m3u8key);
        if (down != null) {
            down.seekTo(index);
        }
    }

    /**
     * Without a cache, the listener is parked in pendingCallbacks and replaces any earlier one for
     * the key.
     */
    public synchronized static void setCallback(int m3u8key, PlayerProxyPlugin.PlayerInfoCallback listener) {
        TsMemoryCache down = downloadTasks.get(m3u8key);
        if (down == null) {
            OttLog.debug(TsMemoryManager.class.getSimpleName(), "download thread is not started for key=" + m3u8key);
            pendingCallbacks.put(m3u8key, listener);
        } else {
            down.setPlayerInfoCallback(listener);
        }
    }

    public static synchronized JSONObject getDownloadInfo(int m3u8key, long ts) {
        TsMemoryCache down = downloadTasks.get(m3u8key);
        if (down != null) {
            return down.getDownloadInfo(ts);
        }
        return null;
    }

    public static synchronized void setTsLimit(int m3u8key, int ts, boolean isConnectTimeOut) {
        TsMemoryCache down = downloadTasks.get(m3u8key);
        if (down != null) {
            down.setFailedTs(ts, isConnectTimeOut);
        }
    }

    /**
     * With no cache, returns getVidHost for the key, which may be empty. With a cache, returns
     * getIpAddress unless that is empty or one of the two listed addresses. In that case a
     * non-empty getVidHost is returned instead; if it is empty, the cache's own value is returned
     * unchanged.
     */
    public static synchronized String getCdnIp(int m3u8key, long ts) {
        String ip;
        TsMemoryCache down = downloadTasks.get(m3u8key);
        if (down == null) {
            ip = TsMemoryCache.getVidHost(m3u8key);
            if (!TextUtils.isEmpty(ip)) {
                OttLog.debug(TsMemoryManager.class.getSimpleName(), "find previous error cdnip=" + ip);
                return ip;
            }
        } else {
            ip = down.getIpAddress(ts);
            if (!TextUtils.isEmpty(ip)) {
                if ((!ip.equals("255.255.255.253")) && (!ip.equals("255.255.255.254"))) {
                    return ip;
                }
            }
            String ip2 = TsMemoryCache.getVidHost(m3u8key);
            if (!TextUtils.isEmpty(ip2)) {
                OttLog.debug(TsMemoryManager.class.getSimpleName(), "find previous error cdnip2=" + ip2);
                ip = ip2;
            }
        }
        return ip;
    }
}
