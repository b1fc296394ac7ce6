package com.calbetra.mp4proxy.p2pVideoCache;

import android.os.Environment;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.PUtilsUrl;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.p2pvideocache.ProxyConfig;
import com.calbetra.mp4proxy.Mp4CacheManager;
import com.calbetra.ottsdkwrapper.OttLog;

import java.util.HashMap;
import java.util.Iterator;

class P2pPublishManager$2 implements Runnable {
    final /* synthetic */ P2pPublishManager this$0;

    P2pPublishManager$2(P2pPublishManager this$0) {
        this.this$0 = this$0;
    }

    /**
     * Builds one heartbeat report of cache contents and disk sizes and sends it as event "99860".
     */
    public void run() {
        HashMap<String, String> map = new HashMap<>();
        int fileCount = 0;
        StringBuilder hotInfo = new StringBuilder();
        try {
            if (null != this$0.cache) {
                Iterator mKeys = this$0.cache.getKeys().iterator();
                while (mKeys.hasNext()) {
                    String cacheId = (String) mKeys.next();
                    // Empty keys are skipped and are not counted in fileCount.
                    if (!TextUtils.isEmpty(cacheId)) {
                        fileCount++;
                        // vid is read from the vid= parameter. Quality comes from &type=, or else
                        // is guessed from the whole key.
                        String vid = CommonUtils.substringBetween(cacheId, "vid=", "&", true);
                        String qua = CommonUtils.substringBetween(cacheId, "&type=", "&", true);
                        if (TextUtils.isEmpty(qua)) {
                            qua = PUtilsUrl.guessQuality(cacheId);
                        }
                        // One entry per key, with the last four fields always empty:
                        // "vid:<vid>_qua:<qua>_isPrepush:_dataInfo:_sceneInfo:_isPublish:;".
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
        // Each size stays 0 unless its call succeeds. A throw keeps the sizes read before it and
        // leaves the later ones at 0.
        try {
            diskFreeSize = Environment.getExternalStorageDirectory().getFreeSpace();
            cacheUsedSize = this$0.cache != null ? this$0.cache.getCacheSpace() : 0;
            diskTotalSize = Environment.getExternalStorageDirectory().getTotalSpace();
            cacheFreeSize = Mp4CacheManager.getInstance().getMaxCacheSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("pp2p_cache_file_hls", "1");
        map.put("pp2p_cache_hot_info", hotInfo.toString());
        // Integer division truncates, so each reported size is a whole multiple of
        // ProxyConfig.maxDiskSize, rounded down.
        map.put("pp2p_cache_disk_free", String.valueOf(diskFreeSize / ProxyConfig.maxDiskSize));
        map.put("pp2p_cache_disk_will_used", String.valueOf(cacheUsedSize / ProxyConfig.maxDiskSize));
        map.put("pp2p_cache_disk_total", String.valueOf(diskTotalSize / ProxyConfig.maxDiskSize));
        map.put("p2p_cache_disk_used_size", String.valueOf(cacheFreeSize / ProxyConfig.maxDiskSize));
        map.put("p2p_cache_publish_count", String.valueOf(this$0.getPublishCount()));
        map.put("p2p_cache_file_count", String.valueOf(fileCount));
        map.put("p2p_cache_file_list", String.valueOf(this$0.getPublishedKeys()));
        ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99860", map);
    }
}
