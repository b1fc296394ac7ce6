/*
 * Per-session in-memory segment cache for an HLS proxy. The constructor reads the session's
 * playlist from M3u8Data, classifies the source host, creates the first TsMemoryFile and starts a
 * download thread, plus a playlist-refresh thread for live streams. Player-side events update
 * shared buffer and index state under the instance lock and call notify on it: loading start and
 * finish, seek, only-see position lists and play-rate changes. P2P switches are resolved once,
 * lazily, in delayInit. stop() sets the stop flag, wakes waiters, joins the threads away from the
 * caller and releases the P2P cache state. Static fields such as logTag, sequence and historySpeed
 * are shared by every instance.
 */
package com.calbetra.m3u8Proxy;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.PUtils.PUtilsUrl;
import com.calbetra.m3u8Proxy.cache.CacheManager;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheMgr;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PHotShowIdMTop;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PHotVidMTop;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PUploadCallback;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.OttLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

/**
 * Most mutable fields are guarded by this instance's monitor, and notify on that same monitor
 * wakes whichever thread waits on the cache.
 */
public class TsMemoryCache {

    // 判断一般直播和rtp直播的isLivePlayStatus
    private static class LivePlayStatus {
        boolean bP2pFail = false;
        boolean oP2pFail = false;
        long checkTime = 0L;
    }

    private static class DownloadState {
        private boolean started = false;
        private boolean finished = false;
        private boolean failed = false;
        private TsRequest request = null;
    }

    /**
     * Adapts a TsMemoryFile to IP2p.ITsData; tsFile must be assigned before getIndex is called,
     * since it reads tsFile.index directly.
     */
    private class TsData implements IP2p.ITsData {
        private TsMemoryFile tsFile;

        public int getIndex() {
            return tsFile.index;
        }
    }

    /**
     * Static and overwritten by every constructor, so with several caches alive all of them log
     * under the tag of the most recently created session.
     */
    public static String logTag = "TsMemoryThread";
    /**
     * Compared with the session id in the constructor: a live session whose id equals this value
     * runs in fixedTimeoutMode, which also skips the randomized pp2p retry spread in delayInit.
     */
    public static int asyncCount = 0;

    public static long realSpeed = -1L;
    private static long lastRecordTime = 0L;
    /**
     * 0 means not yet read from preferences and -1 means the read failed; getHistorySpeed reports
     * both as 0.
     */
    private static int historySpeed = 0;
    private static int lastRecordIndex = -1;
    /**
     * Advanced only through nextSequence, under the class lock.
     */
    private static int sequence = 0;
    private static String cachedVid = null;
    private static TsMemoryFile cachedSegment = null;

    private String vid;
    private String playKey;

    private boolean usePp2p;
    private boolean fetchPp2pData;
    private boolean pcdnEnabled;

    private int downloadedCount = 0;
    private int averageTsSize = 0;
    // trick mode, seek will use!!
    private SparseArray<TsMemoryFile> finishedTs = new SparseArray<TsMemoryFile>();
    private SparseIntArray indexCountMap = new SparseIntArray();
    private SparseIntArray indexCodeMap = new SparseIntArray();
    private SparseIntArray indexTimeMap = new SparseIntArray();
    private SparseIntArray indexSizeMap = new SparseIntArray();
    /**
     * Sum of the sizes of segments in finishedTs; onlySee updates it together with averageTsSize
     * whenever it adds an entry.
     */
    private int cachedBytes = 0;
    private TsMemoryFile currentTs = null;
    private ArrayList<TsMemoryFile> fileList = new ArrayList<TsMemoryFile>();
    private int seekTarget = -1;
    private boolean isLoading = false;
    private long loadingStartTime = 0L;
    private int lastRequestIndex = -1;
    private int playingIndex = -1;
    private int requireIndex = -1;
    private boolean isSeeking = false;
    private SparseBooleanArray requestedSet = new SparseBooleanArray();
    private boolean flagSeekDone = false;
    private boolean seekHandled = false;
    private int rangeStart = -1;
    private int rangeEnd = -1;
    private int pendingIndex = -1;
    private int lastUploadableIndex = -1;
    // buffer加载的开始时间, 通过seek动作或{@link #adjustPlayTime(float)}来调整
    private long bufferStartTime = 0L;
    /**
     * Buffered play time still ahead of bufferStartTime; adjustPlayTime subtracts elapsed,
     * rate-scaled time and floors the result at 0, and a seek resets it to 0.
     */
    private long bufferDuration = 0L;
    private long lastSpeedCheck = 0L;
    private long downloadedBytes = 0L;
    private long downloadedTime = 0L;
    private PlayerProxyPlugin.PlayerInfoCallback playerCallback = null;
    private int lastTsCost = -1;
    private long startPlayTime = 0L;
    private long firstDataTime = 0L;
    private long lastDataTime = 0L;
    private long totalWaitTime = 0L;
    private String lastError = "";
    private long lastErrorTime = 0L;
    private int errorCount = 0;

    TsMemoryFile currentFile = null;
    /**
     * Failed segment files keyed by index; getDownloadInfo reports the entry for requireIndex in
     * preference to currentTs.
     */
    private SparseArray<TsMemoryFile> errorBlocks = new SparseArray<TsMemoryFile>();
    private ArrayList<Integer> chunkedIndexes = new ArrayList<Integer>();
    /**
     * Streams currently serving data, guarded by the instance lock; seekTo drains the list and
     * notifyLoadingFinished wakes each stream in it.
     */
    private ArrayList<TsInputStream> activeStreams = new ArrayList<TsInputStream>();
    // 卡顿回报跳过外链top ts
    private SparseBooleanArray failedSet = new SparseBooleanArray();
    /**
     * Ascending segment indexes computed by onlySee, or null once the list is cleared.
     */
    private int[] seekIndexes = null;
    /**
     * Two slots for segments loaded ahead for only-see jumps; clearing only-see closes the
     * incomplete ones and moves the complete ones into finishedTs.
     */
    private final TsMemoryFile[] potentialTs = new TsMemoryFile[2];
    private boolean isStopped = false;
    private float speedRatio = ProxyConfig.defaultSpeedRatio;
    private Thread downloadThread = null;
    private Thread liveThread = null;
    private int cdnTailIndex = -1;
    private boolean pp2pDisabled = false;
    private boolean firstTsAllowBreakWait = false;
    private boolean loadStarted = false;
    private int pp2pRetryCount = 0;
    private boolean pp2pLoading = false;
    private boolean liveLoadStarted = false;
    private long bufferTarget = ProxyConfig.defaultBufferTarget;
    private SparseIntArray realPp2pIndexMap = new SparseIntArray();
    /**
     * Starts at the configured maximum; delayInit lowers it per device for live sessions outside
     * fixedTimeoutMode.
     */
    private int maxPp2pRetry = ProxyConfig.pp2pMaxRetry;
    /**
     * For live sessions delayInit subtracts 0 to 29 from this, giving a value from 171 to 200.
     */
    private int p2pWaitTime = 200;
    private boolean hotVideoSaved = false;
    private boolean bufferLow = false;
    /**
     * Loading start times recorded while the buffer was low; guarded by its own monitor rather
     * than by the instance lock.
     */
    private ArrayList<Long> tsRequestTimes = new ArrayList<Long>();
    private int slowSpeedCount = 0;
    private boolean hotCacheStarted = false;
    private boolean initDone = false;
    private int initialIndex = -1;
    private int stallCount = 0;
    private int recoverCount = 0;
    private int bufferMax = ProxyConfig.defaultBufferMax;
    private boolean hotVid = false;
    private boolean hotShowIdSaving = false;
    private boolean hotVideoSavingTime = false;
    private boolean hotShowId = false;
    private boolean cacheEnabled = true;
    private boolean firstTsSent = false;
    private TsData tsData = null;
    private long lastUploadTime = 0L;
    /**
     * Anonymous implementation that overrides no methods.
     */
    private IP2p.IUploadCallback uploadCallback = new IP2p.IUploadCallback() {};
    // 收集可供p2p上传的ts序号
    private Runnable canUploadRunnable = new Runnable() {
        // Snapshots the finished indexes under the instance lock, plus the current segment if it
        // already holds bytes, then hands the list to PrivateP2pManager outside the lock. After
        // stop the list is sent empty. Example: finished keys 3 and 4 and a current segment 5 with
        // data give [3, 4, 5] and set lastUploadableIndex to 5.
        @Override
        public void run() {
            ArrayList<Integer> list = new ArrayList<Integer>();
            synchronized (TsMemoryCache.this) {
                int size = finishedTs.size();
                if (!isStopped && size > 0) {
                    for (int i = 0; i < size; i++) {
                        list.add(Integer.valueOf(finishedTs.keyAt(i)));
                    }
                }
                if (!isStopped && currentTs != null && currentTs.size > 0) {
                    list.add(Integer.valueOf(currentTs.index));
                    lastUploadableIndex = currentTs.index;
                }
            }
            if (DebugFlags.logEnabled) {
                OttLog.debug(logTag, "private p2p canUpload=" + list);
            }
            PrivateP2pManager.getInstance().setUploadableIndexes(list);
        }
    };

    private final int sessionId;
    public final boolean isLive;
    private final String cacheKey;
    private final String baseUri;
    private final boolean isIrdetoDrm;
    private final boolean fixedTimeoutMode;
    private final int memorySize;
    private final HttpNetTool.SRC_TYPE srcType;
    private final long createTime2;
    private final boolean allowBreakWait;

    /**
     * Every final field and currentTs are written before the threads start, so Thread.start makes
     * them visible to both threads; startTsIndex seeds both currentTs and the live refresh loop.
     */
    public TsMemoryCache(int sessionId, final int startTsIndex) {
        this.sessionId = sessionId;
        // A playlist without an end tag is treated as live.
        this.isLive = !M3u8Data.getPlaylist(sessionId).hasEndTag;
        this.cacheKey = M3u8Data.getM3u8Url(sessionId);
        this.baseUri = M3u8Data.getPlaylist(sessionId).getBaseUri();
        this.isIrdetoDrm = DrmWrapper.TYPE_IRDETO.equals(M3u8Data.getDrmType(sessionId));

        this.initialIndex = startTsIndex;

        logTag = "TsMemoryThread_" + this.sessionId;

        // System properties are process-wide, so each new session resets this flag to false.
        System.setProperty("ts.proxy.enoughdata", "false");

        // Segment caching is always off for live sessions.
        this.cacheEnabled = isLive ? false : ProxyP2pUtil.isTsCacheEnabled();
        this.fixedTimeoutMode = isLive && sessionId == asyncCount;
        this.memorySize = TsMemoryPool.getMemorySize();

        int len = M3u8Data.getTsCount(sessionId);
        String m3u8Host = null;
        //获取该视频段的域名
        String ph;
        // Both hosts are parsed inside one try; if anything throws, ph becomes null while m3u8Host
        // keeps whatever was parsed before the failure.
        try {
            m3u8Host = Uri.parse(cacheKey).getHost();
            String url = M3u8Data.getPlaylist(sessionId).segments.get(0).getUrl(baseUri);
            ph = Uri.parse(url).getHost();
        } catch (Throwable e) {
            ph = null;
        }
        //根据配置列表中是否包含域名和是否为直播判断是否为优酷段
        this.srcType = !TextUtils.isEmpty(ProxyConfig.matchYoukuHost(m3u8Host)) ? HttpNetTool.SRC_TYPE.YOUKU : (isLive && ProxyConfig.isLiveYoukuHost(m3u8Host) ? HttpNetTool.SRC_TYPE.YOUKU : HttpNetTool.SRC_TYPE.OTHER);
        // srcType is the host-matched type when the playlist host matches the configured list, or,
        // for live sessions only, when it matches the live host list; otherwise it is OTHER. For a
        // matched source the segment host is also registered, when shouldTrackHost allows it.
        if (this.srcType == HttpNetTool.SRC_TYPE.YOUKU && HttpNetTool.shouldTrackHost(ph)) {
            ProxyConfig.registerYoukuHost(ph);
        }
        OttLog.debug(logTag, "init: is youku source=" + this.srcType + "; ts host=" + ph);

        // The same timestamp seeds both the speed-check clock and createTime2.
        lastSpeedCheck = System.currentTimeMillis();
        this.createTime2 = lastSpeedCheck;
        this.allowBreakWait = TextUtils.isEmpty(ProxyConfig.matchBreakWaitHost(ph)) ? false : true;

        cdnTailIndex = M3u8Data.getTailTsIndex(sessionId);
        OttLog.debug(logTag, "init: mTailTsIndex=" + cdnTailIndex + "; total ts count=" + len);

        // currentTs must exist before the download thread starts, because canUploadRunnable and
        // getDownloadInfo read it.
        currentTs = new TsMemoryFile(this, startTsIndex);
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadAllTs();
            }
        }, "TsMemoryThread");
        downloadThread.start();

        // Only live sessions get the playlist thread, so liveThread stays null otherwise and
        // stop() joins it only when isLive is set.
        if (isLive) {
            liveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateLiveStream(startTsIndex);
                }
            }, "LiveM3u8");
            liveThread.start();
        }
    }

    /**
     * Runs its body at most once, guarded by initDone, and resolves P2P switches, hot-video flags
     * and retry tuning from configuration and the play URL.
     */
    private void delayInit() {
        if (!initDone) {
            initDone = true;

            usePp2p = isLive ? ProxyP2pUtil.isLivePp2pEnabled() : ProxyP2pUtil.isVodPp2pEnabled();
            boolean pp2pNetEnable = NetworkStateUtils.isP2PNetEnabled();
            // pp2p is used only when both the config switch for this stream type and the network
            // check allow it.
            usePp2p = usePp2p && pp2pNetEnable;
            fetchPp2pData = isLive ? ProxyP2pUtil.isLiveFetchEnabled() : ProxyP2pUtil.isVodFetchEnabled();
            pcdnEnabled = ProxyP2pUtil.isPcdnEnabled();

            String path = CommonUtils.getUrlPath(cacheKey);
            hotVideoSaved = CacheManager.getInstance().getTask(path) != null;
            // vid is the text between "vid=" and the next "&" in the play URL; playKey is taken
            // from "&type=" the same way, falling back to PUtilsUrl.parseType when it is empty.
            vid = CommonUtils.substringBetween(cacheKey, "vid=", "&", true);
            playKey = CommonUtils.substringBetween(cacheKey, "&type=", "&", true);
            playKey = TextUtils.isEmpty(playKey) ? PUtilsUrl.parseType(cacheKey) : playKey;

            // Hot-video and saving-window checks apply only to VOD; for live all four flags are
            // false.
            hotVid = !isLive && P2PHotVidMTop.isHotVideo(vid, playKey);
            hotShowId = !isLive && P2PHotShowIdMTop.isHotShowId(P2PHotShowIdMTop.hotShowId);

            hotVideoSavingTime = !isLive && P2PHotVidMTop.isInSavingTimeWindow();
            hotShowIdSaving = !isLive && P2PHotShowIdMTop.isInSavingTimeWindow(P2PHotShowIdMTop.hotShowId);

            OttLog.debug(logTag, "toDelayInit isHotVid : " + hotVid
                    + " isHotShowId : " + hotShowId
                    + " ,isHotShowIdBySaving : " + hotShowIdSaving
                    + " ,isHotVideoIdBySavingTime : " + hotVideoSavingTime + " pp2pNetEnable : " + pp2pNetEnable);
            // This condition matches the one in cleanupP2p, so every playingStart has a matching
            // playingClear.
            if (((hotVid && hotVideoSavingTime) || (hotShowId && hotShowIdSaving)) && !isLive) {
                P2PCacheMgr.getInstance()
                        .playingStart(vid, playKey, cacheKey,
                                M3u8Data.getTsCount(sessionId));
            }

            // Marks upload as foreground for live sessions; cleanupP2p always resets it to false.
            P2PUploadCallback.setForeground(isLive);

            if (isLive && !fixedTimeoutMode && ProxyConfig.pp2pRetrySpread > 1) {
                String androidId = "";
                try {
                    androidId = anet.channel.util.m.a(AppContext.context);
                } catch (Throwable e) {
                }
                // The offset comes from the hashCode of the m.a string when that string is
                // non-empty, and otherwise from a random value in [0, spread). Java's % keeps the
                // sign, so a negative hash gives a negative remainder, which Math.abs folds back.
                // Example: pp2pMaxRetry 5, spread 3 and remainder -2 give a max retry of 3; a
                // result below 0 is clamped to 0.
                int i = !TextUtils.isEmpty(androidId) ? androidId.hashCode() % ProxyConfig.pp2pRetrySpread : new Random().nextInt(ProxyConfig.pp2pRetrySpread);
                //最大重试次数减去间隔值
                maxPp2pRetry = ProxyConfig.pp2pMaxRetry - Math.abs(i);
                if (maxPp2pRetry < 0) {
                    maxPp2pRetry = 0;
                }
                p2pWaitTime = 200 - new Random().nextInt(30);
                OttLog.debug(logTag, "init: pp2p max retry count="
                        + maxPp2pRetry + "; wait=" + p2pWaitTime);
            }

            //判断为非直播段
            if (!isLive) {
                // For VOD, break-wait for the first segment depends on the host of segment 0
                // itself; a parse failure leaves it false.
                String initUrl = M3u8Data.getTsUrl(sessionId, 0);
                try {
                    firstTsAllowBreakWait = TextUtils.isEmpty(ProxyConfig.matchBreakWaitHost(Uri.parse(initUrl).getHost())) ? false : true;
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Live only: forces pp2p on and clears both load-started flags, so the next check of those
     * flags sees loading as not yet started.
     */
    public void restartPp2p() {
        if (isLive) {
            OttLog.debug(logTag, "before restart pp2p, use pp2p=" + usePp2p + "; start load=" + loadStarted + "; publish=" + liveLoadStarted);
            usePp2p = true;
            loadStarted = false;
            liveLoadStarted = false;
        }
    }

    /**
     * Subtracts the time elapsed since bufferStartTime, scaled by the play-rate ratio, from
     * bufferDuration and restarts the clock. Example: 10,000 ms elapsed at ratio 1.5 removes
     * 15,000 ms; a 12,000 ms buffer would go negative and is floored at 0. Nothing happens until
     * bufferStartTime is first set.
     */
    public void adjustPlayTime(float ratio) {
        synchronized (TsMemoryCache.this) {
            if (bufferStartTime != 0) {
                final long curTime = System.currentTimeMillis();
                long realPlayTime = (long) ((curTime - bufferStartTime) * ratio);
                bufferStartTime = curTime;
                bufferDuration -= realPlayTime;
                if (bufferDuration < 0) {
                    bufferDuration = 0;
                }
                try {
                    TsMemoryCache.this.notify();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Loads the saved speed from preferences and caches it in the static field. A failed read
     * stores -1 so it is not retried, and any non-positive value is reported as 0. A stored value
     * of 0 is read again on every call.
     */
    public static int getHistorySpeed() {
        if (historySpeed == 0) {
            try {
                SharedPreferences sp = AppContext.context.getSharedPreferences("tsmemory_history_speed", 0);
                historySpeed = sp.getInt("history_speed", 0);
            } catch (Throwable e) {
                historySpeed = -1;
            }
        }
        return historySpeed > 0 ? historySpeed : 0;
    }

    /**
     * Increments before returning, so the first call yields 1; the class lock keeps concurrent
     * callers from getting the same value.
     */
    public static int nextSequence() {
        synchronized (TsMemoryCache.class) {
            return ++sequence;
        }
    }

    /**
     * isStopped is written before the lock is taken, so threads woken by notifyAll see it. The
     * thread joins, capped at one second each, run on TaskExecutor, so the caller never blocks on
     * them.
     */
    public void stop() {
        isStopped = true;
        synchronized (this) {
            notifyAll();
        }
        // 停止首段预加载
        FirstTsPreloader.stop(this.sessionId, 0);
        OttLog.info(logTag, "stop called! exit download thread! key=" + sessionId +
                "; this=0x" + Integer.toHexString(hashCode()));

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadThread.join(1000);
                } catch (Throwable e) {
                }
                if (isLive) {
                    try {
                        liveThread.join(1000);
                    } catch (Throwable e) {
                    }
                }
            }
        });

        cleanupP2p();
    }

    /**
     * VOD only: clears the hot-video playing record when the delayInit condition started it, and
     * always releases the P2P ts cache for this vid and playKey.
     */
    private void cleanupP2p() {
        if (!isLive) {
            if ((hotVid && hotVideoSavingTime) || (hotShowId && hotShowIdSaving)) {
                P2PCacheMgr.getInstance().playingClear(vid, playKey);
            }

            P2PCacheMgr.getInstance().releaseTsCache(vid, playKey);
        }

        P2PUploadCallback.setForeground(false);
    }

    /**
     * Records when the player began waiting for data and counts low-buffer starts. While pp2p
     * fetching is active, bufferLow remembers whether the buffer was under 500, so
     * notifyLoadingFinished can log this wait. skipUpload suppresses the whole update.
     */
    public void notifyLoadingStarted(boolean skipUpload) {
        if (!skipUpload) {
            loadingStartTime = System.currentTimeMillis();
            isLoading = true;
            long buffer = getBuffer();
            if (usePp2p && fetchPp2pData) {
                bufferLow = buffer < 500;
            }
            if (buffer < 500) {
                slowSpeedCount++;
            }
            OttLog.verbose(logTag, "notifyLoadingStarted, buffer=" + buffer + "/" + getPlayerBuffer());
        }
    }

    public void notifyLoadingFinished(boolean skipUpload) {
        if (!skipUpload) {
            // loadingStartTime must be recorded before it is reset to 0 below;
            // checkCartonAndStopFetch runs while tsRequestTimes is still locked.
            if (usePp2p && fetchPp2pData) {
                if (bufferLow) {
                    synchronized (tsRequestTimes) {
                        tsRequestTimes.add(loadingStartTime);
                        checkCartonAndStopFetch();
                    }
                }
            }

            loadingStartTime = 0;
            isLoading = false;
            // The stream list is copied under the instance lock and each stream is notified
            // outside it, so the cache lock is never held while a stream's lock is taken.
            ArrayList<TsInputStream> fds = new ArrayList<TsInputStream>();
            synchronized (this) {
                fds.addAll(activeStreams);
            }
            for (TsInputStream fs : fds) {
                try {
                    synchronized (fs) {
                        fs.notify();
                    }
                } catch (Throwable e) {
                }
            }
            OttLog.verbose(logTag, "notifyLoadingFinished");
        }
    }

    /**
     * Maps player positions to segment indexes for only-see jumps. A null or empty list clears
     * them, arrays of different lengths are ignored, and live streams are never handled.
     */
    public void onlySee(int[] positions, int[] durations) {
        if (isLive) {
            OttLog.verbose(logTag, "onlySee: live stream does not support only see XXX");
            return;
        }
        OttLog.debug(logTag, "onlySee: positions=" + Arrays.toString(positions) +
                "; durations=" + Arrays.toString(durations));
        if (positions == null || durations == null || positions.length == 0) {
            synchronized (TsMemoryCache.this) {
                seekIndexes = null;
                OttLog.debug(logTag, "onlySee: clear");
                // Incomplete preloaded files are closed; complete ones not already cached join
                // finishedTs, updating cachedBytes and averageTsSize. The put happens first, so
                // the divisor is at least 1.
                for (int i = 0; i < 2; ++i) {
                    if (potentialTs[i] != null) {
                        if (!potentialTs[i].isComplete()) {
                            potentialTs[i].close();
                        } else {
                            if (finishedTs.get(potentialTs[i].index) == null) {
                                finishedTs.put(potentialTs[i].index, potentialTs[i]);
                                cachedBytes += potentialTs[i].size;
                                averageTsSize = cachedBytes / finishedTs.size();
                            }
                        }
                        potentialTs[i] = null;
                    }
                }
            }
            return;
        }
        if (positions.length != durations.length) {
            OttLog.verbose(logTag, "onlySee: invalid argument");
            return;
        }
        int[] tmp = new int[positions.length];
        int cur = 0;
        // Walks the segments and accumulates end times in milliseconds, skipping null segments and
        // ad segments whose URL contains "ccode=0902&" or "/ad/", so cur counts only non-ad
        // playback time.
        int count = M3u8Data.getTsCount(sessionId);
        for (int i = 0; i < count; ++i) {
            HlsMediaPlaylist.Segment seg = M3u8Data.getSegment(sessionId, i);
            if (seg == null || seg.getUrl(baseUri) == null) {
                continue;
            }
            String url = seg.getUrl(baseUri).toLowerCase();
            if (url.indexOf("ccode=0902&") > 0 ||
                    url.indexOf("/ad/") > 0) {
                // ad, skip!
                continue;
            }
            int end = (int) (seg.duration * 1000.0F + cur);
            for (int j = 0; j < positions.length; j++) {
                int position = positions[j];
                int duration = durations[j];
                // A position hits segment i when it lies in [cur, end) and its duration is
                // positive. Example: three 10 s segments and position 25000 give ends of 10000,
                // 20000 and 30000, so the hit is index 2.
                if (position >= 0 && duration > 0 && position >= cur && position < end) {
                    // hit
                    tmp[j] = i;
                }
            }
            // The walk stops once the slot for the last position is nonzero; otherwise cur
            // advances to the end of this segment.
            if (tmp[tmp.length - 1] != 0) {
                // last one hit
                break;
            } else {
                // move to next seg
                cur = end;
            }
        }
        // The indexes are sorted before they are published, so seekIndexes is ascending whatever
        // order the positions were given in.
        synchronized (TsMemoryCache.this) {
            try {
                Arrays.sort(tmp);
                seekIndexes = tmp;
                OttLog.debug(logTag, "onlySee: potential seek position=" + Arrays.toString(tmp));
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Runs on TsThreadPool so the caller returns at once, and is ignored for live. It finds the
     * segment containing position and returns early if that segment is current and open, or
     * already complete in finishedTs. Otherwise it resets seek and speed state, detaches the
     * active streams and notifies the instance monitor.
     */
    public void seekTo(final int position) {
        OttLog.debug(logTag, "before handling seek, position=" + position);
        TsThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                int seekPosition = -1;
                ArrayList<TsInputStream> closeList = new ArrayList<TsInputStream>();
                synchronized (TsMemoryCache.this) {
                    if (isLive) {
                        return;
                    }
                    // locate next seek ts index
                    int tsLen = M3u8Data.getTsCount(sessionId);
                    // position is in milliseconds and is compared with each segment's end,
                    // (startTime + duration) times 1000. Example: position 25000 with 10 s
                    // segments stops at index 2; a position past the last end leaves seekPosition
                    // at -1.
                    for (int i = 0; i < tsLen; ++i) {
                        HlsMediaPlaylist.Segment seg = M3u8Data.getSegment(sessionId, i);
                        if (seg == null) {
                            continue;
                        }
                        if (position < (seg.duration + seg.startTime) * 1000.0F) {
                            seekPosition = i;
                            break;
                        }
                    }
                    OttLog.debug(logTag, "find seekTo index=" + seekPosition);
                    if (currentTs != null && currentTs.index == seekPosition && !currentTs.closed) {
                        return;
                    }
                    TsMemoryFile tsMem = finishedTs.get(seekPosition);
                    if (tsMem != null && tsMem.isComplete()) {
                        OttLog.debug(logTag, "find seekTo TsFile=" + tsMem);
                        return;
                    }

                    // 用户seek了
                    seekTarget = seekPosition;
                    // The target is removed from the index bookkeeping before the seek state is
                    // set. The speed counters are cleared so old rates don't affect the new
                    // position, and the buffer clock restarts with an empty buffer.
                    removeFromIndex(seekTarget);
                    isSeeking = true;
                    downloadedBytes = 0;
                    downloadedTime = 0;
                    flagSeekDone = true;
                    bufferStartTime = System.currentTimeMillis();
                    bufferDuration = 0;
                    initialIndex = -1;
                    lastTsCost = -1;

                    closeList.addAll(activeStreams);
                    activeStreams.clear();
                    // Streams are closed only when configured: unready ones always, ready ones
                    // only if closeReadyStreamsOnSeek is set. markError runs before close.
                    if (ProxyConfig.closeStreamsOnSeek) {
                        for (TsInputStream fd : closeList) {
                            OttLog.debug(logTag, "current sending and downloading fileAA" + fd + " will be closed");

                            try {
                                if (!fd.isReady() || ProxyConfig.closeReadyStreamsOnSeek) {
                                    fd.markError("user seekedA", null);

                                    fd.close();
                                }
                            } catch (Throwable e) {
                            }
                        }
                    }
                    TsMemoryCache.this.notify();
                }

                // wake up streams waiting for data
                for (TsInputStream fd : closeList) {
                    // Every detached stream is notified outside the cache lock, so threads waiting
                    // on it wake up whether or not it was closed.
                    if (fd != null) {
                        synchronized (fd) {
                            fd.notifyAll();
                        }
                    }
                }
            }
        });

    }

    public void setPlayerInfoCallback(PlayerProxyPlugin.PlayerInfoCallback cb) {
        synchronized (TsMemoryCache.this) {
            this.playerCallback = cb;
        }
    }

    /**
     * Returns a JSON snapshot of the segment being fetched: the error block for requireIndex if
     * there is one, else currentTs. Position-related fields are -1 for live. isupload is true only
     * when the last upload time is positive and within uploadActiveWindow of now; that time is the
     * instance field for live and the heartbeat for VOD. Returns null after stop or if building
     * the JSON throws.
     */
    public JSONObject getDownloadInfo(long seq) {
        synchronized (TsMemoryCache.this) {
            if (isStopped) {
                return null;
            }
            TsMemoryFile cur = errorBlocks.get(requireIndex);
            if (cur == null) {
                cur = currentTs;
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("download", cur.index);
                jsonObject.put("cdnip", cur.redirectUrl);
                jsonObject.put("length", cur.size);
                jsonObject.put("pos", isLive ? -1L : getPlayerPosition());
                jsonObject.put("buffer", isLive ? -1L : computePlayerBuffer());
                jsonObject.put("require", requireIndex);
                long rpos = isLive ? -1L : M3u8Data.getTsPosition(sessionId, requireIndex);
                jsonObject.put("requirepos", rpos);
                long lastUploadTimeClone = isLive ? lastUploadTime : P2PUploadCallback.lastHeartbeatTime;
                jsonObject.put("isupload", lastUploadTimeClone > 0 ? (System.currentTimeMillis() - lastUploadTimeClone < ProxyConfig.uploadActiveWindow) : false);
                jsonObject.put("header", CommonUtils.formatHeaders(cur.responseHeaders));
                jsonObject.put("url", cur.url);
                OttLog.debug(logTag, "current download tsinfo=" + jsonObject.toString(4) + "\nfailed ts=" + failedSet);
                return jsonObject;
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * retry=true removes the index from failedSet; retry=false adds it with the value false, so it
     * is the presence of the key, not the stored value, that marks a failed segment.
     */
    public void setFailedTs(int index, boolean retry) {
        synchronized (TsMemoryCache.this) {
            if (retry) {
                failedSet.delete(index);
            } else {
                failedSet.put(index, retry);
            }
        }
    }
}
