/*
 * Tracks P2P publishers for cached MP4 videos and provides two Runnable tasks that act on them.
 * One task unpublishes every publisher when P2PCacheUtils allows background unpublishing; the
 * other builds and reports a heartbeat of cache contents and disk sizes. Both tasks hold the
 * manager and read its publishers map, published flag and cache through it. Only unpublishAll is
 * synchronized; the count and key readers and the heartbeat read the map without locking.
 */
package com.calbetra.mp4proxy.p2pVideoCache;

import android.os.Environment;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.IP2p;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.PUtilsUrl;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.ProxyConfig;
import com.calbetra.mp4proxy.Mp4CacheManager;
import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.upstream.cache.Cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class P2pPublishManager {
    /**
     * Publishers keyed by the vid_qua string that unpublishAll logs; while null, the count and key
     * readers report 0 and an empty string.
     */
    private HashMap<String, IP2p> publishers;
    /**
     * Gates unpublishAll: while false the loop is skipped, and the loop sets it false as soon as
     * any publisher is unpublished.
     */
    private AtomicBoolean published;
    /**
     * Read by the heartbeat for its cache keys and used space; while null, those parts of the
     * report stay empty or zero.
     */
    Cache cache;

    /**
     * Calls unpublish on each non-null publisher and logs its key when DebugFlags.logEnabled is
     * set. The flag is checked once before the loop, so clearing it after the first publisher does
     * not stop the rest; a later call then does nothing until the flag is set again. Any exception
     * is printed and swallowed, which ends the loop at the failing publisher.
     */
    public synchronized void unpublishAll() {
        try {
            if (null != publishers && published.get()) {
                for (Map.Entry<String, IP2p> entry : publishers.entrySet()) {
                    if (null != entry) {
                        IP2p iP2p = entry.getValue();
                        if (null != iP2p) {
                                if (DebugFlags.logEnabled) {
                                    OttLog.debug("pp2pMP4_PP2PEngineMgr4Mp4", "unpublish vid_qua :" + entry.getKey());
                                }
                                iP2p.unpublish();
                                published.set(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getPublishCount() {
        return null != publishers ? publishers.size() : 0;
    }

    /**
     * Puts a colon after each key: keys a and b give "a:b:" in the map's iteration order, which
     * HashMap leaves unspecified. No map or an empty map gives an empty string.
     */
    public String getPublishedKeys() {
        StringBuilder key = new StringBuilder();
        if (null != publishers) {
            Iterator<String> iterator = publishers.keySet().iterator();
            while (iterator.hasNext()) {
                key.append(iterator.next()).append(":");
            }
        }
        return key.toString();
    }

    /**
     * Unpublishes everything only when P2PCacheUtils.isOnBgUnpublish returns true at run time;
     * otherwise the task does nothing.
     */
    static class BackgroundUnpublishTask implements Runnable {
        final /* synthetic */ P2pPublishManager manager;

        BackgroundUnpublishTask(P2pPublishManager manager) {
            this.manager = manager;
        }

        public void run() {
            if (P2PCacheUtils.isOnBgUnpublish()) {
                this.manager.unpublishAll();
            }
        }
    }

    /**
     * Builds one report event from the cache keys, the disk and cache sizes and the publisher
     * state, then sends it through ProxyP2pUtil.reportEvent.
     */
    static class HeartbeatReportTask implements Runnable {
        final /* synthetic */ P2pPublishManager manager;

        HeartbeatReportTask(P2pPublishManager manager) {
            this.manager = manager;
        }

        public void run() {
            HashMap<String, String> map = new HashMap<>();
            int fileCount = 0;
            StringBuilder hotInfo = new StringBuilder();
            // An exception while walking the keys is printed, and the report still goes out with
            // the entries and count gathered so far.
            try {
                if (null != manager.cache) {
                    Iterator mKeys = manager.cache.getKeys().iterator();
                    while (mKeys.hasNext()) {
                        String cacheId = (String) mKeys.next();
                        // Empty keys are skipped and not counted, so fileCount can be lower than
                        // the number of cache keys.
                        if (!TextUtils.isEmpty(cacheId)) {
                            fileCount++;
                            String vid = CommonUtils.substringBetween(cacheId, "vid=", "&", true);
                            String qua = CommonUtils.substringBetween(cacheId, "&type=", "&", true);
                            // Keys without a type parameter fall back to a quality guessed from
                            // the whole key.
                            if (TextUtils.isEmpty(qua)) {
                                qua = PUtilsUrl.guessQuality(cacheId);
                            }
                            // Each file adds one entry of the form
                            // vid:<vid>_qua:<qua>_isPrepush:_dataInfo:_sceneInfo:_isPublish:; and
                            // the last four fields are always empty.
                            hotInfo.append("vid:").append(vid).append("_");
                            hotInfo.append("qua:").append(qua).append("_");
                            hotInfo.append("isPrepush:").append("").append("_");
                            hotInfo.append("dataInfo:").append("").append("_");
                            hotInfo.append("sceneInfo:").append("").append("_");
                            hotInfo.append("isPublish:").append("").append(";");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (DebugFlags.logEnabled) {
                OttLog.debug("pp2pMP4_PP2PEngineMgr4Mp4", "heartAction hotInfo : " + hotInfo.toString());
            }
            long diskFreeSize = 0;
            long cacheUsedSize = 0;
            long diskTotalSize = 0;
            long cacheFreeSize = 0;
            // Each size stays 0 if its read throws, but sizes read before the throwing call keep
            // their values.
            try {
                diskFreeSize = Environment.getExternalStorageDirectory().getFreeSpace();
                cacheUsedSize = manager.cache != null ? manager.cache.getCacheSpace() : 0;
                diskTotalSize = Environment.getExternalStorageDirectory().getTotalSpace();
                // This holds the configured maximum cache size from Mp4CacheManager, which is
                // reported under the used-size key below.
                cacheFreeSize = Mp4CacheManager.getInstance().getMaxCacheSize();
            } catch (Exception e) {
                e.printStackTrace();
            }
            map.put("pp2p_cache_file_hls", "1");
            map.put("pp2p_cache_hot_info", hotInfo.toString());
            // Every size is divided by ProxyConfig.maxDiskSize before it is turned into a string.
            map.put("pp2p_cache_disk_free", String.valueOf(diskFreeSize / ProxyConfig.maxDiskSize));
            map.put("pp2p_cache_disk_will_used", String.valueOf(cacheUsedSize / ProxyConfig.maxDiskSize));
            map.put("pp2p_cache_disk_total", String.valueOf(diskTotalSize / ProxyConfig.maxDiskSize));
            map.put("p2p_cache_disk_used_size", String.valueOf(cacheFreeSize / ProxyConfig.maxDiskSize));
            map.put("p2p_cache_publish_count", String.valueOf(manager.getPublishCount()));
            map.put("p2p_cache_file_count", String.valueOf(fileCount));
            map.put("p2p_cache_file_list", String.valueOf(manager.getPublishedKeys()));
            ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99860", map);
        }
    }
}
