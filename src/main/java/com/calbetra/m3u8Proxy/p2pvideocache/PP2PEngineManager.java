/*
 * Keeps one IP2p engine per video key and creates, publishes, updates and stops these engines on
 * request; while any engine exists, it sends a periodic cache heartbeat. A single instance guards
 * the engines map with synchronized methods, and a main-looper handler drives two timers:
 * HEART_TOUCH for the heartbeat and UNPUBLISH_ACTION for a delayed unpublish. startWithVid arms
 * the heartbeat and reportHeartbeat rearms it each time; stopAll, or stopWithVid on the last
 * engine, cancels it. scheduleUnpublish arms the unpublish timer and cancelUnpublish disarms it;
 * when the timer fires, the work re-checks the background setting on the pool before calling
 * unpublishAll.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.IP2p;
import com.calbetra.m3u8Proxy.PUtils.StorageUtils;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.dao.P2PPushDao;
import com.calbetra.m3u8Proxy.file.DiskUsageCache;
import com.calbetra.m3u8Proxy.file.FileListing;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.LogWrapper;
import com.calbetra.p2p.OttP2PRemote;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 管理各视频的P2P引擎实例，负责发布、取消发布及心跳上报
 */
public class PP2PEngineManager {
    /**
     * One engine per key passed as vid (logged as vid_qua); this is a plain HashMap, so changes go
     * through the synchronized methods.
     */
    private HashMap<String, IP2p> engines = new HashMap<>();
    private static final int HEART_TOUCH = 1;
    private static final int UNPUBLISH_ACTION = 2;
    /**
     * A single flag for all engines: any publish sets it and unpublishAll clears it, and it
     * decides whether unpublishAll does anything.
     */
    private AtomicBoolean published = new AtomicBoolean(false);
    private File cacheDir;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class SingletonHolder {
        private static PP2PEngineManager instance = new PP2PEngineManager();
    }

    private PP2PEngineManager() {
    }

    public static PP2PEngineManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Null falls back to the app's individual cache directory; reportHeartbeat applies the same
     * fallback if this was never called.
     */
    public void setCacheDir(File cacheDir) {
        if (cacheDir == null) {
            this.cacheDir = com.calbetra.m3u8Proxy.videocache.StorageUtils.getIndividualCacheDirectory(AppContext.context);
        } else {
            this.cacheDir = cacheDir;
        }
    }

    public synchronized void startWithVid(String vid, String quality, ArrayList<String> sequences, boolean isContinue,
                                          List<HashMap<String, String>> contentTsUrlInfoList, HashMap<String, String> playInfoMap) {
        try {
            if (engines == null || TextUtils.isEmpty(vid)) return;
            // The first call for a key creates, loads and publishes an engine; later calls only
            // refresh its cached segment list and push the heartbeat back. No engine is stored
            // when createPeerMgr returns null, so the next call tries again.
            if (!engines.containsKey(vid)) {
                IP2p ip2p = OttP2PRemote.getInstance().createPeerMgr();
                if (DebugFlags.debugLog) {
                    LogWrapper.debug("pp2pcache_PP2PEngineMgr", "setStartWithVid ip2p.startLoad vid_qua : " + vid + " ,ip2p : " + ip2p);
                }
                if (ip2p != null) {
                    engines.put(vid, ip2p);
                    ip2p.startLoad(quality, sequences, 0, 0, false, false, isContinue, false);
                    ip2p.publish(contentTsUrlInfoList, playInfoMap);
                    published.set(true);
                    // Each start rearms the heartbeat after removing any pending one, so the next
                    // report comes a full interval after the latest start.
                    scheduleHeartbeat();
                }
            } else {
                IP2p ip2p = engines.get(vid);
                if (DebugFlags.debugLog) {
                    LogWrapper.debug("pp2pcache_PP2PEngineMgr", "setStartWithVid ip2p.updateCacheTsList vid_qua : " + vid + " ,ip2p : " + ip2p);
                }
                if (ip2p != null) {
                    ip2p.updateCacheTsList(sequences);
                    scheduleHeartbeat();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void stopAll() {
        try {
            if (engines != null) {
                Set<Map.Entry<String, IP2p>> entrySet = engines.entrySet();
                for (Map.Entry<String, IP2p> entry : entrySet) {
                    if (entry != null && entry.getValue() != null) {
                        if (DebugFlags.debugLog) {
                            LogWrapper.debug("pp2pcache_PP2PEngineMgr", "stopAll vid_qua :" + entry.getKey());
                        }
                        // Each engine is unpublished before its loading is stopped; the map is
                        // cleared after the loop rather than inside it, so it is never changed
                        // while being iterated.
                        entry.getValue().unpublish();
                        entry.getValue().stopLoad();
                    }
                }
                engines.clear();
            }
            cancelHeartbeat();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public synchronized void stopWithVid(String vid) {
        try {
            if (engines != null && !TextUtils.isEmpty(vid) && engines.containsKey(vid)) {
                IP2p p2p = engines.remove(vid);
                if (p2p != null) {
                    if (DebugFlags.debugLog) {
                        LogWrapper.debug("pp2pcache_PP2PEngineMgr", "setStopWithVid vid_qua :" + vid);
                    }
                    p2p.unpublish();
                    p2p.stopLoad();
                }
            }
            // The heartbeat stops only when no engine is left; this check runs even when vid was
            // unknown.
            if (engines != null && engines.size() <= 0) {
                cancelHeartbeat();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void publishWithVid(String vid, List<HashMap<String, String>> urlInfoList, HashMap<String, String> publishInfoMap) {
        try {
            if (engines == null || TextUtils.isEmpty(vid)) return;
            // Keys without an engine are ignored, because publishing does not create one.
            if (engines.containsKey(vid)) {
                IP2p ip2p = engines.get(vid);
                if (ip2p != null) {
                    if (DebugFlags.debugLog) {
                        LogWrapper.debug("pp2pcache_PP2PEngineMgr", "publish vid_qua :" + vid);
                    }
                    ip2p.publish(urlInfoList, publishInfoMap);
                    published.set(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void unpublishAll() {
        try {
            if (engines == null) return;
            // The flag is read once before the loop and cleared inside it, so every engine in this
            // pass is unpublished, and a second call before any new publish does nothing.
            if (published.get()) {
                Set<Map.Entry<String, IP2p>> entries = engines.entrySet();
                for (Map.Entry<String, IP2p> entry : entries) {
                    if (entry != null) {
                        IP2p ip2p = entry.getValue();
                        if (ip2p != null) {
                            if (DebugFlags.debugLog) {
                                LogWrapper.debug("pp2pcache_PP2PEngineMgr", "unpublish vid_qua :" + entry.getKey());
                            }
                            ip2p.unpublish();
                            published.set(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 消息处理类，进行心跳上报及延迟取消发布的调度
     */
    private android.os.Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Both messages arrive on the main thread; the methods they call hand the actual work
            // to P2PThreadPool.
            if (msg.what == HEART_TOUCH) {
                reportHeartbeat();
            } else if (msg.what == UNPUBLISH_ACTION) {
                unpublishAsync();
            }
        }
    };

    public void scheduleUnpublish() {
        if (handler == null) return;
        // The timer is armed only when background unpublish is enabled. The delay is in minutes
        // from cloud config, default 3, so 3 * 60 * 1000 = 180000 ms; removing the pending message
        // first makes repeated calls push the deadline out instead of stacking.
        if (P2PCacheUtils.isOnBgUnpublish()) {
            int delay = CloudConfigWrapper.getIntConfig("sysplayer.debug.proxy.pp2p.unpublish.delay", 3);
            handler.removeMessages(UNPUBLISH_ACTION);
            handler.sendEmptyMessageDelayed(UNPUBLISH_ACTION, delay * 60 * 1000);
        }
    }

    public void unpublishAsync() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The setting is read again when the timer fires, since it can change during the
                // delay.
                if (P2PCacheUtils.isOnBgUnpublish()) {
                    unpublishAll();
                }
            }
        });
    }

    /**
     * Drops a pending delayed unpublish; one already handed to the pool still runs.
     */
    public void cancelUnpublish() {
        if (handler != null) {
            handler.removeMessages(UNPUBLISH_ACTION);
        }
    }

    /**
     * The callback goes only to an existing engine; if it is set before startWithVid has created
     * one, it is dropped.
     */
    public synchronized void setUploadCallback(String vid, IP2p.IUploadCallback callback) {
        try {
            if (engines == null || TextUtils.isEmpty(vid)) return;
            if (engines.containsKey(vid)) {
                IP2p ip2p = engines.get(vid);
                if (ip2p != null) {
                    if (DebugFlags.debugLog) {
                        LogWrapper.debug("pp2pcache_PP2PEngineMgr", "setUploadCallback ip2p.setUploadCallback vid_qua : " + vid + " ,ip2p : " + ip2p);
                    }
                    ip2p.setUploadCallback(callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelHeartbeat() {
        if (handler != null) {
            handler.removeMessages(HEART_TOUCH);
        }
    }

    private void scheduleHeartbeat() {
        if (handler == null) return;
        // With no engines there is no heartbeat, which ends the self-rearming cycle started from
        // reportHeartbeat. The interval is in minutes from cloud config, default 5, which is
        // 300000 ms.
        if (engines != null && engines.size() > 0) {
            handler.removeMessages(HEART_TOUCH);
            int heartInterval = CloudConfigWrapper.getIntConfig("sysplayer.proxy.pp2p.canupload.heartbeat", 5);
            handler.sendEmptyMessageDelayed(HEART_TOUCH, heartInterval * 60 * 1000);
        }
    }

    /**
     * The scan and report run on P2PThreadPool, but scheduleHeartbeat at the end runs at once on
     * the calling thread, so the next tick is timed from now and not from when the report
     * finishes.
     */
    private void reportHeartbeat() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> stats = new HashMap<>();
                int validFileCount = 0;
                StringBuilder sb = new StringBuilder();
                try {
                    if (cacheDir == null) {
                        cacheDir = com.calbetra.m3u8Proxy.videocache.StorageUtils.getIndividualCacheDirectory(AppContext.context);
                    }
                    if (cacheDir != null && cacheDir.exists()) {
                        File[] files = cacheDir.listFiles();
                        if (files != null && files.length > 0) {
                            for (int i = 0; i < files.length; i++) {
                                // Plain files at the top level are skipped; only the per-video
                                // folders are examined.
                                if (files[i] != null && !files[i].isDirectory()) continue;
                                // 空目录视为无效缓存，直接删除
                                if (files[i] != null && FileListing.totalSize(Arrays.asList(files[i].listFiles())) <= 0L) {
                                    files[i].delete();
                                    if (DebugFlags.debugLog) {
                                        LogWrapper.debug("pp2pcache_PP2PEngineMgr", "heartAction delete invalid file.");
                                    }
                                } else {
                                    // Each remaining folder adds one entry such as
                                    // "vid:V_qua:Q_isPrepush:..._dataInfo:..._sceneInfo:..._isPublish:...;"
                                    // to the hot info, with vid and quality parsed from the folder
                                    // name.
                                    validFileCount++;
                                    String vid = P2PCacheUtils.parseFileNamePart(0, "vid", files[i].getName());
                                    String quality = P2PCacheUtils.parseFileNamePart(0, "quality", files[i].getName());
                                    CacheBean bean = P2PPushDao.getBean(vid, quality);
                                    String prepush = bean != null ? bean.isPrepush : "";
                                    String dataInfo = bean != null ? bean.dataInfo : "";
                                    String sceneInfo = bean != null ? bean.sceneInfo : "";
                                    String publish = bean != null ? bean.isPublish : "";
                                    sb.append("vid:").append(vid).append("_");
                                    sb.append("qua:").append(quality).append("_");
                                    sb.append("isPrepush:").append(prepush).append("_");
                                    sb.append("dataInfo:").append(dataInfo).append("_");
                                    sb.append("sceneInfo:").append(sceneInfo).append("_");
                                    sb.append("isPublish:").append(publish).append(";");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (DebugFlags.verboseLog) {
                    LogWrapper.debug("pp2pcache_PP2PEngineMgr", "heartAction hotInfo : " + sb.toString());
                }
                // The report goes out even if the scan failed, with whatever was collected, as
                // event 99860; the publish count and key list reflect the engines map at send
                // time, not the folder scan.
                stats.put("pp2p_cache_hot_info", String.valueOf(sb.toString()));
                stats.put("pp2p_cache_disk_free", String.valueOf(StorageUtils.getAvailableExternalStorageSizeIfMounted()));
                stats.put("pp2p_cache_disk_will_used", String.valueOf(ProxyConfig.maxCacheSize / ProxyConfig.maxDiskSize));
                stats.put("pp2p_cache_disk_total", String.valueOf(CacheContinueUtil.diskTotal));
                stats.put("p2p_cache_disk_used_size", String.valueOf(DiskUsageCache.totalSize / ProxyConfig.maxDiskSize));
                stats.put("p2p_cache_publish_count", String.valueOf(getPublishCount()));
                stats.put("p2p_cache_file_count", String.valueOf(validFileCount));
                stats.put("p2p_cache_file_list", String.valueOf(getEngineKeys()));
                ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99860", stats);
            }
        });
        scheduleHeartbeat();
    }

    /**
     * The number of engines held, whether or not they are currently published.
     */
    public int getPublishCount() {
        return engines != null ? engines.size() : 0;
    }

    /**
     * Each key is followed by a colon, so keys a and b give "a:b:" in map order; the result is an
     * empty string when there are none.
     */
    public synchronized String getEngineKeys() {
        StringBuilder result = new StringBuilder();
        if (engines != null) {
            Set<String> keys = engines.keySet();
            for (String key : keys) {
                result.append(key).append((":"));
            }
        }
        return result.toString();
    }
}
