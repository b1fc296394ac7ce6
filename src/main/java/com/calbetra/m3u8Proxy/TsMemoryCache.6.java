/*
 * Downloads one TS segment of a playlist into memory for a proxy session and records how it went.
 * A call picks a source in order: a matching first-segment preload, P2P data (local cache, then
 * remote peers), an edge PCDN address, a backup address, and finally plain HTTP, which may use a
 * multi-connection "sniff" mode. Per-instance maps and counters are shared with readers and are
 * guarded by synchronized(this); each TsFile is guarded by its own monitor. A download is dropped
 * as soon as tsFile.allowedIndex changes. Completed segments update bandwidth, source-switch and
 * cache-saving state, and every attempt ends with a slow-speed check.
 */
package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheMgr;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2pUploadStats;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UtWrapper;
import com.edge.pcdn.PcdnManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * [业务逻辑]Ts内存缓存文件
 */
public class TsMemoryCache {

    /**
     * Tag passed to every OttLog call in this class; it is public and mutable, so changing it
     * changes the tag for all instances.
     */
    public static String logTag = "TsMemoryThread";
    public static int instanceCount = 0;
    private static long lastReleaseTime = 0L;
    private static int sharedCounter = 0;
    private static int lastSessionId = -1;
    /**
     * Combined with currentProgram, the segment's base-name key and its real P2P index to form the
     * key used for P2P cache lookups and saves.
     */
    private String vid;
    private String currentProgram;
    /**
     * Turns P2P use on. For a session where isHls is true, it is cleared for good when
     * P2PCacheUtils reports a special device.
     */
    private boolean usePp2p;
    /**
     * Together with usePp2p, decides whether the open type is 2 or 4. It is also required before
     * the local P2P cache is tried.
     */
    private boolean flagPp2p;
    /**
     * Checked only when usePp2p is false; it sets open type 1 once more than three segments have
     * entries in cachedPositions.
     */
    private boolean flagPcdn;
    /**
     * Equals totalTsSize divided by the number of finished segments. The slow-speed check uses it
     * as the expected size when the content length is unknown.
     */
    private int averageTsSize;
    /**
     * Maps segment index to its completed TsFile. An index already present makes downloadTs return
     * at once. Saving to the extended buffer walks it by position in key order.
     */
    private SparseArray<TsFile> finishedTs;
    /**
     * Maps segment index to a per-segment time value. Its size must exceed 3 before P2P, PCDN or
     * an open type applies, and its last entries feed the bandwidth estimate.
     */
    private SparseIntArray cachedPositions;
    /**
     * Filled only for completed segments that needed retries; it holds retryCount + 1, so one
     * retry is stored as 2.
     */
    private SparseIntArray retryCounts;
    /**
     * Maps segment index to content length, written once when the size is first learned. It is
     * joined with cachedPositions to compute bandwidth.
     */
    private SparseIntArray tsSizes;
    /**
     * Running total of the sizes of completed segments; it only grows.
     */
    private int totalTsSize;
    private TsFile readingTs;
    /**
     * Segments kept across a seek; they are released oldest first, from index 0.
     */
    private ArrayList<TsFile> keptTsList;
    /**
     * A value of 0 or more means a seek is pending. It stops the preload wait and makes downloadTs
     * give up after the preload step.
     */
    private int seekTarget;
    private boolean stopped;
    private long lastActiveTime;
    private int readIndex;
    private int writeIndex;
    /**
     * Index of a segment the player asked for that failed. When suspendOnErrorTs is set, downloads
     * stop while this index is in errorFileList or chunkedTsList.
     */
    private int errorRequestIndex;
    /**
     * Sniff mode is tried only while both closed and cancelled are false.
     */
    private boolean closed;
    private boolean cancelled;
    private boolean paused;
    /**
     * Index that last raised a slow warning on neither P2P nor PCDN. It is reset to -1 after a
     * CDN-level completion when resetCdnSlowIndex is set.
     */
    private int cacheCheckIndex;
    /**
     * Holds the index that last raised a slow warning while using PCDN, so each segment warns at
     * most once for that source.
     */
    private int lastSeekCount;
    /**
     * Holds the index that last raised a slow warning while using P2P data, so each segment warns
     * at most once for that source.
     */
    private int errorCount;
    private int seekIndex;
    /**
     * Subtracted from the current time and compared with loadedDuration to estimate how much
     * playback is buffered ahead.
     */
    private long startTime;
    /**
     * Sum, in milliseconds, of the durations of completed segments (calCostTime / 1000 each).
     */
    private long loadedDuration;
    private long lastCheckTime;
    private int retryTotal;
    /**
     * Total bytes received across all attempts, partial ones included. Source-switch sizes are
     * measured against it.
     */
    private long totalDownloaded;
    private long p2pDownloaded;
    /**
     * Latest detail string read from PcdnManager after a PCDN download.
     */
    private String pcdnDetail;
    /**
     * Baseline for the next source-switch report. It is set to totalDownloaded minus the size of
     * the segment that caused the switch, so that segment's bytes count toward the new source.
     */
    private long lastSourceSwitchBytes;
    /**
     * bufferLevel of the last completed segment's source: 0 for CDN or backup, 1 for PCDN, 2 for
     * P2P.
     */
    private int currentSource;
    /**
     * Copy of the TsFile whose playlist segment could not be found; the same copy is also put in
     * errorFileList.
     */
    TsFile currentTs;
    private SparseArray<TsFile> errorFileList;
    /**
     * Indices whose HTTP response had chunked Transfer-Encoding; those downloads are dropped, and
     * the list can suspend later downloads.
     */
    private ArrayList<Integer> chunkedTsList;
    private int[] tsIndexRange;
    private boolean uploadDisabled;
    /**
     * Lowered when the memory pool can hold fewer segments of the current size than this value.
     */
    private float downloadTsCountWhenLoading;
    private boolean resetCdnSlowIndex;
    /**
     * Added to ProxyConfig.maxRetryCount to split a segment's duration into per-retry waits for a
     * super peer.
     */
    private int maxPp2pRetry;
    /**
     * Milliseconds to wait before returning to retry P2P when live P2P has no data but the buffer
     * is still large enough.
     */
    private int p2pWaitTime;
    private boolean seekKept;
    /**
     * Count of slow downloads; it must pass configured minimums before sniff mode or
     * extended-buffer saving is used.
     */
    private int slowSpeedCount;
    private boolean liveMemoryReserved;
    /**
     * Allows the sniff multi-connection mode, subject to slowSpeedCount and config.
     */
    private boolean useSniff;
    /**
     * Buffer limit checked in the live P2P branch when isHls is false.
     */
    private int p2pBufferThreshold;
    /**
     * The pairs (hotVideoId, hotVideoIdBySavingTime) and (hotShowId, hotShowIdBySaving) decide
     * whether a completed segment is saved to the P2P cache.
     */
    private boolean hotVideoId;
    private boolean hotShowIdBySaving;
    private boolean hotVideoIdBySavingTime;
    private boolean hotShowId;
    private boolean released;
    /**
     * Tracks whether uploadCallback is registered with P2pWrapper. Every change to it is paired
     * with setting or clearing the callback.
     */
    private boolean flagAv;
    /**
     * Segment currently served to P2P peers. If its index matches a segment whose size has just
     * become known, the thread waiting on that TsFile is notified.
     */
    private TsDataAdapter tsDataAdapter;
    private IP2p.IUploadCallback uploadCallback;
    /**
     * Key used for playlist lookups, preload matching, event marks and stat reports.
     */
    private final int sessionId;
    /**
     * When true, the live settings and the live P2P path are used; when false, the on-demand
     * settings and the local P2P cache are used.
     */
    private final boolean isHls;
    private final String videoUrl;
    private final String playList;
    private final boolean isLocal;
    /**
     * When true, P2P is always tried, missing data leads to a short wait and retry, and no stats
     * are reported.
     */
    private final boolean isSuperPeer;
    private final HttpNetTool.SRC_TYPE httpNetType;
    /**
     * Lets the preload wait stop after the segment's estimated duration, and together with
     * rangeOnBreakWait forces Range requests.
     */
    private final boolean allowBreakWait;

    /**
     * 内存缓存下载控制
     */
    private static class DownloadControl {
        private boolean _canceled = false;
        private boolean _ended = false;
        private boolean _errored = false;
        /**
         * Set to the high-performance stream when that reader is used, so the holder of this
         * control can reach the stream while it is being read.
         */
        private TsMemoryHighStream _stream = null;
    }

    /**
     * P2P Ts文件提供者
     */
    private class TsDataAdapter implements IP2p.ITsData {

        /**
         * Segment exposed to peers; it must be set before getIndex is called.
         */
        private TsFile tsFile;

        /**
         * Returns the index of the held segment; downloadTs compares it with the segment being
         * sized.
         */
        public int getIndex() {
            return tsFile.index;
        }
    }

    /**
     * Filled by readTsStream or readTsStreamHigh. estimateShort ends the download early, slowSpeed
     * is passed to the P2P data, and timeStart is the base for the read duration and the wait
     * value.
     */
    private static class DownloadResult {
        boolean estimateShort = false;
        boolean slowSpeed = false;
        long timeStart = 0L;
    }

    /**
     * Makes one attempt to fill tsFile. Every early return leaves the segment for the caller to
     * try again, sometimes with tsFile.reopen set. A change of tsFile.allowedIndex from the value
     * captured at entry means the attempt was dropped, and each stage checks for that. Failures
     * are recorded in tsFile.errorExtra and tsFile.stats instead of being thrown.
     */
    private void downloadTs(TsFile tsFile, DownloadControl control) {
        if (tsFile == null) {
            return;
        }

        // 初始化等待时间
        tsFile.waitMillis = 0L;

        // 任务序号
        final int sequences = tsFile.allowedIndex;

        // Looked up outside the lock. A missing segment is treated as an error, not a retry: a
        // copy is stored in errorFileList.
        final HlsMediaPlaylist.Segment tsSegment = M3u8Data.getSegment(sessionId, tsFile.index);
        synchronized (this) {
            if (tsSegment == null) {
                OttLog.error(logTag, "downloadTs: invalid argument");
                this.currentTs = copyTsFile(tsFile);
                this.errorFileList.put(this.currentTs.index, this.currentTs);
                return;
            }
            // Stops a duplicate download when another attempt has already completed this index.
            if (this.finishedTs.get(tsFile.index) != null || tsFile.isComplete()) {
                OttLog.debug(logTag, "downloadTs: already finished(" + tsFile.index + ")");
                return;
            }
        }

        // 获取Ts下载路径
        final String downloadTsUrl = tsSegment.getUrl(playList);
        // Stored so it can be compared with the preloaded URL and used in P2P keys.
        tsFile.url = downloadTsUrl; // 暂存url

        // Range resume is allowed only outside the ProxyP2pTest playback type and only when the
        // live or on-demand config enables it.
        final boolean isExceedHttpRangeSize = (!ProxyP2pTest.isCurrentPlaybackType(sessionId))
            && (isHls ? ProxyConfig.liveRangeEnabled : ProxyConfig.vodRangeEnabled);

        // 预估时间
        final long calCostTime = (long) (tsSegment.duration * 1000000);

        // 使用P2P播放
        if (isHls && this.usePp2p) {
            // disable pp2p for special devices
            if (P2PCacheUtils.isSpecialDevice()) {
                // This turns P2P off for the rest of the instance, not just this segment.
                this.usePp2p = false;
                // The upload callback is removed along with P2P so flagAv keeps matching the
                // registration.
                if (this.flagAv) {
                    this.flagAv = false;
                    P2pWrapper.getInstance().setUploadCallback((IP2p.IUploadCallback) null);
                }
                OttLog.info(logTag, "disable pp2p for special utdid");
            }
        }

        // 使用P2P播放
        boolean willUsePp2p = (this.isSuperPeer ? true : willUsePp2p(tsFile, tsSegment.sequence));
        // 判断广告ts文件类型
        final boolean isAdts = downloadTsUrl != null && (downloadTsUrl.indexOf("ccode=0902&") > 0 || downloadTsUrl.indexOf("/ad/") > 0);
        // Segments whose URL has either ad marker never use P2P unless this node is a super peer.
        if ((!this.isSuperPeer) && isAdts) {
            // 暂停走P2P
            willUsePp2p = false;
        }
        // PCDN is considered only when P2P is not chosen.
        final boolean willUsePrivateP2P = ((!willUsePp2p) && canUsePrivateP2p(tsFile, tsSegment.sequence));

        // The cached backup URL is read only for plain downloads; the P2P fallback reads it again
        // later if needed.
        String backupTsUrl = ((willUsePp2p || willUsePrivateP2P) ? null : readCachedTs(tsFile, tsSegment.sequence));
        // 看看是否有来自带外传输的文件
        final FirstTsPreloader ftsLoader = FirstTsPreloader.getInstance();
        if (ftsLoader != null) {
            TsFile ftsFile = FirstTsPreloader.getSegments();
            OttLog.debug(logTag, "downloadTs: tsIndex(" + tsFile.index + ") meets preload=" + ftsFile);
            int savedTsCacheSize = 0;
            // The preload is used only when it is for the same session and the same segment index.
            if (ftsFile != null && ftsLoader.getPreloadId() == sessionId && tsFile.index == ftsFile.index) {
                if (!ftsFile.isComplete()) {
                    // 还未下完则开始同步
                    synchronized (ftsLoader) {
                        // 等待直到Ts下载完成
                        final long timeBegin = System.currentTimeMillis();
                        // Copies the preloader's progress into tsFile every tick so readers see it
                        // grow. The loop ends when the preload finishes, the attempt is dropped,
                        // or a seek is requested. With allowBreakWait it also ends after the
                        // budget, for example 10,000 ms for a duration of 10.
                        while (!ftsLoader.isFinished() && (sequences == tsFile.allowedIndex) && (this.seekTarget < 0)) {
                            // 等待过程中同步状态值
                            synchronized (tsFile) {
                                tsFile.waitMillis = ftsFile.waitMillis;
                                tsFile.blocks.clear();
                                tsFile.blocks.addAll(ftsFile.blocks);
                                tsFile.downloaded = ftsFile.downloaded;
                                tsFile.size = ftsFile.size;
                            }
                            // 超过预估时间， 断开等待
                            if (((System.currentTimeMillis() - timeBegin) > (calCostTime / 1000L)) && this.allowBreakWait) {
                                break;
                            }
                            try {
                                // wait releases the ftsLoader monitor, which lets the preloader
                                // report progress while this thread waits.
                                ftsLoader.wait(50L);
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
                // 同步带外缓存数据至tsFile
                TsInputStream inputStream;
                synchronized (this) {
                    // 取出当前读取的输入流
                    inputStream = findTask(tsFile.index);
                }
                // 同步预取数据
                synchronized (ftsFile) {
                    synchronized (tsFile) {
                        // A closed tsFile is not overwritten, so data never appears on a segment
                        // its reader has closed.
                        if (!tsFile.closed) {
                            tsFile.waitMillis = ftsFile.waitMillis;
                            // 同步读取块
                            tsFile.blocks.clear();
                            tsFile.blocks.addAll(ftsFile.blocks);
                            // 有效缓存量
                            savedTsCacheSize = ftsFile.blocks.size();
                            tsFile.downloaded = ftsFile.downloaded;
                            tsFile.size = ftsFile.size;
                            // 设置其他相关数据
                            tsFile.downloadCost = ftsFile.downloadCost;
                            tsFile.redirectUrl = ftsFile.redirectUrl;
                            tsFile.stats.putAll(ftsFile.stats);
                            tsFile.responseHeaders = ftsFile.responseHeaders;
                        }
                    }
                    if (inputStream != null) {
                        // 替换输入流信息
                        inputStream.replaceTsFile(tsFile);
                    }
                }
                // A different preload URL is only logged; the copied data is kept.
                if (!tsFile.url.equals(ftsFile.url)) {
                    OttLog.info(logTag, "downloadTs: first ts url changed from '" + tsFile.url + "' to preload url '" + ftsFile.url + "'");
                }
                OttLog.debug(logTag, "downloadTs: tsIndex(" + tsFile.index + ") preload status=" + tsFile);
            }

            // 停止加载
            FirstTsPreloader.stop(this.sessionId, savedTsCacheSize);

            // A partial preload falls through to the network, which resumes from tsFile.downloaded
            // if Range is used.
            if (tsFile.isComplete() || (sequences != tsFile.allowedIndex) || (this.seekTarget >= 0)) {
                // sequences与tsFile不相等表示放弃
                return;
            }
        }

        OttLog.debug(logTag, "downloadTs: enter tsIndex(" + tsFile.index + "), pcdn=" + willUsePrivateP2P + " ,pp2p : " + willUsePp2p + "; downloadTsUrl: " + downloadTsUrl);
        // 开始时间
        final long timeStart = System.currentTimeMillis();
        long timeBuffer = 0L;
        boolean readCacheResult = false;
        IP2p.ITsData privateP2pTsData = null;
        String tsUrl = "";
        // This key is built only for logging here; the P2P branches build the same key again for
        // their own lookups.
        if (DebugFlags.logTsUrl) {
            tsUrl = this.vid + "_" + this.currentProgram + "_" + CommonUtils.toKey(P2PCacheUtils.extractBaseName(downloadTsUrl)) + "_" + getRealPp2pIndex(tsFile.index);
            OttLog.debug(logTag, "downloadTs: enter tsIndex(" + tsFile.index + "), tsUrl=" + tsUrl);
        }

        try {
            // Checks the local P2P cache only on the first attempt (sequences 0), for non-ad
            // on-demand segments, when P2P is not blocked and the cache is enabled. Any exception
            // just leaves privateP2pTsData null.
            if (!isAdts && sequences == 0 && !isHls && this.usePp2p && this.flagPp2p && !this.isSuperPeer && !ProxyP2pUtil.isP2pBlocked()
                && !P2PCacheUtils.isSpecialDevice() && !P2PCacheUtils.isCacheDisabled()) {
                int realVid2pVideoIndex = getRealPp2pIndex(tsFile.index);
                tsUrl = this.vid + "_" + this.currentProgram + "_" + CommonUtils.toKey(P2PCacheUtils.extractBaseName(downloadTsUrl)) + "_" + realVid2pVideoIndex;
                privateP2pTsData = P2PCacheMgr.getInstance().getTsData2(this.vid, this.currentProgram, realVid2pVideoIndex, tsUrl);

                // A local-cache hit marks the segment so it is not saved back to the extended
                // buffer or the P2P cache.
                if (privateP2pTsData != null) {
                    readCacheResult = true;
                }
                OttLog.verbose(logTag,
                    "downloadTs: (" + realVid2pVideoIndex + ") local pp2p cache is privateP2pTsData : " + privateP2pTsData + " ,readFromLocalCache : " + readCacheResult);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            OttLog.error(logTag, "downloadTs: local pp2p cache exception");
            privateP2pTsData = null;
        }

        boolean notClose;
        // On-demand P2P path, taken once more than three segments have cachedPositions entries:
        // the local cache first, then remote peers.
        if (!isAdts && !isHls && willUsePp2p && this.cachedPositions.size() > 3 && !this.isSuperPeer) {
            // 点播: 先读本地缓存, 再尝试远端P2P
            boolean canUseRemoteP2p = !ProxyP2pUtil.isP2pBlocked() && !P2PCacheUtils.isSpecialDevice() && !P2PCacheUtils.isCacheDisabled();
            if (privateP2pTsData == null && canUseRemoteP2p) {
                int realVodIndex = getRealPp2pIndex(tsFile.index);
                tsUrl = this.vid + "_" + this.currentProgram + "_" + CommonUtils.toKey(P2PCacheUtils.extractBaseName(downloadTsUrl)) + "_" + realVodIndex;
                OttLog.verbose(logTag, "downloadTs: realVodIndex(" + realVodIndex + ") local pp2p cache is null, used remote p2p");
                privateP2pTsData = P2pWrapper.getInstance().getTsData(realVodIndex, tsUrl);
            }
            // If there is still no data and the buffer is above the limit, this waits 200 ms and
            // returns so the next call tries P2P again. With a limit of 20 and a timeScale of
            // 1000, getBuffer must exceed 20,000. Otherwise reopen is set and the download falls
            // back.
            if (privateP2pTsData == null && canUseRemoteP2p && (!ProxyConfig.p2pNeedSpeed || tsFile.speed > 0L)) {
                if (getBuffer() > (isHls ? ProxyConfig.liveP2pBufferLimit : ProxyConfig.vodP2pBufferLimit) * ProxyConfig.timeScale) {
                    // 还有足够的缓存，继续等待
                    synchronized (this) {
                        try {
                            wait(200L);
                        } catch (Throwable tr) {
                        }
                    }
                    OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + ") try private p2p again");
                    return;
                }
                tsFile.reopen = true;
            }
            if (!canUseRemoteP2p) {
                tsFile.reopen = true;
            }
            // Only written to the log below; it does not change control flow.
            notClose = canUseRemoteP2p;
        } else if (!isHls || !willUsePp2p || this.cachedPositions.size() <= 3 && !this.isSuperPeer) {
            notClose = false;
        } else {
            // 尝试使用P2P
            privateP2pTsData = P2pWrapper.getInstance().getTsData(tsFile.index, downloadTsUrl);
            OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + ") use private p2p:" + privateP2pTsData);
            if (privateP2pTsData == null) {
                tsFile.deviceId = "";
                if (this.isSuperPeer) {
                    synchronized (this) {
                        try {
                            // 至少留下时间给下次尝试
                            final long waitTime = ((calCostTime / 1000L) / (ProxyConfig.maxRetryCount + this.maxPp2pRetry));
                            wait(waitTime > (200 + ProxyConfig.p2pWaitMargin) ? (waitTime - ProxyConfig.p2pWaitMargin) : 200L);
                        } catch (Throwable tr) {
                        }
                    }
                    OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + ") as super peer, try private p2p again");
                    return;
                }
                // A large enough buffer means waiting p2pWaitTime and returning to retry P2P, not
                // falling back to HTTP.
                if (getBuffer() > (isHls ? ProxyConfig.liveP2pBufferLimit : this.p2pBufferThreshold) * ProxyConfig.timeScale) {
                    // 还有足够的缓存，继续等待
                    synchronized (this) {
                        try {
                            wait(this.p2pWaitTime);
                        } catch (Throwable tr) {
                        }
                    }
                    OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + ") try private p2p again");
                    return;
                }
            } else {
                // 记录当前响应设备Id
                tsFile.deviceId = privateP2pTsData.getDeviceId();
            }
            notClose = false;
        }

        // Checked again because the waits above may have let the attempt be replaced.
        if (!matchesRequest(tsFile, sequences)) {
            // 放弃下载
        } else if (!isHls && willUsePp2p && ((privateP2pTsData == null) && (tsFile.speed >= 200L))) {
            if (DebugFlags.verbose) {
                OttLog.debug(logTag, "downloadTs: tsIndex(" + tsFile.index + ") is greedy, try pp2p again. isAd=" + isAdts);
            }
            if (isAdts) {
                tsFile.reopen = true;
            }
        } else {
            boolean willUsePcdn;
            // pcdn
            if (willUsePp2p && (privateP2pTsData == null)) {
                // 尝试使用pcdn
                willUsePcdn = canUsePrivateP2p(tsFile, tsSegment.sequence);
                if (!willUsePcdn) {
                    backupTsUrl = readCachedTs(tsFile, tsSegment.sequence);
                }
            } else {
                willUsePcdn = willUsePrivateP2P;
            }

            OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + ") use private p2p:" + privateP2pTsData + " ,isHotVid : " + this.hotVideoId + " ,isHotShowId : "
                + this.hotShowId + " ,isHotShowIdBySaving : " + this.hotShowIdBySaving + " ,readFromLocalCache : " + readCacheResult + " ,tsUrl : " + tsUrl + " ,isHotVideoIdBySavingTime : "
                + this.hotVideoIdBySavingTime + " ,notClose : " + notClose + " ,pp2p : " + willUsePp2p + ", pcdn=" + willUsePcdn);

            // Open type goes only to ProxyP2pTest. It stays 0 until more than three cached
            // positions exist.
            int openType = 0;
            final Map<String, String> downloadStat = new HashMap<String, String>();
            if (this.cachedPositions.size() > 3) {
                if (this.usePp2p) {
                    if (this.flagPp2p) {
                        // P2P Open Type
                        openType = 2;
                        downloadStat.put("pk_ts_cfg", "pp2p");
                    } else {
                        // PCDN Open Type
                        openType = 4;
                        downloadStat.put("pk_ts_cfg", "pp2pcdn");
                    }
                } else if (this.flagPcdn) {
                    // PCDN Open Type
                    openType = 1;
                    downloadStat.put("pk_ts_cfg", "pcdn");
                }
            }
            // 请求psid
            downloadStat.put("psid", CommonUtils.extractBetween(tsSegment.getUrl(playList), "psid=", "&", true));
            downloadStat.put("proxy_vod_from_p2p_cache", String.valueOf(!this.isHls));
            // 是否尝试使用备用链接
            boolean isTryBackup = false;
            String vrlUrl = downloadTsUrl;
            // prefetched is set when the format check fails, so a later attempt switches to the
            // backup URL and sets bufferLevel 0.
            if (tsFile.prefetched && (backupTsUrl != null) && (backupTsUrl.length() > 0)) {
                // 备选地址
                tsFile.bufferLevel = 0;
                downloadStat.put("bk_url", "true");
                OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") use backup url: " + backupTsUrl);
                isTryBackup = true;
                vrlUrl = backupTsUrl;
            } else if (willUsePcdn && this.cachedPositions.size() > 3) {
                backupTsUrl = M3u8Data.getPcdnUrl(this.sessionId, tsFile.index);
                if ((backupTsUrl != null) && (backupTsUrl.length() > 0)) {
                    tsFile.bufferLevel = 1;
                    downloadStat.put("bk_url", "pcdn");
                    vrlUrl = backupTsUrl;
                } else {
                    // 无法使用边缘模式
                    willUsePcdn = false;
                    tsFile.bufferLevel = 0;
                    downloadStat.put("bk_url", "false");
                }
            }

            // 是否使用P2P数据
            boolean willUseP2p = false;
            int contentLength = 0;
            int startOffset = 0;
            HttpNetTool.Connection HttpWrapper = null;
            BufferedInputStream inputStream = null;

            try {
                // Paired with httpNetworking(false) in the finally block on both the super-peer
                // and normal paths.
                ProxyPreload.httpNetworking(true);

                // 准备请求数据
                final Map<String, String> fixedHeaders = new HashMap<String, String>();
                boolean useRange;
                // Range is forced for P2P data, and for break-wait when rangeOnBreakWait is set;
                // otherwise it follows the config check above.
                if (privateP2pTsData == null && (!this.allowBreakWait || !ProxyConfig.rangeOnBreakWait)) {
                    useRange = isExceedHttpRangeSize;
                } else {
                    useRange = true;
                }
                // Resumes after bytes already held. For example, 300,000 downloaded gives
                // "bytes=300000-".
                if ((tsFile.downloaded > 0) && useRange) {
                    // 需要延续缓存下载
                    fixedHeaders.put("Range", "bytes=" + tsFile.downloaded + "-");
                }

                if (privateP2pTsData != null) {
                    // A size of zero or less from P2P ends this attempt without falling back to
                    // HTTP.
                    contentLength = getP2pTsSize(tsFile, privateP2pTsData, calCostTime);
                    if (contentLength <= 0) {
                        return;
                    }
                    willUseP2p = true;
                }
                if (!matchesRequest(tsFile, sequences)) {
                    // 放弃下载
                    return;
                }

                if (willUseP2p) {
                    OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") use private p2p");
                    downloadStat.put("url", tsSegment.getUrl(playList));
                    downloadStat.put("bk_url", "pp2p");
                    tsFile.bufferLevel = 2;
                } else if (this.useSniff && !this.cancelled && !this.closed && (this.slowSpeedCount > ProxyConfig.sniffMinCount) && ProxyConfig.sniffEnabled
                    && NetworkStateUtils.isP2PNetEnabled()) {
                    // 尝试sniff方式
                    final boolean finalIsTryBackup = isTryBackup;
                    HttpNetTool.ConnectionGroup wraps = HttpNetTool.openMulti(vrlUrl, addNoCacheHeaders(fixedHeaders), new HttpNetTool.multiNnetToolListener() {

                        @Override
                        public void onIpObtain(String value) {
                            OttLog.error(logTag, "downloadTs: index(" + tsFile.index + ") sniff onIpObtain=" + value);
                            tsFile.redirectUrl = value;
                        }

                        // Connection setup stops as soon as the attempt is replaced.
                        @Override
                        public boolean isCancel() {
                            return sequences != tsFile.allowedIndex;
                        }

                        @Override
                        public int getRequestIndex() {
                            return tsFile.requestIndex;
                        }

                        @Override
                        public String getValueByKey(String key) {
                            // Reports true only when the backup URL is being fetched.
                            if ("force_used_local_dns".equals(key)) {
                                return ("" + finalIsTryBackup);
                            } else {
                                return "";
                            }
                        }

                        @Override
                        public String setValueByKey(String key, String value) {
                            return null;
                        }

                        @Override
                        public String getBackUpUrl() {
                            String backupUrl = ClientSocketHttpResponse.getBackupUrl(sessionId, tsFile.index);
                            if (backupUrl != null) {
                                OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") sniff get backupUrl=" + backupUrl);
                            } else {
                                OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") sniff get backupUrl=null");
                            }
                            return backupUrl;
                        }

                        @Override
                        public String getCdnUrl() {
                            String downloadTsUrl;
                            // Looks up the playlist again on each call, so a refreshed segment URL
                            // is picked up; a missing segment gives null.
                            HlsMediaPlaylist.Segment tsSegment = M3u8Data.getSegment(sessionId, tsFile.index);
                            if (tsSegment == null) {
                                downloadTsUrl = null;
                            } else {
                                downloadTsUrl = tsSegment.getUrl(playList);
                                if (downloadTsUrl != null) {
                                    OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") sniff get downloadTsUrl=" + downloadTsUrl);
                                } else {
                                    OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") sniff get downloadTsUrl=null");
                                }
                            }
                            return downloadTsUrl;
                        }
                    }, this.httpNetType);

                    // With no connection opened, the attempt ends with no stats reported.
                    if (wraps == null || wraps.getConnections().size() == 0) {
                        OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") sniff http wrappers is null");
                        return;
                    }
                    HttpWrapper = wraps.getConnection(0);
                    if (HttpWrapper == null) {
                        OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") http wrapper is null");
                        return;
                    }
                    downloadStat.put("url", vrlUrl);
                } else {
                    final boolean finalIsTryBackup = isTryBackup;
                    HttpWrapper = HttpNetTool.open(vrlUrl, addNoCacheHeaders(fixedHeaders), new HttpNetTool.netToolListener() {

                        @Override
                        public void onIpObtain(String value) {
                            OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") onIpObtain=" + value);
                            tsFile.redirectUrl = value;
                        }

                        @Override
                        public boolean isCancel() {
                            return sequences != tsFile.allowedIndex;
                        }

                        @Override
                        public int getRequestIndex() {
                            return tsFile.requestIndex;
                        }

                        @Override
                        public String getValueByKey(String key) {
                            if ("force_used_local_dns".equals(key)) {
                                return ("" + finalIsTryBackup);
                            } else {
                                return "";
                            }
                        }
                    }, this.httpNetType);
                    downloadStat.put("url", vrlUrl);
                }

                // 响应信息
                Map responseHeaders = null;
                int responseCode;
                String headerString;
                String extra;
                // P2P has no HTTP response, so a code of 200 and empty headers and extra are used.
                if (!willUseP2p) {
                    responseCode = HttpNetTool.getResponseCode(HttpWrapper);
                    Map headerFields = HttpNetTool.getHeaderFields(HttpWrapper);
                    headerString = CommonUtils.headersToString(headerFields);
                    Map<String, String> viaHeaders = new HashMap<String, String>();
                    CommonUtils.copyHeaders(viaHeaders, headerFields, false);
                    // Encodes the Via header with the response code. The value is stored as the
                    // error extra if the connection fails.
                    extra = String.valueOf(ResponseCodes.encodeExtra(2, ResponseCodes.fromVia(responseCode, viaHeaders.get("Via"))));
                    tsFile.responseHeaders = headerFields;
                    responseHeaders = headerFields;
                } else {
                    responseCode = 200;
                    headerString = "";
                    extra = "";
                }
                final long connectedTime = System.currentTimeMillis();
                OttLog.debug(logTag, "downloadTs: responseCode: " + responseCode + " extra : " + extra);
                M3u8Data.markEvent(sessionId, "firstTsDownloadConnected2_" + tsFile.index);
                downloadStat.put("pk_stat_type", "pk_ts_cache");
                downloadStat.put("seg_no", String.valueOf(tsFile.index));
                downloadStat.put("res_code", String.valueOf(responseCode));
                downloadStat.put("header_str", headerString);
                if (!willUseP2p) {
                    downloadStat.put("res_info", HttpNetTool.getResponseInfo(HttpWrapper));
                    downloadStat.put("ip", HttpNetTool.getRemoteIp(HttpWrapper));
                } else {
                    downloadStat.put("res_info", "from_pp2p_device=" + tsFile.deviceId);
                    // P2P downloads record a fixed IP string and the peer's device id in place of
                    // HTTP details.
                    downloadStat.put("ip", "255.255.255.255");
                }
                if (tsFile != null) {
                    tsFile.stats = downloadStat;
                }
                // Chunked responses are never read: the index is recorded in chunkedTsList and
                // reported as a failed request.
                if (responseHeaders != null) {
                    List list = (List) responseHeaders.get("Transfer-Encoding");
                    if (list != null && list.contains("chunked")) {
                        this.chunkedTsList.add(Integer.valueOf(tsFile.index));
                        downloadStat.put("succ", "0");
                        downloadStat.put("pk_extra", "100003");
                        LocalServerHelp.notifyTsStat(sessionId, ErrorCode.PROXY_TS_REQ_RES_NO_OK, "100003", downloadStat);
                        return;
                    }
                }
                // Connection failure: a final error report is sent once retryCount reaches
                // maxRetryCount; before that, only backup info is sent.
                if (!willUseP2p && !HttpNetTool.isConnected(HttpWrapper)) {
                    // 连接失败
                    if (tsFile != null) {
                        tsFile.errorExtra = extra;
                        tsFile.stats = downloadStat;
                    }
                    downloadStat.put("succ", "0");
                    downloadStat.put("pk_extra", extra);
                    downloadStat.put("99768", String.valueOf(ProxyDiagnostics.snapshot()));
                    downloadStat.put("99770", "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_NOT_CONNECT");
                    if (tsFile.retryCount >= ProxyConfig.maxRetryCount) {
                        downloadStat.put("pk_extra", "99770");
                        LocalServerHelp.notifyTsStat(sessionId, ErrorCode.PROXY_TS_REQ_RES_NO_OK, "99770", downloadStat);
                    } else {
                        try {
                            LocalServerHelp.notifyBackupInfo(sessionId, ErrorCode.PROXY_NOTIFY_INFO, "99770", downloadStat);
                        } catch (Throwable tr) {
                        }
                    }
                    return;
                }
                if (!willUseP2p) {
                    contentLength = HttpNetTool.getContentLength(HttpWrapper);
                }

                if (!matchesRequest(tsFile, sequences)) {
                    return;
                }
                // With Range the expected size includes bytes already held. For example, 300,000
                // plus a content length of 700,000 gives 1,000,000. P2P and full downloads use the
                // content length alone.
                int expectedSize;
                if (!willUseP2p && useRange) {
                    expectedSize = tsFile.downloaded + contentLength;
                } else {
                    expectedSize = contentLength;
                }
                // If the pool cannot reserve the memory, the attempt is dropped here.
                if (!ensureMemory(expectedSize, downloadStat, tsFile.size)) {
                    return;
                }
                // Only for on-demand HTTP: a response that fails the format check sets prefetched
                // and returns, so the next attempt uses the backup URL.
                if (!willUseP2p && !tsFile.prefetched && ProxyConfig.formatCheckEnabled && !isHls && needsBackupUrl(tsFile.index, contentLength, responseCode, headerString)) {
                    tsFile.prefetched = true;
                    return;
                }
                if (ProxyConfig.suspendOnErrorTs && (this.errorFileList.get(this.errorRequestIndex) != null || this.chunkedTsList.contains(this.errorRequestIndex))) {
                    OttLog.debug(logTag, "downloadTs: download1 ts(idx=" + tsFile.index + ") is suspended due to player request an error ts(idx=" + this.errorRequestIndex + ")");
                    return;
                }
                OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + "), content length=" + contentLength);
                // Number of segments of this size the pool could hold. With a pool of 8,000,000
                // and a length of 1,000,000 this is 8.0; if the current value is higher, it
                // becomes 8.0 - 2 = 6.0. A length of 0 gives infinity, which never lowers it.
                float tsCountInMemory = TsMemoryPool.getTotalSize() * 1.0F / contentLength;
                if (tsCountInMemory < this.downloadTsCountWhenLoading) {
                    this.downloadTsCountWhenLoading = (int) (tsCountInMemory * 10.0F) * 0.1F - 2.0F;
                    OttLog.error(logTag, "mDownloadTsCountWhenLoading changed to " + this.downloadTsCountWhenLoading);
                }
                boolean notifyReader = false;
                synchronized (this) {
                    // Checked before the size is set, so the reader is woken only the first time
                    // the size becomes known.
                    if (tsFile.size < 0 && this.tsDataAdapter != null && this.tsDataAdapter.getIndex() == tsFile.index) {
                        notifyReader = true;
                    }
                    // The size is written only once, from the first positive content length.
                    if (contentLength > 0 && tsFile.size < 0) {
                        tsFile.size = contentLength;
                        this.tsSizes.put(tsFile.index, contentLength);
                    }
                    TsInputStream task = findTask(tsFile.index);
                    if (task != null) {
                        // Gives the active reader the updated size.
                        task.updateTsFile(tsFile);
                    }
                    if (this.usePp2p && this.isHls && !this.uploadDisabled && ProxyP2pUtil.canUpload()) {
                        // Uploading needs contentLength × (uploadTsFactor + 3) bytes. With
                        // 1,000,000 and a factor of 2 this is 5,000,000, compared with the pool
                        // total plus the live reserve.
                        int uploadMemory = contentLength * (ProxyConfig.uploadTsFactor + 3);
                        int reserved;
                        if (this.isHls && !this.liveMemoryReserved) {
                            reserved = ProxyConfig.liveUploadReserve;
                        } else {
                            reserved = 0;
                        }
                        // Upload is turned off when memory is short, but only if the config allows
                        // it, and turned back on once it fits.
                        if (this.flagAv && uploadMemory > TsMemoryPool.getTotalSize() + reserved) {
                            if (ProxyConfig.disableUploadOnLowMemory) {
                                OttLog.info(logTag, "upload for private p2p will be disabled");
                                this.flagAv = false;
                                P2pWrapper.getInstance().setUploadCallback((IP2p.IUploadCallback) null);
                            }
                        } else if (!this.flagAv && uploadMemory <= reserved + TsMemoryPool.getTotalSize()) {
                            OttLog.info(logTag, "upload for private p2p will be enabled");
                            this.flagAv = true;
                            P2pWrapper.getInstance().setUploadCallback(this.uploadCallback);
                        }
                    }
                    while (expectedSize - tsFile.downloaded < TsMemoryPool.getFreeSize() && this.keptTsList.size() > 0) {
                        TsFile unused = this.keptTsList.remove(0);
                        OttLog.debug(logTag, "release unused TS (kept by seek) for no available memory. unused=" + unused);
                        unused.release();
                    }
                }
                // The notify happens after this object's lock is released, so the waiter never
                // needs both locks.
                if (notifyReader) {
                    synchronized (tsFile) {
                        tsFile.notify();
                    }
                }
                if (useRange) {
                    startOffset = tsFile.downloaded;
                } else {
                    startOffset = 0;
                }

                BufferedInputStream stream;
                // Uses the same condition as the reader choice below, so control._stream is set
                // exactly when readTsStreamHigh is used.
                if (ProxyConfig.highStreamEnabled && ProxyConfig.highStreamSupported && control != null) {
                    control._stream = new TsMemoryHighStream(this, HttpWrapper, privateP2pTsData, startOffset, tsFile, willUseP2p, useRange);
                    stream = new BufferedInputStream(control._stream);
                } else if (willUseP2p) {
                    stream = new BufferedInputStream(new P2pTsInputStream(privateP2pTsData, startOffset));
                } else {
                    stream = new BufferedInputStream(HttpNetTool.getInputStream(HttpWrapper), StreamConfig.READ_BUFFER_SIZE);
                }
                inputStream = stream;

                // Time spent connecting, measured from the start of the network stage.
                tsFile.connectCost = System.currentTimeMillis() - timeStart;
                tsFile.readStartTime = System.currentTimeMillis();
                DownloadResult result;
                if (ProxyConfig.highStreamEnabled && ProxyConfig.highStreamSupported && control != null) {
                    result = readTsStreamHigh(tsFile, inputStream, useRange, notifyReader, willUseP2p, willUsePcdn, calCostTime, sequences, control);
                } else {
                    result = readTsStream(tsFile, inputStream, useRange, notifyReader, willUseP2p, willUsePcdn, calCostTime, sequences);
                }
                timeBuffer = result.timeStart;
                // Returns early; the finally block still closes the stream and connection.
                if (result.estimateShort) {
                    return;
                }
                if (willUseP2p && !this.isSuperPeer) {
                    try {
                        // Tells the P2P source whether this read was slow; failures are ignored.
                        privateP2pTsData.predicateLowSpeed(result.slowSpeed);
                    } catch (Throwable tr) {
                    }
                }
                final long downloadedTime = System.currentTimeMillis() - result.timeStart;
                // Set to null after closing so the finally block does not close it twice.
                CommonUtils.closeQuietly(inputStream);
                inputStream = null;

                // Counts only this attempt's bytes. Resuming from 300,000 to 1,000,000 adds
                // 700,000.
                int downloadedBytes = tsFile.downloaded - startOffset;
                this.totalDownloaded += (long) downloadedBytes;
                // Defaults to cdn and is replaced when P2P or PCDN supplied the data.
                downloadStat.put("pk_ts_from", "cdn");
                if (willUseP2p) {
                    OttLog.debug(logTag, "0x" + Integer.toHexString(hashCode()) + ": downloadTs: index=" + tsFile.index + " from private p2p=" + downloadedBytes);
                    this.p2pDownloaded = downloadedBytes + this.p2pDownloaded;
                    downloadStat.put("pk_ts_from", "pp2p");
                    // Stores the segment's total downloaded bytes, earlier ranges included, as the
                    // P2P share.
                    tsFile.pp2pBytes = tsFile.downloaded;
                } else if (willUsePcdn) {
                    try {
                        downloadStat.put("pk_ts_from", "pcdn");
                        tsFile.pcdnBytes = tsFile.downloaded;
                        String detailBytes = PcdnManager.PCDNGet(isHls ? "live" : "vod", isHls ? "total-download-details-bytes-live" : "total-download-details-bytes-vod", "");
                        if (!TextUtils.isEmpty(detailBytes)) {
                            downloadStat.put("pk_p2p_b_pcdn_detail", detailBytes);
                        }
                        this.pcdnDetail = detailBytes;
                        OttLog.debug(logTag, "fromPCDN 0x" + Integer.toHexString(hashCode()) + ": downloadTs: index=" + tsFile.index + "; pcdnDetailBytes=" + detailBytes);
                    } catch (Throwable tr) {
                    }
                } else if (useRange) {
                    downloadStat.put("pk_p2p_b_pp2p", String.valueOf(tsFile.pp2pBytes));
                    downloadStat.put("pk_p2p_b_pcdn", String.valueOf(tsFile.pcdnBytes));
                }
                // An incomplete segment returns here and keeps its bytes for a later Range
                // attempt.
                if (contentLength <= 0 || !tsFile.isComplete()) {
                    return;
                }
                M3u8Data.markEvent(sessionId, "firstTsDownloadFinished2_" + tsFile.index);
                int bandwidth;
                // All completion bookkeeping happens under one lock so readers see finishedTs and
                // its totals change together.
                synchronized (this) {
                    tsFile.downloadCost = (int) (downloadedTime - timeStart);
                    this.finishedTs.put(tsFile.index, tsFile);
                    this.cachedPositions.put(tsFile.index, (int) (downloadedTime - timeStart));
                    if (tsFile.retryCount > 0) {
                        this.retryCounts.put(tsFile.index, tsFile.retryCount + 1);
                    }
                    this.totalTsSize += tsFile.size;
                    // The put above means at least one finished segment exists, so this never
                    // divides by zero.
                    this.averageTsSize = this.totalTsSize / this.finishedTs.size();
                    this.loadedDuration += calCostTime / 1000L;
                    // 最近5个分片的平均带宽
                    int size = this.cachedPositions.size();
                    if (size > 5) {
                        size--;
                        int totalBytes = 0;
                        int totalMillis = 0;
                        int counted = 0;
                        for (int i = size; i >= 0 && counted < 5; i--) {
                            int keyAt = this.cachedPositions.keyAt(i);
                            int valueAt = this.cachedPositions.valueAt(i);
                            int tsSize = this.tsSizes.get(keyAt, 0);
                            if (tsSize > 0 && valueAt > 0) {
                                totalMillis += valueAt;
                                totalBytes += tsSize;
                                counted++;
                            }
                        }
                        if (counted >= 5) {
                            bandwidth = (int) (totalBytes * 8000.0F / totalMillis);
                        } else {
                            bandwidth = 0;
                        }
                    } else {
                        bandwidth = 0;
                    }
                    // When the source changes, this reports the bytes fetched from the previous
                    // source. For example, a total of 10,000,000 minus a baseline of 4,000,000
                    // minus this segment's 1,000,000 gives 5,000,000. The reason text depends on
                    // whether the move is up to P2P or PCDN or down from them.
                    if (tsFile.bufferLevel != this.currentSource) {
                        long switchSize = this.totalDownloaded - this.lastSourceSwitchBytes - tsFile.size;
                        HashMap<String, String> switchStat = new HashMap<String, String>();
                        switchStat.put("source_cur", String.valueOf(this.currentSource));
                        switchStat.put("source_to", String.valueOf(tsFile.bufferLevel));
                        switchStat.put("downloadsize", String.valueOf(switchSize));
                        if (tsFile.bufferLevel == 2) {
                            switchStat.put("reason", "try_pp2p");
                        } else if (this.currentSource > tsFile.bufferLevel) {
                            if (this.currentSource == 2) {
                                switchStat.put("reason", "pp2p_slow");
                            } else if (this.currentSource == 1) {
                                switchStat.put("reason", "pcdn_slow");
                            } else {
                                switchStat.put("reason", "invalid1");
                            }
                        } else if (tsFile.bufferLevel == 1) {
                            switchStat.put("reason", "try_pcdn");
                        } else {
                            switchStat.put("reason", "invalid2");
                        }
                        switchStat.put("pk_extra", "100005");
                        OttLog.debug(logTag, "downloadTs source changed, detail=" + switchStat);
                        ((UtWrapper.Reporter) null).report("ott_player_ts_proxy_statics", switchStat);
                        this.lastSourceSwitchBytes = this.totalDownloaded - tsFile.size;
                        this.currentSource = tsFile.bufferLevel;
                    }
                    // A CDN-level success can clear the generic slow-warning index so the next
                    // slow segment warns again.
                    if (tsFile.bufferLevel == 0 && this.cacheCheckIndex >= 0 && this.resetCdnSlowIndex) {
                        this.cacheCheckIndex = -1;
                    }
                }
                // When extended-buffer saving is active, this first catches up on older segments,
                // starting at the store's saved count. It saves at most two per call and stops at
                // the first save that fails.
                if (!isHls && !readCacheResult && ProxyConfig.exbSaveEnabled && this.slowSpeedCount >= ProxyConfig.exbMinSlowCount && ProxyConfig.isExtendedBufferEnabled()) {
                    int size = this.finishedTs.size();
                    int savedCount = ExtendedBufferStore.getSavedTsCount();
                    boolean saveBusy = false;
                    if (savedCount < size) {
                        OttLog.debug(logTag, "save old data: try to save to exb start from=" + savedCount);
                        int savedNow = 0;
                        for (int i = savedCount; i < size; i++) {
                            TsFile oldTs = this.finishedTs.valueAt(i);
                            if (oldTs != null && oldTs.extendedBuffer == null && oldTs.extendedPending) {
                                oldTs.saveToExtendedBuffer(sessionId);
                                if (oldTs.extendedBuffer == null) {
                                    saveBusy = true;
                                    break;
                                }
                                savedNow++;
                                if (savedNow >= 2) {
                                    saveBusy = true;
                                    break;
                                }
                            }
                        }
                    }
                    tsFile.realIndex = getRealPp2pIndex(tsFile.index);
                    // The current segment is marked pending, not saved, when catching up hit a
                    // limit and the store is still saving.
                    if (saveBusy && ExtendedBufferStore.isSaving()) {
                        tsFile.extendedPending = true;
                    } else {
                        tsFile.saveToExtendedBuffer(sessionId);
                    }
                }
                // Segments from the local cache, ads and live sessions are never saved to the P2P
                // cache. A segment still waiting on the extended buffer is marked to be saved
                // later.
                if ((this.hotVideoId && this.hotVideoIdBySavingTime || this.hotShowId && this.hotShowIdBySaving) && !readCacheResult && tsFile != null && !isAdts && !isHls) {
                    tsFile.realIndex = getRealPp2pIndex(tsFile.index);
                    if (tsFile.extendedBuffer == null && !tsFile.extendedPending) {
                        P2PCacheMgr.getInstance().saveTs(this.vid, this.currentProgram, tsFile);
                    } else {
                        tsFile.p2pCachePending = true;
                    }
                }
                // updateBandwidth runs only when five valid samples produced a positive estimate.
                if (bandwidth > 0) {
                    updateBandwidth(bandwidth);
                }
                OttLog.debug(logTag, "0x" + Integer.toHexString(hashCode()) + ": downloadTs: index=" + tsFile.index + "; time=" + (downloadedTime - timeStart) + "; duration=" + calCostTime);
                // Super peers report no stats.
                if (this.isSuperPeer) {
                    return;
                }
                downloadStat.put("req_start_time", String.valueOf(timeStart));
                downloadStat.put("req_end_time", String.valueOf(connectedTime));
                downloadStat.put("downloaded_time", String.valueOf(downloadedTime));
                downloadStat.put("req_time", String.valueOf(downloadedTime - timeStart));
                downloadStat.put("duration", String.valueOf(calCostTime));
                downloadStat.put("retry_count", String.valueOf(tsFile.retryCount));
                downloadStat.put("content_length", String.valueOf(tsFile.size));
                downloadStat.put("99760", "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_SUCCESS");
                downloadStat.put("succ", "1");
                downloadStat.put("pk_extra", "99760");
                downloadStat.put("PROXY_KEY_P2P_VOD_UPLOAD_DEVICE_COUNT", String.valueOf(P2pUploadStats.getDeviceCount()));
                downloadStat.put("PROXY_KEY_P2P_VOD_UPLOAD_REMOTE_LOCAL", String.valueOf(readCacheResult));
                if (DebugFlags.p2pStat) {
                    downloadStat.put("PROXY_KEY_P2P_VOD_BUFFER", String.valueOf(getP2pBuffer()));
                    downloadStat.put("PROXY_KEY_P2P_TOTAL_PEER", P2pWrapper.getInstance().getInfo("total_peer"));
                }
                // The success report carries timings, retries, size and upload statistics.
                LocalServerHelp.notifyTsStat(sessionId, ErrorCode.PROXY_TS_REQ_OK, "99760", downloadStat);
                if (ProxyP2pTest.isCurrentPlaybackType(sessionId)) {
                    ProxyP2pTest.recordDownload(contentLength, downloadedTime - timeStart, tsFile.bufferLevel, openType, tsFile.pp2pBytes, tsFile.pcdnBytes);
                }
                // CDN speed is reported only for plain HTTP downloads of the one source type
                // compared here.
                if (willUseP2p || willUsePcdn || this.httpNetType != HttpNetTool.SRC_TYPE.YOUKU) {
                    return;
                }
                // 记录CDN节点下载速度
                String obtainedIp = tsFile.redirectUrl;
                // Uses the address from onIpObtain when one was reported, otherwise the
                // connection's remote IP.
                String hostIp = TextUtils.isEmpty(obtainedIp) ? HttpNetTool.getRemoteIp(HttpWrapper) : obtainedIp;
                try {
                    // The speed is contentLength × 8000 / elapsed ms, in bits per second; any
                    // failure is ignored.
                    HttpNetTool.reportSpeed(Uri.parse(HttpWrapper.getUrl()).getHost(), hostIp, contentLength * 8000.0F / (downloadedTime - timeStart));
                } catch (Throwable tr) {
                }
            } catch (Throwable tr) {
                if (!this.isSuperPeer) {
                    downloadStat.put("retry_count", String.valueOf(tsFile.retryCount));
                    String errorKey;
                    String errorName;
                    // Timeout and socket errors are tested before the general IOException so the
                    // more specific code is used.
                    if (tr instanceof SocketTimeoutException) {
                        errorKey = "99762";
                        errorName = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_TIMEOUT";
                    } else if (tr instanceof SocketException) {
                        errorKey = "99763";
                        errorName = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_SOCKET_ERROR";
                    } else if (tr instanceof IOException) {
                        errorKey = "99764";
                        errorName = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_IO_ERROR";
                    } else {
                        errorKey = "99761";
                        errorName = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_ERROR";
                    }
                    String errorMsg = errorName + " exception: " + Log.getStackTraceString(tr);
                    try {
                        errorMsg = errorMsg + "; line=" + ProxyDiagnostics.findLine(tr, TsMemoryCache.class.getName());
                        errorMsg = errorMsg + "; class=" + tr.getClass().getSimpleName();
                    } catch (Throwable e) {
                    }
                    downloadStat.put(errorKey, errorName);
                    downloadStat.put("err_msg", "ProxyConst.PROXY_EXTRA_TS_MEMORY_EXCEPTION(" + errorKey + ")downloadTs_exception " + errorMsg);
                    downloadStat.put("pk_extra", errorKey);
                    downloadStat.put("succ", "0");
                    // As with connection failures, a final report is sent only once retryCount
                    // reaches maxRetryCount; earlier failures send backup info.
                    if (tsFile.retryCount >= ProxyConfig.maxRetryCount) {
                        LocalServerHelp.notifyTsStat(sessionId, ErrorCode.PROXY_NOTIFY_INFO, errorKey, downloadStat);
                    } else {
                        try {
                            LocalServerHelp.notifyBackupInfo(sessionId, ErrorCode.PROXY_NOTIFY_INFO, errorKey, downloadStat);
                        } catch (Throwable e) {
                        }
                    }
                    // The caller reads errorExtra and stats to decide what to do next.
                    tsFile.errorExtra = errorKey;
                    tsFile.stats = downloadStat;
                    OttLog.debug(logTag, "downloadTs exception, tsIndex=" + tsFile.index, tr);
                }
            } finally {
                // Super peers only close the stream and end networking, with no speed analysis.
                if (this.isSuperPeer) {
                    CommonUtils.closeQuietly(inputStream);
                    ProxyPreload.httpNetworking(false);
                } else {
                    // 运行分析
                    long timeEnd = System.currentTimeMillis();
                    // Elapsed time minus the value returned by the reader.
                    long httpWaitTime = timeEnd - timeStart - timeBuffer;
                    float threshold;
                    if (calCostTime > 0L) {
                        // Ratio of elapsed time to segment duration, times timeScale. With 5,000
                        // ms against 10,000,000 and a timeScale of 1, threshold is 0.5. A duration
                        // of 0 gives 1.0.
                        threshold = httpWaitTime * 1000.0F / calCostTime * ProxyConfig.timeScale;
                    } else {
                        threshold = 1.0F;
                    }
                    // Estimated playback time buffered ahead: loaded duration minus time since
                    // startTime.
                    long timeNow = this.loadedDuration - (timeEnd - this.startTime);
                    // A negative byte count falls back to size minus offset and is then raised to
                    // at least 1, which avoids dividing by zero.
                    int downloadSize = tsFile.downloaded - startOffset;
                    if (downloadSize < 0) {
                        downloadSize = tsFile.size - startOffset;
                    }
                    downloadSize = (downloadSize < 1 ? 1 : downloadSize);
                    // 跟原始需要下载的字节比例
                    float downloadSpeedRate = (contentLength <= 0 ? this.averageTsSize : contentLength) * threshold / downloadSize;
                    float thresh = ProxyConfig.slowThreshold;
                    // When the extended buffer is in use, the slow limit is raised in proportion
                    // to the current buffer, so a well-buffered session warns less often.
                    if (!this.isHls && ProxyConfig.isExtendedBufferEnabled() && this.slowSpeedCount >= ProxyConfig.exbMinSlowCount && ExtendedBufferStore.getSavedTsCount() > 0) {
                        long curBuf = getBuffer();
                        if (curBuf > 0L) {
                            thresh += curBuf / ProxyConfig.timeScale / ProxyConfig.exbBufferFactor;
                        }
                    }
                    OttLog.debug(logTag, "downloadTs: index=" + tsFile.index + ": speed=" + threshold + "; relate=" + downloadSpeedRate + "; duration=" + calCostTime + "; buffer=" + timeNow
                        + "; cost=" + httpWaitTime + "; wait=" + timeBuffer + "; slow=" + thresh);
                    // The segment is slow if either ratio exceeds the limit, or if it is
                    // unfinished with less buffer than the time spent. Segments switched to the
                    // backup URL are never reported.
                    if ((threshold > thresh || downloadSpeedRate > thresh || (!tsFile.isComplete() && timeNow < httpWaitTime)) && !tsFile.prefetched) {
                        // 过慢, 每个分片每种来源只提示一次
                        boolean needWarning = true;
                        // Each segment warns at most once per source. P2P, PCDN and the rest each
                        // keep their own last-warned index.
                        if (willUseP2p && this.errorCount != tsFile.index) {
                            this.errorCount = tsFile.index;
                        } else if (willUsePcdn && this.lastSeekCount != tsFile.index) {
                            this.lastSeekCount = tsFile.index;
                        } else if (this.cacheCheckIndex != tsFile.index) {
                            this.cacheCheckIndex = tsFile.index;
                        } else {
                            needWarning = false;
                        }

                        if (needWarning) {
                            OttLog.info(logTag, "downloadTs: download slowly. index=" + tsFile.index + "; duration=" + calCostTime + "; speed=" + threshold);
                            Map<String, String> statInfo = new HashMap<String, String>();
                            // Copies the download stats without the success markers so the warning
                            // is not read as a success.
                            statInfo.putAll(downloadStat);
                            statInfo.remove("succ");
                            statInfo.remove("99760");
                            statInfo.put("99785", "ProxyConst.PROXY_EXTRA_TS_CACHE_SLOW_SPEED");
                            statInfo.put("pk_extra", "99785");
                            try {
                                LocalServerHelp.notifyBackupInfo(this.sessionId, ErrorCode.PROXY_NOTIFY_INFO, "99785", statInfo);
                            } catch (Throwable tr) {
                            }
                        }
                    }

                    // 关闭HTTP请求
                    CommonUtils.closeQuietly(inputStream);
                    HttpNetTool.close(HttpWrapper);
                    // 恢复HTTP请求
                    ProxyPreload.httpNetworking(false);
                }
            }
        }
    }

}
