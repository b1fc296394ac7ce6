/*
 * Caches the HLS segments of one video on local disk, either by downloading each segment over HTTP
 * or by copying segments out of the P2P layer, and records progress in the cache and push
 * databases. A caller builds the loader with a sequence number, calls setup with the playlist URL,
 * then initCache with a root folder, may check isLoadTsEnabled, and finally calls loadM3u8, which
 * picks the HTTP path or the copy path. Both paths fetch and parse the playlist and then walk its
 * segments one at a time with waits in between. They stop early on the shared stopped flag, loss
 * of the P2P network, playback, a full disk or too many failures. Each segment is written through
 * a DiscCache bound to a disk-usage manager that calls back through notify, and every run ends
 * with a statistics report, removal of unfinished files and a listener callback on the P2P thread
 * pool.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.net.Uri;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.HttpNetTool;
import com.calbetra.m3u8Proxy.IP2p;
import com.calbetra.m3u8Proxy.P2pTsInputStream;
import com.calbetra.m3u8Proxy.P2pWrapper;
import com.calbetra.m3u8Proxy.Config;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.ProxyPreload;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.M3u8Utils;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.PUtils.PUtilsUrl;
import com.calbetra.m3u8Proxy.dao.P2PCacheDao;
import com.calbetra.m3u8Proxy.dao.P2PPushDao;
import com.calbetra.m3u8Proxy.file.DiscCache;
import com.calbetra.m3u8Proxy.file.DiskUsageCache;
import com.calbetra.m3u8Proxy.file.DiskUsageCallback;
import com.calbetra.m3u8Proxy.file.P2pTotalSizeDiskUsage;
import com.calbetra.m3u8Proxy.file.ServerCtlDiskUsage;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsPlaylistParser;
import com.calbetra.m3u8Proxy.videocache.ProxyCacheException;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements DiskUsageCallback so that the disk-usage manager created in initCache can ask this
 * loader to stop and can pass it cache entries to purge; one instance serves one playlist URL.
 */
public class P2PTsCacheLoader implements DiskUsageCallback {
    /**
     * Tag that only appears in log lines, so that output from several loaders running at once can
     * be told apart.
     */
    private int sequence = 0;
    /**
     * Request passed to loadM3u8; only its tsRegion is read, by loadM3u8FromHttp, to choose which
     * slice of segments to fetch first.
     */
    private CacheRequest request;
    private String sourceUrl;
    private P2PCacheListener listener;

    /**
     * Per-video folder under the root passed to initCache, named vid_quality; it stays null when
     * initCache returns early, and every segment path is built from it.
     */
    private File cacheDir;
    private String vid;
    private String quality;
    private int totalTsCount = 0;
    /**
     * Value taken from setup that only ends up in the local m3u8 file name.
     */
    private long cacheTime = 0;
    /**
     * Running total of segment bytes read in this run; it feeds the speed figure, the push
     * record's cdnSize and the report.
     */
    private long downloadedBytes = 0;
    /**
     * Monitor used only by waitSource for timed pauses between segment requests.
     */
    private final Object waitLock = new Object();
    /**
     * Shared stop flag, checked before and during every segment transfer; it is set by initCache
     * failures, by stop2, and by loadTs or loadTsToCopy when the disk manager refuses space.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Consecutive failure count: a successful open or a non-empty P2P segment resets it to 0, and
     * the segment loops break once it exceeds ProxyConfig.retryCount.
     */
    private AtomicInteger failCount = new AtomicInteger(0);
    /**
     * Number of IOException and ProxyCacheException hits during segment transfers; it is never
     * reset, and the loops break once it exceeds ProxyConfig.maxRetry.
     */
    private AtomicInteger exceptionCount = new AtomicInteger(0);
    /**
     * Keys of segments that are fully on disk, in the order they were finished; its size drives
     * hasEnoughSegments, the isDownFinish flag, the speed deduction and the listener result.
     */
    private ArrayList<String> cachedSegments = new ArrayList<>();
    /**
     * Disk-usage manager chosen in initCache and handed to every DiscCache so that writes are
     * counted against ProxyConfig.maxCacheSize.
     */
    private DiskUsageCache diskCache;
    /**
     * Writer for the segment being transferred right now; it is reset to null before each attempt
     * so the finally blocks close or delete only the writer of that attempt.
     */
    private DiscCache tsWriter;
    /**
     * Attempt limit per segment in loadTsToCopy; copyM3u8FromHttp replaces it from cloud config
     * unless the debug property is set.
     */
    private int maxRetry = 8;
    /**
     * True only after initCache has created the folder and the disk manager; isLoadTsEnabled
     * returns false until then.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private AtomicBoolean playingSaveEnabled = new AtomicBoolean(true);//正在播放情况下,如果设置为false,先不下载TS

    // ================= Constructor ======================

    public P2PTsCacheLoader(int sequence) {
        this.sequence = sequence;
    }

    // ================= P2PTsCacheLoader setup() =================

    public void setup(String url, long cacheTime, P2PCacheListener listener) {
        // Must run before initCache, because the folder name and every segment key are built from
        // vid and quality. For example, "...?vid=XM1&type=mp4hd&x=1" gives vid XM1 and quality
        // mp4hd; a URL without vid= gives "NV", and one without &type= falls back to
        // PUtilsUrl.getUrlType.
        sourceUrl = url;
        this.listener = listener;
        vid = CommonUtils.extractParam(sourceUrl, "vid=", "&", true);
        vid = TextUtils.isEmpty(vid) ? "NV" : vid;
        quality = CommonUtils.extractParam(sourceUrl, "&type=", "&", true);
        quality = TextUtils.isEmpty(quality) ? PUtilsUrl.getUrlType(sourceUrl) : quality;
        this.cacheTime = cacheTime;
    }


    /**
     * Succeeds only if the root exists, the P2P network is up and the per-video folder can be
     * made; on each of those failures, and on any exception, the loader ends up not initialized
     * and stopped, so later loads do nothing.
     */
    public void initCache(File rootDir) {
        if (rootDir == null || !rootDir.exists()) {
            OttLog.debug("pp2pcache_P2PLoadTsData", "initCache rootDir is null");
            initialized.set(false);
            stopped.set(true);
            return;
        }
        // Leaves initialized false and stopped true without logging, which differs from the other
        // early returns only in the missing log line.
        if (!NetworkStateUtils.isP2PNetEnabled()) {
            //p2p 网络不通
            initialized.set(false);
            stopped.set(true);
            return;
        }
        try {
            // One folder per video and quality pair, for example root/XM1_mp4hd; both segment
            // files and the local m3u8 go into it.
            cacheDir = new File(rootDir, vid + "_" + quality);
            boolean isCreate = FileUtils.ensureDirectory(cacheDir);
            if (!isCreate) {
                OttLog.debug("pp2pcache_P2PLoadTsData", "initCache isCreate is false");
                initialized.set(false);
                stopped.set(true);
                return;
            }
            // Both managers share the same size limit and take this loader as their callback, so
            // either one can stop the download through notify.
            if (P2PHotVidMTop.isHotVidEnabled()) {
                //热点视频  ServerCtl管理器
                diskCache = new ServerCtlDiskUsage(this, (long) ProxyConfig.maxCacheSize);
            } else {
                //磁盘缓存总大小管理器
                diskCache = new P2pTotalSizeDiskUsage(this, (long) ProxyConfig.maxCacheSize);
            }
            initialized.set(true);
            stopped.set(false);
        } catch (Exception e) {
            e.printStackTrace();
            initialized.set(false);
            stopped.set(true);
        }
    }


    /**
     * A non-empty debug property overrides the config value, and only the exact string "true"
     * enables loading. The method also refreshes playingSaveEnabled from P2PCacheUtils as a side
     * effect, which the HTTP path reads later when playback is active.
     */
    public boolean isLoadTsEnabled() {
        String property = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.ts.ldsave", "");
        String property_value = TextUtils.isEmpty(property) ? Config.getValue("proxy.pp2p.cache.ts.load.save", "true") : property;
        boolean isLoadTsEnable = "true".equals(property_value);
        boolean enable = P2PCacheUtils.isSavePlayingStatus();
        playingSaveEnabled.set(enable);
        if (DebugFlags.verbose) {
            OttLog.debug("pp2pcache_P2PLoadTsData", "isInit loadTs : " + isLoadTsEnable + " ,init : " + initialized.get() + " ,mPlayingSaveEnable :" + playingSaveEnabled);
        }
        return initialized.get() && isLoadTsEnable;
    }


    /**
     * Copy path: parses the playlist over HTTP, registers every segment key with
     * P2pWrapper.startLoad, then pulls each segment from the P2P layer through loadTsToCopy. The
     * finally block always reports statistics, deletes unfinished files and notifies the listener,
     * even when the playlist could not be fetched.
     */
    private void copyM3u8FromHttp() {
        long startTime = System.currentTimeMillis();
        HlsMediaPlaylist hlsPlaylist = null;
        HttpNetTool.Response conn = null;
        try {
            conn = HttpNetTool.open(sourceUrl, buildRequestHeaders(null), true, HttpNetTool.SRC_TYPE.YOUKU);
            int responseCode = HttpNetTool.getResponseCode(conn);
            if (DebugFlags.verbose) {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy responseCode : " + responseCode);
            }
            if (HttpNetTool.isSuccess(conn)) {
                String url = conn.getBody();
                HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();
                hlsPlaylist = (HlsMediaPlaylist) hlsPlaylistParser.parse(Uri.parse(sourceUrl), HttpNetTool.getStream(conn), url, -1, -1);
            } else {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy failed.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy exception : " + e.getMessage());
        } finally {
            HttpNetTool.close(conn);
        }

        // Retry count and wait interval come from cloud config unless the matching debug property
        // is set, in which case the values already held are kept; the interval is written into the
        // shared ProxyConfig.requestTimeout, which loadTsToCopy then uses as its playback wait.
        if (TextUtils.isEmpty(SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.rcpcnt", ""))) {
            maxRetry = CloudConfigWrapper.getIntConfig("proxy.pp2p.cache.remotecp.count", 8);
        }
        if (TextUtils.isEmpty(SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.rcpInter", ""))) {
            ProxyConfig.requestTimeout = CloudConfigWrapper.getIntConfig("proxy.pp2p.cache.remotecp.interval", 60000);
        }

        // Writes an early push record, before any segment is copied, so the video appears in the
        // push table even if the run stops early; the finally block writes it again with final
        // counts.
        savePushCopyInfo();

        try {
            if (hlsPlaylist != null && !hlsPlaylist.isEmpty() && hlsPlaylist.isValid) {
                // Here totalTsCount counts every playlist entry, filtered ones included, while
                // loadM3u8FromHttp counts only the entries left after filtering.
                totalTsCount = hlsPlaylist.segments.size();
                saveM3u8ToLocal();
                ArrayList<String> segments = new ArrayList<String>();
                int index = 0;
                for (HlsMediaPlaylist.Segment segment : hlsPlaylist.getSegments()) {
                    if (segment == null) {
                        continue;
                    }
                    String tsUrl = segment.getUrl(hlsPlaylist.getBaseUrl());
                    // Entries whose URL contains these markers are skipped, and the second pass
                    // skips them in the same way, so each key gets the same index in both passes.
                    if (!TextUtils.isEmpty(tsUrl) && (tsUrl.contains("ccode=0902") || tsUrl.contains("/ad/"))) {
                        continue;
                    }
                    if (stopped.get()) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy stop(break): segment url : ");
                        break;
                    }
                    // Key format is vid_quality_md5(baseName)_index, for example XM1_mp4hd_<md5>_3
                    // for the fourth kept segment; loadTsToCopy rebuilds the same string, so both
                    // must keep this exact format.
                    String key = vid + "_" + quality + "_" + CommonUtils.md5(P2PCacheUtils.extractBaseName(tsUrl)) + "_" + index;
                    segments.add(key);
                    index++;
                }
                // Hands the full key list to the P2P layer before any copy starts; loadTsToCopy
                // then asks for each segment by the same index and key.
                P2pWrapper.getInstance().startLoad(sourceUrl, segments, 0, 0, false, false, false, true);

                // The index restarts at 0 so that the second pass numbers segments exactly as the
                // key list passed to startLoad did.
                index = 0;
                //分别处理每一个ts切片
                for (HlsMediaPlaylist.Segment segment : hlsPlaylist.getSegments()) {
                    if (segment == null) {
                        continue;
                    }
                    String url = segment.getUrl(hlsPlaylist.getBaseUrl());
                    if (!TextUtils.isEmpty(url) && (url.contains("ccode=0902") || url.contains("/ad/"))) {
                        continue;
                    }
                    //P2P网络不可用
                    if (!NetworkStateUtils.isP2PNetEnabled()) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy netenable(break):  ");
                        break;
                    }
                    //停止ts切片的下载
                    if (stopped.get()) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy stop(break): segment url : ");
                        break;
                    }

                    // This path only runs while isNoStartRegion is true (see loadM3u8), so the
                    // walk ends as soon as that flag flips.
                    if (!P2PCacheUtils.isNoStartRegion()) {
                        //不需要开始，停止
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy stop(getIsNoStartRegion false)");
                        break;
                    }

                    //正在播放
                    if (P2PCacheUtils.isPlaying()) {
                        // While playing, this waits and then moves on to the next segment without
                        // copying this one, still advancing index so later keys stay aligned.
                        waitSource(ProxyConfig.readTimeout);
                        index++;
                        continue;
                    }

                    // Checked once per segment and again inside loadTsToCopy, so a disk that fills
                    // up between segments ends the walk instead of starting a new copy.
                    if (P2PCacheUtils.isSaveCacheFull()) {
                        //磁盘不满足条件
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy checkSaveCacheIsFull is true");
                        break;
                    }
                    //失败次数
                    if (failCount.get() > ProxyConfig.retryCount) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy failed count > 3(break): segment url : ");
                        break;
                    }
                    //异常次数
                    if (exceptionCount.get() > ProxyConfig.maxRetry) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy exception count > 3(break): segment url : ");
                        break;
                    }
                    //没有播放，请求间隔获取单个ts切片
                    waitSource(ProxyConfig.readTimeout);
                    loadTsToCopy(url, index);
                    index++;
                }
            } else {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy hlsPlaylist is empty.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttpToCopy IOException  : " + e.getMessage());
        } finally {
            // Speed is bytes per millisecond over the run time, after taking off connectTimeout
            // once per cached segment and clamping at 0. For example, 50000 ms elapsed, 10 cached
            // segments and a 1000 ms timeout leave 40000 ms, so 8000000 bytes give 200.0.
            try {
                HashMap<String, String> info = new HashMap<>();
                StringBuilder sb = new StringBuilder();
                sb.append("vid:").append(vid).append("_qua:").append(quality);
                info.put("pp2p_cache_info", sb.toString());

                long endTime = System.currentTimeMillis();
                long reduceTime = ProxyConfig.connectTimeout;
                reduceTime *= cachedSegments.size();
                endTime -= startTime;
                endTime -= reduceTime;
                endTime = (endTime > 0) ? endTime : 0;
                double speed = 0;
                if (endTime > 0) {
                    speed = ((double) downloadedBytes) / endTime;
                }
                // Saving the push record again here stores the final byte and segment counts; the
                // returned bean supplies dataInfo and sceneInfo for the report.
                CacheBean entity = savePushCopyInfo();
                info.put("pp2p_cache_upload_cdn", ProxyConfig.uploadCdnCopy);
                info.put("pp2p_cache_upload_from", String.valueOf(ProxyConfig.uploadFromFlag));
                info.put("pp2p_cache_dataInfo", String.valueOf(entity != null ? entity.dataInfo : ""));
                info.put("pp2p_cache_sceneInfo", String.valueOf(entity != null ? entity.sceneInfo : ""));
                info.put("pp2p_cache_run_time", ProxyConfig.defaultValue);
                info.put("pp2p_cache_ts_down_size", String.valueOf(downloadedBytes));
                info.put("pp2p_cache_from_down_speed", String.valueOf(speed));
                info.put("pp2p_cache_from_down_ts_count", String.valueOf(totalTsCount));
                info.put("pp2p_cache_from_down_real_ts_count", String.valueOf(cachedSegments.size()));
                ProxyP2pUtil.report(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99868", info);
                deleteNoFinishTsFiles();
                notifyCacheResult();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Copy-path variant of the push record: it also marks any existing cache bean with
     * uploadCdnPush, builds a fresh push row from the current counters, and returns that row even
     * if saving throws, so callers never get null.
     */
    private CacheBean savePushCopyInfo() {
        CacheBean pushData = new CacheBean();
        try {
            CacheBean cacheBean = P2PCacheDao.getBean(vid);
            if (cacheBean != null && !TextUtils.isEmpty(cacheBean.videoId)) {
                cacheBean.isPublish = ProxyConfig.uploadCdnPush;
                P2PCacheDao.saveBean(cacheBean);
            } else {
                cacheBean = new CacheBean();
            }
            if (DebugFlags.verbose)
                OttLog.debug("pp2pcache_P2PLoadTsData", "savePushCopyInfoToPushDB");
            pushData.videoId = vid;
            pushData.vvCount = String.valueOf(totalTsCount);
            pushData.cdnSize = String.valueOf(downloadedBytes);
            pushData.p2pSize = "0";
            pushData.tsCount = String.valueOf(cachedSegments.size());
            pushData.quality = quality;
            pushData.m3u8Url = sourceUrl;
            pushData.isPublish = ProxyConfig.uploadCdnCopy;
            // Marked finished when fewer than 10 segments are missing, for example 120 total and
            // 112 cached gives "1"; because the early call runs with no segments cached yet, that
            // call gives "0" unless the playlist has fewer than 10 entries.
            pushData.isDownFinish = (totalTsCount - cachedSegments.size() < 10) ? "1" : "0";
            pushData.isExist = "1";
            pushData.isPrepush = ProxyConfig.uploadFromFlag;
            // Falls back to fixed JSON for dataInfo and sceneInfo when the video has no cache bean
            // or the bean's fields are empty.
            pushData.dataInfo = (!TextUtils.isEmpty(cacheBean.dataInfo)) ? cacheBean.dataInfo : "{\"from\":\"collection\"}";
            pushData.sceneInfo = (!TextUtils.isEmpty(cacheBean.sceneInfo)) ? cacheBean.sceneInfo : "{\"sceneId\":\"exper_one\"}";
            pushData.h265 = quality.startsWith("mp5") ? "1" : "0";
            pushData.reserve1 = "push";
            pushData.reserve2 = "cdn";
            pushData.date = !TextUtils.isEmpty(cacheBean.date) ? cacheBean.date : ProxyConfig.defaultValue;
            P2PPushDao.savePushData(pushData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushData;
    }

    /**
     * HTTP path: parses the playlist, filters segments, then downloads them in three passes: first
     * the slice picked by request.tsRegion, then the segments before it, then the segments after
     * it. The finally block reports, deletes unfinished files and notifies the listener just as
     * the copy path does.
     */
    private void loadM3u8FromHttp() {
        long startTime = System.currentTimeMillis();
        HlsMediaPlaylist hlsPlaylist = null;
        HttpNetTool.Response conn = null;
        try {
            conn = HttpNetTool.open(sourceUrl, buildRequestHeaders(null), true, HttpNetTool.SRC_TYPE.YOUKU);
            int responseCode = HttpNetTool.getResponseCode(conn);
            if (DebugFlags.verbose) {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp responseCode : " + responseCode);
            }
            if (HttpNetTool.isSuccess(conn)) {
                String url = conn.getBody();
                HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();
                hlsPlaylist = (HlsMediaPlaylist) hlsPlaylistParser.parse(Uri.parse(sourceUrl), HttpNetTool.getStream(conn), url, -1, -1);
            } else {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp failed.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp exception : " + e.getMessage());
        } finally {
            HttpNetTool.close(conn);
        }
        // Early push record written before downloading, overwritten by the call in the finally
        // block once the counts are final.
        savePushInfo();
        try {
            // Filtering happens once, up front, so indexes in segList, loop bounds and key
            // suffixes all refer to the filtered list.
            if (hlsPlaylist != null && !hlsPlaylist.isEmpty() && hlsPlaylist.isValid) {
                ArrayList<HlsMediaPlaylist.Segment> segList = new ArrayList<HlsMediaPlaylist.Segment>();
                for (HlsMediaPlaylist.Segment segment : hlsPlaylist.getSegments()) {
                    String url = segment.getUrl(hlsPlaylist.getBaseUrl());
                    //过滤广告 ts
                    if (!TextUtils.isEmpty(url) && (url.contains("ccode=0902") || url.contains("/ad/"))) {
                        continue;
                    }
                    segList.add(segment);
                }
                //ts切片数目
                totalTsCount = segList.size();
                saveM3u8ToLocal();
                int startIndex = 0;
                int endIndex = 0;
                int size = segList.size();
                try {
                    // tsRegion must be two comma-separated integers, each converted to an index by
                    // calcPercent against the filtered count; anything else, or a parse exception,
                    // leaves both indexes at 0.
                    if (!TextUtils.isEmpty(request.tsRegion)) {
                        String[] split = request.tsRegion.split(",");
                        if (split != null && split.length == 2) {
                            int start = CommonUtils.parseIntOrDefault(split[0], 0);
                            int end = CommonUtils.parseIntOrDefault(split[1], 0);
                            startIndex = P2PCacheUtils.calcPercent(start, size);
                            endIndex = P2PCacheUtils.calcPercent(end, size);
                            if (DebugFlags.verbose) {
                                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp convert startIndex : " + startIndex +
                                        " ,endIndex : " + endIndex + ", tsRegion[0]: " + split[0] + " ,tsRegion[1]:" + split[1] + " ,size : " + size);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    startIndex = 0;
                    endIndex = 0;
                }

                // Clamping: a start outside [0, size) becomes 0, a negative end becomes 0, and an
                // end at or past size becomes size. With no region both stay 0, so the first and
                // second passes do nothing and the third pass fetches 0..size-1.
                if (startIndex < 0) {
                    startIndex = 0;
                } else if (startIndex >= size) {
                    startIndex = 0;
                }

                // Worked case: size 100, startIndex 30, endIndex 60 runs 30..59 first, then 0..29,
                // then 60..99.
                if (endIndex < 0) {
                    endIndex = 0;
                } else if (endIndex >= size) {
                    endIndex = size;
                }

                if (DebugFlags.verbose) {
                    OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp startIndex : " + startIndex +
                            " ,endIndex : " + endIndex + " ,size : " + totalTsCount);
                }


                // index only advances after a segment was loaded; waiting retries the same segment
                for (int index = startIndex; index < endIndex; ) {
                    HlsMediaPlaylist.Segment segment = segList.get(index);
                    if (segment == null) {
                        continue;
                    }
                    String url = segment.getUrl(hlsPlaylist.getBaseUrl());
                    if (stopped.get()) {//停止下载
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp stop(break): segment url : ");
                        break;
                    }
                    //P2P网络不可用
                    if (!NetworkStateUtils.isP2PNetEnabled()) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp netenable(break):  ");
                        break;
                    }
                    //不需要开始，停止
                    if (P2PCacheUtils.isNoStartRegion()) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp noStartRegion(break): segment url : ");
                        break;
                    }
                    //正在播放
                    if (P2PCacheUtils.isPlaying()) {
                        if (!playingSaveEnabled.get()) {   //播放时不保存分片,则等待
                            waitSource(ProxyConfig.requestTimeout);
                            continue;
                        } else {
                            // When saving during playback is allowed, httpNetWait decides whether
                            // to hold off; while it reports true, the same segment is checked
                            // again without any pause here.
                            if (ProxyPreload.httpNetWait()) {
                                if (DebugFlags.detail) {
                                    OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp continue(isPlaying): segment url : ");
                                }
                                continue;
                            }
                        }
                    }
                    //磁盘不满足条件
                    if (P2PCacheUtils.isSaveCacheFull()) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp checkSaveCacheIsFull is true");
                        break;
                    }
                    //失败次数
                    if (failCount.get() > ProxyConfig.retryCount) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp failed count > 3(break): segment url : ");
                        break;
                    }
                    //异常次数
                    if (exceptionCount.get() > ProxyConfig.maxRetry) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp exception count > 3(break): segment url : ");
                        break;
                    }

                    // A fixed connectTimeout pause before each download; the speed formula in the
                    // finally block takes off this amount once per cached segment.
                    waitSource(ProxyConfig.connectTimeout);
                    //逐个ts下载
                    loadTs(url, index);
                    index++;
                }


                // Second pass covers the segments before the first slice; it only runs when the
                // region start was above 0 after clamping.
                if (startIndex > 0) {
                    for (int index = 0; index < startIndex; ) {
                        HlsMediaPlaylist.Segment segment = segList.get(index);
                        if (segment == null) {
                            continue;
                        }
                        String url = segment.getUrl(hlsPlaylist.getBaseUrl());
                        if (stopped.get()) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp stop(break): segment url : ");
                            break;
                        }
                        //P2P网络不可用
                        if (!NetworkStateUtils.isP2PNetEnabled()) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp netenable(break):  ");
                            break;
                        }
                        //不需要开始，停止
                        if (P2PCacheUtils.isNoStartRegion()) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp noStartRegion(break): segment url : ");
                            break;
                        }

                        //正在播放
                        if (P2PCacheUtils.isPlaying()) {
                            if (!playingSaveEnabled.get()) {
                                waitSource(ProxyConfig.requestTimeout);
                                continue;
                            } else {
                                if (ProxyPreload.httpNetWait()) {
                                    if (DebugFlags.detail) {
                                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp continue(isPlaying): segment url : ");
                                    }
                                    continue;
                                }
                            }
                        }
                        //磁盘不满足条件
                        if (P2PCacheUtils.isSaveCacheFull()) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp checkSaveCacheIsFull is true");
                            break;
                        }
                        //失败次数
                        if (failCount.get() > ProxyConfig.retryCount) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp failed count > 3(break): segment url : ");
                            break;
                        }
                        //异常
                        if (exceptionCount.get() > ProxyConfig.maxRetry) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp exception count > 3(break): segment url : ");
                            break;
                        }
                        waitSource(ProxyConfig.connectTimeout);
                        loadTs(url, index);
                        index++;
                    }
                }


                // Third pass covers the segments after the first slice, up to the end of the
                // filtered list.
                if (endIndex < size) {
                    for (int index = endIndex; index < size; ) {
                        HlsMediaPlaylist.Segment segment = segList.get(index);
                        if (segment == null) {
                            continue;
                        }
                        String url = segment.getUrl(hlsPlaylist.getBaseUrl());
                        if (stopped.get()) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp stop(break): segment url : ");
                            break;
                        }
                        //P2P网络不可用
                        if (!NetworkStateUtils.isP2PNetEnabled()) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp netenable(break):  ");
                            break;
                        }
                        //不需要开始，停止
                        if (P2PCacheUtils.isNoStartRegion()) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp noStartRegion(break): segment url : ");
                            break;
                        }

                        //正在播放
                        if (P2PCacheUtils.isPlaying()) {
                            if (!playingSaveEnabled.get()) {
                                waitSource(ProxyConfig.requestTimeout);
                                continue;
                            } else {
                                if (ProxyPreload.httpNetWait()) {
                                    if (DebugFlags.detail) {
                                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp continue(isPlaying): segment url : ");
                                    }
                                    continue;
                                }
                            }
                        }
                        if (P2PCacheUtils.isSaveCacheFull()) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp checkSaveCacheIsFull is true");
                            break;
                        }
                        if (failCount.get() > ProxyConfig.retryCount) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp failed count > 3(break): segment url : ");
                            break;
                        }
                        if (exceptionCount.get() > ProxyConfig.maxRetry) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp exception count > 3(break): segment url : ");
                            break;
                        }
                        waitSource(ProxyConfig.connectTimeout);
                        loadTs(url, index);
                        index++;
                    }
                }
            } else {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp hlsPlaylist is empty.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadM3U8FormHttp IOException  : " + e.getMessage());
        } finally {
            try {
                // Same speed formula as the copy path but without the clamp; a zero or negative
                // duration simply leaves speed at 0.
                long endTime = System.currentTimeMillis();
                long connectTime = cachedSegments.size();
                connectTime *= ProxyConfig.connectTimeout;
                endTime -= startTime;
                endTime -= connectTime;
                double speed = 0;
                if (endTime > 0) {
                    speed = ((double) downloadedBytes) / endTime;
                }
                HashMap<String, String> info = new HashMap<>();
                StringBuilder sb = new StringBuilder();
                sb.append("vid:").append(vid).append("_qua:").append(quality);
                info.put("pp2p_cache_info", sb.toString());
                // The returned push row feeds dataInfo and sceneInfo into the report, and the
                // write stores the final counters.
                CacheBean entity = savePushInfo();
                info.put("pp2p_cache_upload_cdn", ProxyConfig.uploadCdnPush);
                info.put("pp2p_cache_upload_from", String.valueOf(ProxyConfig.uploadFromFlag));
                info.put("pp2p_cache_dataInfo", String.valueOf(entity != null ? entity.dataInfo : ""));
                info.put("pp2p_cache_sceneInfo", String.valueOf(entity != null ? entity.sceneInfo : ""));
                info.put("pp2p_cache_ts_down_size", String.valueOf(downloadedBytes));
                info.put("pp2p_cache_run_time", ProxyConfig.defaultValue);
                info.put("pp2p_cache_from_down_speed", String.valueOf(speed));
                info.put("pp2p_cache_from_down_ts_count", String.valueOf(totalTsCount));
                info.put("pp2p_cache_from_down_real_ts_count", String.valueOf(cachedSegments.size()));
                ProxyP2pUtil.report(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99853", info);
                deleteNoFinishTsFiles(); //HTTP 清除未完成的缓存文件
                notifyCacheResult();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * HTTP-path variant of the push record, the same as savePushCopyInfo except that the push
     * row's isPublish is uploadCdnPush instead of uploadCdnCopy.
     */
    private CacheBean savePushInfo() {
        CacheBean pushData = new CacheBean();
        try {
            CacheBean cacheBean = P2PCacheDao.getBean(vid);
            if (cacheBean != null && !TextUtils.isEmpty(cacheBean.videoId)) {
                cacheBean.isPublish = ProxyConfig.uploadCdnPush;
                P2PCacheDao.saveBean(cacheBean);
            } else {
                cacheBean = new CacheBean();
            }
            if (DebugFlags.verbose)
                OttLog.debug("pp2pcache_P2PLoadTsData", "savePushInfoToPushDB");
            pushData.videoId = vid;
            pushData.vvCount = String.valueOf(totalTsCount);
            pushData.cdnSize = String.valueOf(downloadedBytes);
            pushData.p2pSize = "0";
            pushData.tsCount = String.valueOf(cachedSegments.size());
            pushData.quality = quality;
            pushData.m3u8Url = sourceUrl;
            pushData.isPublish = ProxyConfig.uploadCdnPush;
            pushData.isDownFinish = (totalTsCount - cachedSegments.size() < 10) ? "1" : "0";
            pushData.isExist = "1";
            pushData.isPrepush = ProxyConfig.uploadFromFlag;
            pushData.dataInfo = (!TextUtils.isEmpty(cacheBean.dataInfo)) ? cacheBean.dataInfo : "{\"from\":\"collection\"}";
            pushData.sceneInfo = (!TextUtils.isEmpty(cacheBean.sceneInfo)) ? cacheBean.sceneInfo : "{\"sceneId\":\"exper_one\"}";
            pushData.h265 = quality.startsWith("mp5") ? "1" : "0";
            pushData.reserve1 = "push";
            pushData.reserve2 = "cdn";
            pushData.date = !TextUtils.isEmpty(cacheBean.date) ? cacheBean.date : ProxyConfig.defaultValue;
            P2PPushDao.savePushData(pushData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushData;
    }

    /**
     * Picks the path: copy from P2P only when isNoStartRegion is true, remote copy is on and
     * nothing is playing; reset the polling timer when isNoStartRegion is true but copying is not
     * allowed; otherwise download over HTTP. After either load, a result above 10 cached segments
     * marks the cache bean, with isPublish "2" for a copy or isPrepush "1" for HTTP.
     */
    public void loadM3u8(CacheRequest request) {
        this.request = request;
        boolean isNoStartRegion = P2PCacheUtils.isNoStartRegion();
        boolean isPlaying = P2PCacheUtils.isPlaying();
        boolean isRemoteCopy = P2PCacheUtils.isRemoteCopy();
        if (DebugFlags.verbose) {
            OttLog.debug("pp2pcache_P2PLoadTsData", "loadM3U8 enter noStartRegion : " + isNoStartRegion + " ,isPlaying : " + isPlaying + " ,remoteCopy : " + isRemoteCopy);
        }
        boolean hasEnough = false;
        try {
            if (isNoStartRegion) {
                if (isRemoteCopy && !isPlaying) {
                    copyM3u8FromHttp();
                    // Checks failCount after the copy returns; the copy loop only exits with
                    // failCount above retryCount when failures ended it, and in that case the
                    // scheduler timer is reset.
                    if (failCount.get() > ProxyConfig.retryCount) {
                        //如果是因为失败了，重设定时
                        P2pCacheScheduler.getInstance().resetPollingTimer();
                    }
                    hasEnough = hasEnoughSegments();
                    if (hasEnough) {
                        CacheBean entity = P2PCacheDao.getBean(vid);
                        if (entity != null && !TextUtils.isEmpty(entity.videoId)) {
                            entity.isPublish = "2";
                            P2PCacheDao.saveBean(entity);
                        }
                    }
                } else {
                    //不进行远程拷贝，重设定时
                    P2pCacheScheduler.getInstance().resetPollingTimer();
                }
            } else {
                loadM3u8FromHttp();
                hasEnough = hasEnoughSegments();
                if (hasEnough) {
                    CacheBean entity = P2PCacheDao.getBean(vid);
                    if (entity != null && !TextUtils.isEmpty(entity.videoId)) {
                        entity.isPrepush = "1";
                        P2PCacheDao.saveBean(entity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Needs at least 11 cached segments; an empty or failed run returns false, so loadM3u8 leaves
     * the database bean unchanged.
     */
    private boolean hasEnoughSegments() {
        return cachedSegments.size() > 10;
    }


    /**
     * Deletes files in the video folder whose names contain vid and end in ".d", which this code
     * treats as unfinished segment files; it does nothing when initCache never set cacheDir.
     */
    private void deleteNoFinishTsFiles() {
        try {
            if (cacheDir != null) {
                File[] files = cacheDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Matching by contains(vid) also catches files of other qualities of the
                        // same video that share the folder prefix.
                        return !TextUtils.isEmpty(filename) && filename.contains(vid) && filename.endsWith(".d");
                    }
                });
                if (files != null && files.length != 0) {
                    for (File file : files) {
                        if (DebugFlags.verbose) {
                            OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]deleteNoFinishTsFile: " + file.getAbsolutePath());
                        }
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]deleteNoFinishTsFile Exception : " + e.getMessage());
        }
    }

    /**
     * Reports true when any file in the same folder starts with vid_quality and ends in .m3u8, and
     * the first one listed is non-empty; the cacheTime and count parts of the name are ignored.
     */
    private boolean isM3u8Exist(File file) {
        boolean isExist = false;
        try {
            if (file != null) {
                File[] files = file.getParentFile().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Because only the prefix is compared, an m3u8 written by an earlier run
                        // with a different segment count still counts as present.
                        return !TextUtils.isEmpty(filename) && filename.startsWith(vid + "_" + quality) && filename.endsWith(".m3u8");
                    }
                });
                if (files != null && files.length > 0 && files[0].length() > 0) {
                    isExist = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PLoadTsData", "isExist exception : " + e.getMessage());
        }
        return isExist;
    }


    /**
     * Writes a small m3u8 marker file whose body is M3u8Utils.convertUrl(sourceUrl), not the
     * playlist text; its name encodes vid, quality, ProxyConfig.defaultValue, cacheTime and the
     * segment count.
     */
    private void saveM3u8ToLocal() {
        String fileName = vid + "_" + quality + "_" + ProxyConfig.defaultValue + "_" + cacheTime + "_" + totalTsCount + ".m3u8";
        FileWriter fileWriter = null;
        try {
            File file = new File(cacheDir, fileName);
            // If a matching m3u8 already exists, only the timestamp of the path built above is
            // updated and nothing is rewritten.
            if (isM3u8Exist(file)) {
                file.setLastModified(System.currentTimeMillis());
                if (DebugFlags.verbose) {
                    OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]saveM3U8ToLocal is Exist : " + fileName + " ,file length : " + file.length() + " modify : " + file.lastModified());
                }
                return;
            }
            fileWriter = new FileWriter(file);
            String convert = M3u8Utils.convertUrl(sourceUrl);
            fileWriter.write(convert);
            if (DebugFlags.verbose) {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]saveM3U8ToLocal oldUrl : " + sourceUrl + "\n ,saveUrl : " + convert);
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]saveM3U8ToLocal write finish : " + fileName + ", totalCount : " + totalTsCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
            OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]saveM3U8ToLocal exception : " + e.getMessage());
        } finally {
            CommonUtils.closeQuietly(fileWriter);
        }
    }

    // copies one ts segment from the p2p layer into the local cache, retrying up to maxRetry times
    private void loadTsToCopy(String url, int index) {
        // needDelete stays true until a segment is confirmed complete, so each finally pass
        // deletes a partial file; writeDiskSize holds bytes still to be reported to
        // updateSaveCacheDataSize.
        boolean needDelete = true;
        boolean isStopDownload = false;
        long writeDiskSize = 0;
        if (P2PCacheUtils.isSaveCacheFull()) {
            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy checkSaveCacheIsFull is true");
            return;
        }
        int retry = 0;
        // Each trip through the do-while, including the ones that wait and continue, uses up one
        // of the maxRetry attempts, because continue jumps straight to the ++retry test.
        do {
            tsWriter = null;
            // When isNoStartRegion turns false the whole copy is stopped, not just this segment,
            // so copyM3u8FromHttp breaks at its next check.
            if (!P2PCacheUtils.isNoStartRegion()) {
                OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy stop(getIsNoStartRegion false)");
                stopped.set(true);
                break;
            }
            try {
                // Playback halts the P2P remote copy and waits requestTimeout; this costs an
                // attempt, so long playback can use up all the retries for this segment.
                if (P2PCacheUtils.isPlaying()) {
                    P2pWrapper.getInstance().stopRemoteCopy();
                    OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ")isPlaying, stopRemoteCopy");
                    waitSource(ProxyConfig.requestTimeout);
                    continue;
                }
                // Must match the key built in copyM3u8FromHttp's first pass exactly, or the P2P
                // layer would be asked for a key it was never given.
                String key = vid + "_" + quality + "_" + CommonUtils.md5(P2PCacheUtils.extractBaseName(url)) + "_" + index;
                File file = new File(cacheDir.getAbsolutePath(), key);
                // A non-empty file already on disk counts as cached with no check of its length,
                // so a later run skips it.
                if (file != null && file.length() > 0) {
                    if (DebugFlags.detail) {
                        OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ")file exist");
                    }
                    needDelete = false;
                    cachedSegments.add(key);
                    break;
                }
                tsWriter = new DiscCache(file, diskCache);
                // Fetches segment data by index and key from the P2P layer; a null result or a
                // non-positive size means it is not ready yet, so the attempt waits readTimeout
                // and retries.
                IP2p.ITsData tsData = P2pWrapper.getInstance().getTsData(index, key, 2);
                long length;
                if (tsData != null) {
                    length = tsData.getTsSize(2000);
                } else {
                    length = 0;
                }
                if (tsData == null || length <= 0) {
                    OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ") privateP2pTsData is null or length : " + length + " ,retry : " + retry);
                    waitSource(ProxyConfig.readTimeout);
                    continue;
                }
                // The disk manager may refuse the reservation; then stopped is set and the finally
                // block sends the stop notification, which also deletes unfinished files.
                isStopDownload = tsWriter.reserveSpace(length);
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ") privateP2pTsData : " + tsData + " ,isStopDownload : " + isStopDownload + " ,length : " + length);
                if (isStopDownload) {
                    stopped.set(true);
                    break;
                }
                // Always true at this point because of the check above, so the else branch that
                // counts a failure is never taken.
                if (tsData != null && length > 0) {
                    failCount.set(0);
                    InputStream stream = new P2pTsInputStream(tsData, 0);
                    long offset = 0;
                    // The copy buffer is ten times the buffer size used for HTTP downloads.
                    byte[] buffer = new byte[ProxyConfig.bufferSize * 10];
                    while (true) {
                        int read = stream.read(buffer, 0, buffer.length);
                        if (read == -1) {
                            break;
                        }
                        // Playback that starts mid-copy halts the remote copy and leaves a partial
                        // file, which then fails the completeness test and is deleted in finally.
                        if (tsData != null && P2PCacheUtils.isPlaying()) {
                            P2pWrapper.getInstance().stopRemoteCopy();
                            OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ") stopRemoteCopy, because is playing");
                            break;
                        }
                        tsWriter.append(buffer, read);
                        offset += read;
                        // Reading stops as soon as the expected size is reached, without waiting
                        // for end of stream, so bytes past length are never written.
                        if (offset == length) {
                            break;
                        }
                        if (stopped.get()) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ") stop(break) length : " + length + " ,offset : " + offset);
                            break;
                        }
                        if (!P2PCacheUtils.isNoStartRegion()) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ") getIsNoStartRegion(break) length : " + length + " ,offset : " + offset);
                            break;
                        }
                    }
                    // Bytes count toward downloadedBytes and the saved-size total even when the
                    // segment is later deleted as incomplete.
                    downloadedBytes += offset;
                    writeDiskSize += offset;
                    boolean isDownloadFinish = length == offset;
                    tsWriter.complete();
                    boolean isWriteFinish;
                    // With md5 encryption on, the writer holds a header of tsHeaderSize bytes
                    // before the data, so a complete file is header plus length; for example, a
                    // 16-byte header and 500000 bytes of data give 500016.
                    if (P2PCacheUtils.isMd5Encrypt()) {
                        isWriteFinish = tsWriter.available() == ProxyConfig.tsHeaderSize + length;
                    } else {
                        isWriteFinish = tsWriter.available() == length;
                    }
                    OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "] pp2plookup loadTsToCopy(" + index + ") length : " + length + " ,offset : " + offset + " ,isDownloadFinish : " + isDownloadFinish + " ,isWriteFinish : " + isWriteFinish);
                    // Only a segment that the writer marks complete, and whose read count and file
                    // size both match, is kept and recorded; anything else is deleted in finally
                    // and, if attempts remain, tried again.
                    if (tsWriter.isCompleted() && isDownloadFinish && isWriteFinish) {
                        needDelete = false;
                        cachedSegments.add(key);
                        break;
                    }
                } else {
                    OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ")failed.");
                    failCount.getAndIncrement();
                }
            } catch (IOException e) {
                e.printStackTrace();
                exceptionCount.getAndIncrement();
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ") exception.");
            } catch (ProxyCacheException e) {
                e.printStackTrace();
                exceptionCount.getAndIncrement();
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "] loadTsToCopy(" + index + ")ProxyCacheException.");
            } finally {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "] loadTsToCopy(" + index + ") writeDiskSize : " + writeDiskSize);
                if (writeDiskSize > 0) {
                    P2PCacheUtils.updateSaveCacheDataSize(writeDiskSize);
                    writeDiskSize = 0;
                }
                // Runs on every attempt, including the wait-and-continue ones, so the writer
                // opened in this attempt is always closed before the next one creates a new
                // DiscCache.
                if (tsWriter != null) {
                    tsWriter.close();
                }
                if (needDelete && tsWriter != null) {
                    tsWriter.delete();
                }
                // A refused reservation calls notify on this loader with an empty delete list,
                // which runs stop2 and the listener's onEvent.
                if (isStopDownload) {
                    OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ") isStopDownload  true >::< ");
                    notify(new ArrayList<String>(), vid, isStopDownload);
                }
            }
        } while (++retry < maxRetry);
        // retry only reaches maxRetry when every attempt ended without a break; a success, a stop
        // or a refused reservation exits early with retry below maxRetry.
        if (retry == maxRetry) {
            OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTsToCopy(" + index + ")failed. ,retry : " + retry);
            failCount.getAndIncrement();
        }
    }

    // downloads one ts segment over http into the local cache
    private void loadTs(String url, int index) {
        // Downloads one segment over HTTP in a single attempt and never retries here; the caller's
        // loop moves to the next index after each call, whatever the result.
        HttpNetTool.Response conn = null;
        boolean needDelete = true;
        long writeDiskSize = 0;
        // Returns before touching the network, so a full disk does not count as a failure and the
        // caller's own full-disk check ends the loop.
        if (P2PCacheUtils.isSaveCacheFull()) {
            if (DebugFlags.verbose) {
                OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTs checkSaveCacheIsFull is true");
            }
            return;
        }
        boolean isStopDownload = false;
        tsWriter = null;
        try {
            // Same key format as the copy path, built from the filtered index, so a segment cached
            // by either path is found by the other when indexes match.
            String key = vid + "_" + quality + "_" + CommonUtils.md5(P2PCacheUtils.extractBaseName(url)) + "_" + index;
            File file = new File(cacheDir.getAbsolutePath(), key);
            if (file != null && file.length() > 0) {
                if (DebugFlags.detail) {
                    OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]LoadTs(" + index + ")file exist");
                }
                needDelete = false;
                cachedSegments.add(key);
                return;
            }
            tsWriter = new DiscCache(file, diskCache);
            conn = HttpNetTool.open(url, buildRequestHeaders(null), false, HttpNetTool.SRC_TYPE.YOUKU);
            int responseCode = HttpNetTool.getResponseCode(conn);
            long length = HttpNetTool.getContentLength(conn);
            // Space is reserved from the Content-Length before the response code is checked; a
            // refusal stops the whole loader through the stopped flag and the notify call in
            // finally.
            isStopDownload = tsWriter.reserveSpace(length);
            if (DebugFlags.verbose) {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTs(" + index + ") responseCode : " + responseCode + " ,isStopDownload : " + isStopDownload + " ,length : " + length);
            }
            if (isStopDownload) {
                stopped.set(true);
                return;
            }
            // A bad status or a missing length counts as one failure; several in a row push
            // failCount above retryCount and end the caller's loop.
            if (!HttpNetTool.isSuccess(conn) || length <= 0) {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "] loadTs(" + index + ")failed.");
                failCount.getAndIncrement();
                return;
            }
            // A good response resets the consecutive failure count even if the body later turns
            // out to be short.
            failCount.set(0);
            InputStream stream = HttpNetTool.getStream(conn);
            long offset = 0;
            byte[] buffer = new byte[ProxyConfig.bufferSize];
            while (true) {
                // Checked before every read, so stop2 or a refused reservation elsewhere cuts the
                // transfer short and the partial file is deleted in finally.
                if (stopped.get()) {
                    OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTs(" + index + ") stop(break) length : " + length + " ,offset : " + offset);
                    break;
                }
                // If saving during playback is turned off, the segment is dropped; otherwise,
                // while httpNetWait reports true, the loop keeps checking without reading any
                // data.
                if (P2PCacheUtils.isPlaying()) {
                    if (!playingSaveEnabled.get()) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTs(" + index + ") no save(break) length : " + length + " ,offset : " + offset);
                        break;
                    }
                    if (ProxyPreload.httpNetWait()) {
                        if (DebugFlags.detail) {
                            OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTs(" + index + ") httpNetWait(continue) length : " + length + " ,offset : " + offset);
                        }
                        continue;
                    }
                }
                // End of stream before length bytes leaves offset short, so isDownloadFinish is
                // false and the file is deleted.
                int read = stream.read(buffer, 0, buffer.length);
                if (read < 0) {
                    OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTs(" + index + ") no data length : " + length + " ,offset : " + offset);
                    break;
                }
                tsWriter.append(buffer, read);
                offset += read;
                // Exact equality ends the read; with a 500000-byte length, reads of 8192 bytes end
                // once offset hits 500000.
                if (length == offset) {
                    if (DebugFlags.verbose) {
                        OttLog.error("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTs(" + index + ") finish length : " + length + " ,offset : " + offset);
                    }
                    break;
                }
            }
            downloadedBytes += offset;
            writeDiskSize += offset;
            boolean isDownloadFinish = length == offset;
            tsWriter.complete();
            boolean isWriteFinish;
            // Same header rule as loadTsToCopy: an encrypted file must hold tsHeaderSize plus
            // length bytes to count as complete.
            if (P2PCacheUtils.isMd5Encrypt()) {
                isWriteFinish = tsWriter.available() == ProxyConfig.tsHeaderSize + length;
            } else {
                isWriteFinish = tsWriter.available() == length;
            }
            if (DebugFlags.verbose) {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "] pp2plookup loadTs(" + index + ") length : " + length + " ,offset : " + offset + " ,isDownloadFinish : " + isDownloadFinish + " ,isWriteFinish : " + isWriteFinish);
            }
            // Keys are added only for complete files; incomplete ones keep needDelete true and are
            // removed in finally.
            if (tsWriter.isCompleted() && isDownloadFinish && isWriteFinish) {
                needDelete = false;
                cachedSegments.add(key);
            }
        } catch (IOException e) {
            e.printStackTrace();
            exceptionCount.getAndIncrement();
            OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "] loadTs(" + index + ") exception.");
        } catch (ProxyCacheException e) {
            e.printStackTrace();
            exceptionCount.getAndIncrement();
            OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]  loadTs(" + index + ")ProxyCacheException.");
        } finally {
            if (DebugFlags.verbose) {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "] loadTs(" + index + ")writeDiskSize : " + writeDiskSize);
            }
            // Reported even for segments that are later deleted, since writeDiskSize counts bytes
            // written rather than bytes kept.
            if (writeDiskSize > 0) {
                P2PCacheUtils.updateSaveCacheDataSize(writeDiskSize);
            }
            HttpNetTool.close(conn);
            if (tsWriter != null) {
                tsWriter.close();
            }
            // Runs after close, so the writer's file is closed before it is deleted.
            if (needDelete && tsWriter != null) {
                tsWriter.delete();
            }
            if (isStopDownload) {
                OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]loadTs(" + index + ") isStopDownload  true >::< ");
                notify(new ArrayList<String>(), vid, isStopDownload);
            }
        }
    }

    /**
     * Timed pause on the private lock; it returns after the timeout unless the lock is notified
     * first. An interrupt becomes an IOException, which callers treat as an exception in the
     * segment loop.
     */
    private void waitSource(long readTimeout) throws IOException {
        synchronized (waitLock) {
            try {
                waitLock.wait(readTimeout);
            } catch (InterruptedException e) {
                throw new IOException("sequence[" + sequence + "]Waiting source data is interrupted!", e);
            }
        }
    }


    /**
     * Sets the stop flag at once so running loops exit at their next check, then deletes
     * unfinished segment files on the P2P thread pool without blocking the caller.
     */
    public void stop2() {
        OttLog.debug("pp2pcache_P2PLoadTsData", "stop");
        stopped.set(true);
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                deleteNoFinishTsFiles();
            }
        });
    }

    /**
     * Runs the listener on the P2P thread pool after a load finishes; the run counts as complete
     * when the missing count is from 0 up to, but not including, ProxyConfig.maxConnections.
     */
    private void notifyCacheResult() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    boolean isAllDownloadFinish = false;
                    // Worked case: 100 total and 97 cached leaves 3 missing, which is complete
                    // when maxConnections is above 3; a negative gap from duplicate keys is not
                    // counted as complete.
                    if (totalTsCount - cachedSegments.size() < ProxyConfig.maxConnections && (totalTsCount - cachedSegments.size()) >= 0) {
                        isAllDownloadFinish = true;
                    }

                    if (DebugFlags.verbose) {
                        OttLog.debug("pp2pcache_P2PLoadTsData", "sequence[" + sequence + "]onCache  isAllDownloadFinish :  " + isAllDownloadFinish + " ,tsCount : " + totalTsCount + " ,size : " + cachedSegments.size());
                    }
                    listener.onCache(vid, sourceUrl, cachedSegments, isAllDownloadFinish, totalTsCount);
                }
            }
        });
    }

    /**
     * Removes the given entries from the push database first and then tells the listener, both on
     * the P2P thread pool; the parameters are final so the Runnable can capture them.
     */
    private void notifyEvent(final ArrayList<String> deleteList, final String vid, final boolean isStopDownload) {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                deleteVidsFromPushDb(deleteList);
                if (listener != null) {
                    listener.onEvent(deleteList, vid, isStopDownload);
                }
            }
        });
    }

    /**
     * Every request asks for a fresh, uncached response on a connection that is closed afterwards;
     * with the null argument that every call here passes, no Range header is added.
     */
    private static Map<String, String> buildRequestHeaders(Map<String, String> extraHeader) {
        Map<String, String> headHeaders = new HashMap<String, String>();
        headHeaders.put("Cache-Control", "no-cache,no-store");
        headHeaders.put("Pragma", "no-cache");
        headHeaders.put("Connection", "close");
        String userAgent = CommonUtils.getUserAgent(extraHeader);
        headHeaders.put("User-Agent", userAgent);
        // A Range header is copied only when the extra map provides one, so partial requests are
        // possible only for callers that pass it.
        if (extraHeader != null && extraHeader.containsKey("Range")) {
            headHeaders.put("Range", extraHeader.get("Range"));
        }
        return headHeaders;
    }

    /**
     * Deletes push rows by each entry, treating every string as a video id; empty entries are
     * skipped, and an exception ends the loop without being rethrown.
     */
    private void deleteVidsFromPushDb(ArrayList<String> deleteList) {
        if (deleteList != null && deleteList.size() > 0) {
            try {
                // The loop walks a copy, so its count and entries do not change if the caller's
                // list changes while deletion runs.
                ArrayList<String> list = new ArrayList<String>();
                list.addAll(deleteList);
                if (list != null && list.size() > 0) {
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        String vid_qua = list.get(i);
                        if (DebugFlags.verbose) {
                            OttLog.debug("pp2pcache_P2PLoadTsData", "deleteVIDInfoFromPushDB vid_qua : " + vid_qua);
                        }
                        if (!TextUtils.isEmpty(vid_qua)) {
                            P2PPushDao.deleteByVideoId(vid_qua);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback from the disk-usage managers and from the segment loaders: a stop request halts
     * this loader and cleans unfinished files, and the delete list is always passed on to
     * notifyEvent.
     */
    @Override
    public void notify(ArrayList<String> deleteList, String vid, boolean isStopDownload) {
        if (DebugFlags.detail) {
            OttLog.debug("pp2pcache_P2PLoadTsData",
                    "sequence[" + sequence + "]" + "DiskUsage notify " + " vid : " + vid + " ,isStopDownload : " + isStopDownload + " deleteList : " + ((deleteList != null) ? deleteList.size() : 0));
        }
        // Stopping comes first so the loops stop writing before the listener hears about the
        // event.
        if (isStopDownload) {
            stop2();
        }
        if (DebugFlags.verbose) {
            OttLog.debug("pp2pcache_P2PLoadTsData", "notify : delete : " + P2PCacheUtils.describeList(deleteList));
        }
        notifyEvent(deleteList, vid, isStopDownload);
    }


}
