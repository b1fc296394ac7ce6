/*
 * Serves cached video segments to the P2P engine through getTsData and turns uploads to peers into
 * periodic statistics reports. Static maps hold one callback per key (callbacks) or per shared key
 * (sharedCallbacks), while uploadDeviceCounts, lastHeartbeatTime and the cloud-configured limits
 * are static and so shared by every instance. Each segment served to a peer adds to the instance's
 * uploadedSize and stamps that peer's last-seen time. Every vpmUploadTsCount-th segment posts a
 * message to the main-thread handler that forces a report; other segments send one only if five
 * minutes have passed since the last. Reports run on P2PThreadPool: sendHeartUpload sends and
 * resets the byte total, then removeExpiredDevices drops peers idle for invalidTimer ms.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.IP2p;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.StorageUtils;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.m3u8Proxy.dao.P2PPushDao;
import com.calbetra.m3u8Proxy.file.DiskUsageCache;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.LogWrapper;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 上传回调，记录上传设备并定时进行上传心跳上报。
 */
public class P2PUploadCallback implements IP2p.IUploadCallback {
    /**
     * Maps a peer device id to the time in ms it last fetched a segment; its size is the live peer
     * count read by getDeviceCount and isDeviceCountExceeded.
     */
    private static Map<String, Long> uploadDeviceCounts = new ConcurrentHashMap<>();
    private static int uploadTsCountLimit = 30;
    /**
     * A report is forced every this many segments served, counted per instance in uploadCounter.
     */
    private static int vpmUploadTsCount = 6;
    private static boolean foreground = true;
    /**
     * Callbacks made by getOrCreateCallback, one per key, reused until removeCallback; these are
     * the ones that count peer uploads.
     */
    private static Map<String, IP2p.IUploadCallback> callbacks = new ConcurrentHashMap<>();
    /**
     * Callbacks with fromLocal set, for the device's own player; the map never holds more than
     * six, because getOrCreateSharedCallback clears it once it exceeds five.
     */
    private static Map<String, IP2p.IUploadCallback> sharedCallbacks = new ConcurrentHashMap<>();
    private static int backgroundUploadCount = 3;
    private static int foregroundUploadCount = 3;
    /**
     * Milliseconds after its last fetch that a peer is dropped from uploadDeviceCounts.
     */
    private static long invalidTimer = 60 * 1000;
    private String vid;
    private String quality;
    /**
     * Bytes served to peers since the last report; guarded by this instance's lock because
     * getTsData adds to it and sendHeartUpload reads and resets it from different threads.
     */
    private long uploadedSize = 0;
    private long lastUploadTime = 0;
    private AtomicInteger uploadCounter = new AtomicInteger(0);

    static {
        // Runs once when the class loads; loadCloudConfig is public, so it can be called again to
        // refresh the limits.
        loadCloudConfig();
    }

    /**
     * Static, so the five-minute throttle in scheduleUpload applies across all instances: one
     * callback's report holds back the others.
     */
    public static long lastHeartbeatTime = 0;
    /**
     * True for shared callbacks; such instances serve data but do no accounting, so in this class
     * they never schedule a report.
     */
    private boolean fromLocal = false;
    private File cacheDir;

    public static void loadCloudConfig() {
        try {
            // A non-empty debug property keeps the built-in default instead of the cloud value;
            // for these three settings the property's own value is not read.
            if (TextUtils.isEmpty(SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.upload.tscount", ""))) {
                uploadTsCountLimit = CommonUtils.parseIntOrDefault(CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.upload.tscount", "30"), 30);
            }
            if (TextUtils.isEmpty(SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.up.invalidt", ""))) {
                invalidTimer = CommonUtils.parseIntOrDefault(CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.upload.invalid.timer", "60000"), 60000);
            }
            if (TextUtils.isEmpty(SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.upload.vpmtscount", ""))) {
                vpmUploadTsCount = CommonUtils.parseIntOrDefault(CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.upload.vpmtscount", "6"), 6);
            }
            // For the per-platform counts, the debug property, when set, is the value itself;
            // otherwise the cloud key is picked by P2PCacheUtils.platformType (1, 2, 3 or any
            // other), each defaulting to "3".
            String strOnBg = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.onbg.upcnt", "");
            int pt = P2PCacheUtils.platformType;
            if (pt == 1) {
                if (TextUtils.isEmpty(strOnBg)) {
                    strOnBg = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.upcnt.magic", "3");
                }
            } else if (pt == 2) {
                if (TextUtils.isEmpty(strOnBg)) {
                    strOnBg = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.upcnt.alliance", "3");
                }
            } else if (pt == 3) {
                if (TextUtils.isEmpty(strOnBg)) {
                    strOnBg = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.upcnt.alifun", "3");
                }
            } else {
                if (TextUtils.isEmpty(strOnBg)) {
                    strOnBg = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.upcnt.other", "3");
                }
            }

            // parseIntOrDefault falls back to 3 when the string is not a number.
            backgroundUploadCount = CommonUtils.parseIntOrDefault(strOnBg, 3);
            String strOnFg = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.onfg.upcnt", "");
            if (pt == 1) {
                if (TextUtils.isEmpty(strOnFg)) {
                    strOnFg = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onfg.upcnt.magic", "3");
                }
            } else if (pt == 2) {
                if (TextUtils.isEmpty(strOnFg)) {
                    strOnFg = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onfg.upcnt.alliance", "3");
                }
            } else if (pt == 3) {
                if (TextUtils.isEmpty(strOnFg)) {
                    strOnFg = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onfg.upcnt.alifun", "3");
                }
            } else {
                if (TextUtils.isEmpty(strOnFg)) {
                    strOnFg = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onfg.upcnt.other", "3");
                }
            }
            foregroundUploadCount = CommonUtils.parseIntOrDefault(strOnFg, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter means background, so the stored flag is its inverse: setForeground(true) sets
     * foreground to false.
     */
    public static void setForeground(boolean bg) {
        foreground = !bg;
    }

    public static  IP2p.IUploadCallback getOrCreateCallback(String key, File cacheDir) {
        IP2p.IUploadCallback callback = null;
        try {
            // An instance is built only the first time a key is seen; later calls return it and
            // ignore the cacheDir they pass.
            if (!callbacks.containsKey(key)) {
                callbacks.put(key, new P2PUploadCallback(cacheDir));
            }
            callback = callbacks.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callback;
    }

    public static void removeCallback(String key) {
        try {
            if (callbacks.containsKey(key)) {
                callbacks.remove(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static IP2p.IUploadCallback getOrCreateSharedCallback(String key, File cacheDir) {
        IP2p.IUploadCallback callback = null;
        try {
            // Clearing everything once the map holds more than five entries bounds its size;
            // callers holding an older callback keep it, but a later lookup of the same key gets a
            // fresh instance.
            if (sharedCallbacks.size() > 5) {
                sharedCallbacks.clear();
            }
            if (!sharedCallbacks.containsKey(key)) {
                sharedCallbacks.put(key, new P2PUploadCallback(cacheDir, true));
            }
            callback = sharedCallbacks.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callback;
    }

    public static void removeSharedCallback(String key) {
        try {
            if (sharedCallbacks.containsKey(key)) {
                sharedCallbacks.remove(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public P2PUploadCallback(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public P2PUploadCallback(File cacheDir, boolean fromLocal) {
        this.cacheDir = cacheDir;
        this.fromLocal = fromLocal;
    }


    /**
     * Serves cached segment no, stored as key (vid_quality_hash_index) in the vid_quality folder
     * of the cache: for a peer that asks (deviceId), or for this device's own player. A segment
     * written with a header (its MD5 and the proxy key) is served without it, and only when its
     * bytes still match that MD5; a damaged one is deleted. A peer's request is counted toward the
     * upload report. Null when there is no such segment.
     */
    @Override
    public IP2p.ITsData getTsData(final int no, String key, String deviceId, int flag) {
        try {
            // The key has the form vid_quality_hash_index. For "abc_hd_9f_12", last points at
            // "_12", hash points at "_9f", and vidQua becomes "abc_hd", the folder name. A key
            // with fewer than two underscores makes substring throw, and the catch turns that into
            // null.
            int last = key.lastIndexOf('_');
            int hash = key.lastIndexOf('_', last - 1);
            final String vidQua = key.substring(0, hash);
            final File file = new File(new File(cacheDir, vidQua), key);
            if (!file.isFile() || file.length() == 0) {
                return null;
            }
            // With MD5 checking on, each file starts with a ProxyConfig.blockSize-byte header that
            // is never handed out; size counts only the payload.
            final int header = P2PCacheUtils.isMd5Encrypt() ? ProxyConfig.blockSize : 0;
            final int size = (int) file.length() - header;
            // A file no longer than its header, or whose payload hash no longer matches, is
            // removed so that later requests do not find it.
            if (header > 0 && (size <= 0 || !headerMatches(file, header))) {
                file.delete();
                return null;
            }
            if (!fromLocal) {
                // vid is split at the last underscore of vidQua, so "my_vid_hd" gives vid "my_vid"
                // and quality "hd"; these fields feed the next report.
                int sep = vidQua.lastIndexOf('_');
                vid = vidQua.substring(0, sep);
                quality = vidQua.substring(sep + 1);
                synchronized (this) {
                    uploadedSize += size;
                }
                // Only a non-empty deviceId is recorded; repeat fetches by the same peer just
                // refresh its timestamp, so the map counts distinct peers.
                lastUploadTime = System.currentTimeMillis();
                if (!TextUtils.isEmpty(deviceId)) {
                    uploadDeviceCounts.put(deviceId, lastUploadTime);
                }
                // Every vpmUploadTsCount segments the report goes out at once; otherwise at most
                // every five minutes.
                if (uploadCounter.incrementAndGet() % vpmUploadTsCount == 0) {
                    // Message 2 is handled on the main thread by processAction, which forces the
                    // report past the five-minute throttle.
                    handler.sendEmptyMessage(2);
                } else {
                    scheduleUpload(false);
                }
            }
            // The returned view opens the file afresh on each read, so it works only while the
            // file still exists.
            return new IP2p.ITsData() {
                @Override
                public int getTsIndex() {
                    return no;
                }

                @Override
                public int getTsSize(int timeout) {
                    return size;
                }

                @Override
                public int getData(byte[] buf, int pos, int len, int offset, int timeout) {
                    // Offsets are relative to the payload. With size 1000, offset 900 and len 500,
                    // the read starts at header+900 and asks for at most 100 bytes; an offset of
                    // 1000 or more returns -1 as end of data.
                    if (offset >= size) {
                        return -1;
                    }
                    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                        raf.seek(header + offset);
                        return raf.read(buf, pos, Math.min(len, size - offset));
                    } catch (IOException e) {
                        return -1;
                    }
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Whether the MD5 the file starts with is that of the bytes after its header.
     */
    private static boolean headerMatches(File file, int header) throws Exception {
        // The header is expected to begin with the 32-character lowercase hex MD5 of the rest of
        // the file; whatever follows it inside the header is ignored by startsWith.
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] head = new byte[header];
            // A short first read counts as a mismatch, which makes getTsData delete the file.
            if (in.read(head) != header) {
                return false;
            }
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return new String(head, "UTF-8").startsWith(hex.toString());
        }
    }

    /**
     * 消息处理类，触发上传心跳上报
     */
    private android.os.Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only what 2 is used, sent from getTsData every vpmUploadTsCount segments; the
            // handler is bound to the main looper, so processAction runs there.
            if (msg.what == 2) {
                processAction();
            }
        }
    };

    /**
     * Counts peers across all callbacks, since the map is static; expired peers stay in the count
     * until the next removeExpiredDevices run.
     */
    public static int getDeviceCount() {
        return uploadDeviceCounts.size();
    }

    private void sendHeartUpload() {
        final String videoId = vid;
        // vid is set only once getTsData has served a peer; before that there is nothing to
        // report.
        if (TextUtils.isEmpty(videoId)) {
            LogWrapper.error("pp2pcache_P2PUpload", "sendP2PHeartUploadReal vid is null");
            return;
        }
        try {
            if (DebugFlags.debugLog) {
                LogWrapper.debug("pp2pcache_P2PUpload", "sendP2PHeartUploadReal vid : " + videoId);
            }
            HashMap<String, String> stats = new HashMap<String, String>();
            // Push metadata for this vid and quality; each field is empty when no bean is stored.
            CacheBean bean = P2PPushDao.getBean(videoId, quality);
            String prepush = bean != null ? bean.isPrepush : "";
            String dataInfo = bean != null ? bean.dataInfo : "";
            String sceneInfo = bean != null ? bean.sceneInfo : "";
            String publish = bean != null ? bean.isPublish : "";
            String key = "vid:" + vid + "_" + "qua:" + quality;

            stats.put("pp2p_cache_hot_info", String.valueOf(key));
            stats.put("pp2p_cache_upload_from_local", String.valueOf(fromLocal));
            stats.put("pp2p_cache_upload_cdn", String.valueOf(publish));
            stats.put("pp2p_cache_upload_from", String.valueOf(prepush));
            stats.put("pp2p_cache_dataInfo", String.valueOf(dataInfo));
            stats.put("pp2p_cache_sceneInfo", String.valueOf(sceneInfo));
            stats.put("pp2p_cache_from_device_id", String.valueOf(uploadDeviceCounts.keySet().toString()));
            stats.put("pp2p_cache_from_device_cnt", String.valueOf(uploadDeviceCounts.size()));
            stats.put("pp2p_cache_write_disk_size", String.valueOf(P2PCacheUtils.getWrittenSize()));

            long reportedSize;
            // Reading and zeroing under one lock means bytes added by getTsData while the report
            // is built go into the next report, neither lost nor counted twice.
            synchronized (this) {
                reportedSize = uploadedSize;
                uploadedSize = 0;
            }
            stats.put("pp2p_ts_upload_size", String.valueOf(reportedSize));

            stats.put("pp2p_cache_disk_free", String.valueOf(StorageUtils.getAvailableExternalStorageSizeIfMounted()));
            stats.put("pp2p_cache_disk_will_used", String.valueOf(ProxyConfig.maxCacheSize / ProxyConfig.maxDiskSize));
            stats.put("pp2p_cache_disk_total", String.valueOf(CacheContinueUtil.diskTotal));
            stats.put("p2p_cache_disk_used_size", String.valueOf(DiskUsageCache.totalSize / ProxyConfig.maxDiskSize));
            // Sent as event 99852 under PROXY_TS_CACHE_DOWNLOAD.
            ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99852", stats);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeExpiredDevices() {
        try {
            if (DebugFlags.verboseLog) {
                LogWrapper.debug("pp2pcache_P2PUpload", "removeDeviceCount before mMyVideoUploadDeviceCount size : " + uploadDeviceCounts.size() + " ,INVALID_TIMER : " + invalidTimer);
            }
            // ConcurrentHashMap iterators do not throw on concurrent changes, so removing inside
            // the loop while getTsData keeps adding entries is allowed.
            Iterator<String> keyIterator = uploadDeviceCounts.keySet().iterator();
            long currentTime = System.currentTimeMillis();
            while (keyIterator.hasNext()) {
                String deviceId = keyIterator.next();
                long deviceTime = uploadDeviceCounts.get(deviceId);
                long deviceDiff = currentTime - deviceTime;
                if (DebugFlags.verboseLog) {
                    LogWrapper.debug("pp2pcache_P2PUpload", "removeDeviceCount deviceDiff : " + deviceDiff);
                }
                // With invalidTimer at 60000, a peer last seen 61 s ago is removed and one seen 59
                // s ago stays.
                if (deviceDiff >= invalidTimer) {
                    uploadDeviceCounts.remove(deviceId);
                }
            }
            if (DebugFlags.verboseLog) {
                LogWrapper.debug("pp2pcache_P2PUpload", "removeDeviceCount after mMyVideoUploadDeviceCount size : " + uploadDeviceCounts.size() + " ,INVALID_TIMER : " + invalidTimer);
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    public static boolean isDeviceCountExceeded() {
        boolean result = false;
        try {
            boolean checkDevice = P2PCacheUtils.isUpDeviceEnabled();
            if (DebugFlags.verboseLog) {
                LogWrapper.debug("pp2pcache_P2PUpload", "checkVideoDeviceCount  mMyVideoUploadDeviceCount size : " + uploadDeviceCounts.size() + " ,checkDevice : " + checkDevice);
            }
            // The limit is the background count when unpublishEnabled is set, and the foreground
            // count otherwise. The check is strict, so with a limit of 3 a fourth peer makes this
            // true; with device checking off it is always false.
            int defCount = P2PCacheUtils.unpublishEnabled ? backgroundUploadCount : foregroundUploadCount;
            if (checkDevice && (uploadDeviceCounts.size() > defCount)) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private  void scheduleUpload(boolean force) {
        long currentTime = System.currentTimeMillis();
        // An unforced call goes through only if 300000 ms have passed since the static
        // lastHeartbeatTime. The time is set before the task runs, so callers that arrive
        // meanwhile see it and skip.
        if (currentTime - lastHeartbeatTime >= 60 * 5 * 1000 || force) {
            lastHeartbeatTime = currentTime;
            P2PThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The report goes first and pruning second, so the report's device list still
                    // includes peers that have just expired.
                    sendHeartUpload();
                    removeExpiredDevices();
                }
            });
        }
    }

    private void processAction() {
        if (DebugFlags.debugLog) {
            LogWrapper.debug("pp2pcache_P2PUpload", "processAction");
        }
        scheduleUpload(true);
    }
}
