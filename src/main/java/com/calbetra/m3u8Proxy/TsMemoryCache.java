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
import android.content.Context;
import android.util.Log;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.LogWrapper;
import com.calbetra.ottsdkwrapper.SdkLog;
import com.calbetra.ottsdkwrapper.UtWrapper;
import com.edge.pcdn.PcdnManager;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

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

	private static class DownloadControl {
		private boolean ready = false;
		private boolean finished = false;
		private boolean failed = false;
		private TsMemoryHighStream owner = null;
	}
	/**
	 * Plain holder for a download's readiness, speed flag and start time.
	 */
	private static class DownloadResult {
		boolean ready = false;
		boolean slowSpeed = false;
		long startTime = 0L;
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
    private SparseIntArray retryCounts = new SparseIntArray();
    private SparseIntArray indexCodeMap = new SparseIntArray();
    private SparseIntArray cachedPositions = new SparseIntArray();
    private SparseIntArray blockSizes = new SparseIntArray();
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
    private boolean isSeeking = false;
    private SparseBooleanArray failedIndexes = new SparseBooleanArray();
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
    private int errorCount = -1;

    TsMemoryFile currentSegment = null;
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
            P2pWrapper.getInstance().broadcastFinishedTs(list);
        }
    };

    // Fields of the other parts of this class.
    private static int historyIndex = -1;
    private static int lastSegment = -1;
    private long adBytes;
    private SparseIntArray blockOffsets = new SparseIntArray();
    private int cacheCheckIndex = -1;
    private SparseIntArray cachedStatus = new SparseIntArray();
    private boolean cancelled;
    private boolean cdnFlag;
    private boolean closed;
    private int currentSource;
    private float downloadTsCountWhenLoading;
    private int downloadWindow = -1;
    private boolean extraMemoryUsed;
    private boolean fetchActive;
    private boolean flagAv;
    private boolean flagStarted;
    private int gapIndex = -1;
    private int initialHitCount;
    private int initialMissCount;
    private int lastErrorCode;
    private long lastRequestTime;
    private int lastSeekCount = -1;
    private int lastTsCount;
    private boolean liveMemoryReserved;
    private int loadedCount;
    private int p2pBufferThreshold;
    private String pcdnDetail;
    private boolean pcdnStarted;
    private long pp2pBytes;
    private boolean resetCdnSlowIndex;
    private long sourceStartBytes;
    private long totalDownloadBytes;
    private long uploadBytes;
    private boolean uploadDisabled;
    private boolean useSniff;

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
        this.memorySize = TsMemoryPool.getMaxSize();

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
            TsMemoryFile cur = errorBlocks.get(playingIndex);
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
                jsonObject.put("require", playingIndex);
                long rpos = isLive ? -1L : M3u8Data.getTsPosition(sessionId, playingIndex);
                jsonObject.put("requirepos", rpos);
                long lastUploadTimeClone = isLive ? lastUploadTime : P2PUploadCallback.lastHeartbeatTime;
                jsonObject.put("isupload", lastUploadTimeClone > 0 ? (System.currentTimeMillis() - lastUploadTimeClone < ProxyConfig.uploadActiveWindow) : false);
                jsonObject.put("header", CommonUtils.formatHeaders(cur.responseHeaders));
                jsonObject.put("url", cur.contentType);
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

	/**
	 * Returns "" when the play URL is empty. Returns the cached segment's sourceUrl only when the
	 * vid parsed from the URL matches cachedVid, and null otherwise.
	 */
	public static String getVidHost(int index) {
		String url = M3u8Data.getPlayUrl(index);
		if(TextUtils.isEmpty(url)) {
			return "";
		}
		String vid = CommonUtils.substringBetween(url, "vid=", "&", true);
		synchronized (TsMemoryCache.class) {
			if(cachedVid != null && cachedVid.equals(vid) && cachedSegment != null && !TextUtils.isEmpty(cachedSegment.sourceUrl)) {
				url = cachedSegment.sourceUrl;
			} else {
				url = null;
			}
		}
		return url;
	}
	/**
	 * Returns fixed marker strings when there is no current segment or its sourceUrl is empty, so
	 * callers always get a non-null value.
	 */
	public String getIpAddress(long offset) {
		synchronized (this) {
			String ip = null;
			if(currentSegment == null) {
				ip = "255.255.255.253";
			} else if(TextUtils.isEmpty(currentSegment.sourceUrl)) {
				ip = "255.255.255.254";
			} else {
				ip = currentSegment.sourceUrl;
			}
			return ip;
		}
	}
	public static void setLimitEnabled(boolean enabled) {
		historyIndex = enabled ? 1 : 0;
	}
	/**
	 * Returns true to hold back sending segment index at byte offset, false to send now. Index
	 * below 1, live streams and hotVideoSaved are never delayed.
	 */
	public boolean shouldDelaySending(int index, int offset) {
		if (index < 1 || isLive || hotVideoSaved) {
			return false;
		}
		if(!closed && !isStopped) {
			synchronized (this){
				// The first phase checks the buffer only when not seeking and index has reached
				// lastTsCost.
				if(!isSeeking && lastTsCost > 0 && index >= lastTsCost){
					long bufferAA = computePlayerBuffer();
					long afterThis = 0;
					// When computePlayerBuffer returns -2147483647, the buffer is estimated
					// locally instead. Finished segments after index add their full duration, and
					// the unsent part of index adds its share: size 1000, offset 250 and a 4 s
					// segment give 750/1000*4000 = 3000 ms.
					if(bufferAA == -2147483647) {
						bufferAA = computeBuffer();
						// the estimate is best-effort: a failure keeps what was computed so far
						try {
							int i = 1;
							while(finishedTs.get(index + i) != null) {
								afterThis += M3u8Data.getTsInfo(sessionId, index + i).duration * 1000.0F;
								i ++;
							}
							TsMemoryFile ts = finishedTs.get(index);
							int currentTsDuration = (int) (M3u8Data.getTsInfo(sessionId, index).duration * 1000.0F);
							if(ts != null && ts.size > 0) {
								afterThis += (ts.size - offset) * 1.0F / ts.size * currentTsDuration;
								if(DebugFlags.logEnabled) {
									OttLog.debug(logTag, "player buffer is enough, sending data("+index+") bufferAA=" +bufferAA+ "; after this=" + afterThis);
								}
							} else if(index == this.currentTs.index && this.currentTs.size > 0){
								long previousBuffer = bufferAA;
								bufferAA += currentTsDuration * (offset * 1.0F / this.currentTs.size);
								if(DebugFlags.logEnabled) {
									OttLog.debug(logTag, "player buffer is enough, sending data("+index+") bufferBB=" +previousBuffer+ "/" +bufferAA+ "; after this=" + afterThis);
								}
							}
						} catch (Throwable e) {
						}
					}
					// For example, buffer 20000, afterThis 3000 and bufferTimeUnit 1000 give 17
					// units; above bufferMax, sending is delayed and lastTsCost moves to index.
					if((bufferAA - afterThis) / ProxyConfig.bufferTimeUnit > bufferMax){
						lastTsCost = index;
						flagStarted = true;
						if(DebugFlags.logEnabled){
							OttLog.debug(logTag, "player buffer is enough, sending data("+index+") will be slowly. buffer=" +bufferAA+ "; after this=" + afterThis);
						}
						return true; // 延迟下载
					}
				}
			}
		}
		// The second phase runs only while closed. Each early return that sets closed to false
		// ends this throttling until closed is set again.
		if(closed && !isStopped) {
			if(M3u8Data.isFullyLoaded(sessionId)) {
				return false;
			}
			synchronized (this) {
				long curTime = System.currentTimeMillis();
				// No delay within 10 seconds of createTime2.
				if(curTime - createTime2 < 10000) {
					OttLog.verbose(logTag, "loading of vvbegin3");
					closed = false;
					return false;
				}

				// downloadWindow -1 records the first index. A repeat of that index sets it to -2,
				// after which neither branch matches.
				if(downloadWindow == -1){
					downloadWindow = index;
					OttLog.verbose(logTag, "loading of vvbegin1");
					closed = false;
					return false;
				} else if(downloadWindow == index){
					downloadWindow = -2;
					OttLog.verbose(logTag, "loading of vvbegin2");
					closed = false;
					return false;
				}

				// Modes 1 and 3 push lastTsCost two segments ahead, reopen and notify a waiter.
				// Mode 1 does this only when index is finished or downloading. Mode 2 only lets
				// the segment through.
				if(ProxyConfig.limitSpeedMode == 1) {
					if((lastTsCost == index && (finishedTs.get(index) != null || currentTs.index == index))) {
						OttLog.debug(logTag, "loading1 due to limit speed");
						lastTsCost = index+2;
						closed = false;
						notify();
						return false;
					}
				} else if(ProxyConfig.limitSpeedMode == 2) {
					if(lastTsCost > 0 && lastTsCost <= index) {
						OttLog.debug(logTag, "loading2 due to limit speed");
						return false;
					}
				} else if(ProxyConfig.limitSpeedMode == 3) {
					if(lastTsCost > 0 && lastTsCost <= index) {
						OttLog.debug(logTag, "loading3 due to limit speed");
						lastTsCost = index+2;
						closed = false;
						notify();
						return false;
					}
				} else if((lastTsCost == index && (finishedTs.get(index) != null || currentTs.index == index))) {
					OttLog.debug(logTag, "loading due to limit speed");
					return false;
				}
				// Gives up delaying when the same index keeps arriving past maxLoadingTime;
				// otherwise restarts the timer.
				if(System.currentTimeMillis() - lastSpeedCheck > ProxyConfig.maxLoadingTime) {
					if(lastErrorCode == index) {
						OttLog.debug(logTag, "loading time exceeds " + ProxyConfig.maxLoadingTime + "ms");
						return false;
					}
					lastSpeedCheck = System.currentTimeMillis();
				}
				lastErrorCode = index;
				// Indexes marked in failedIndexes are never delayed.
				if(failedIndexes.get(index, false)) {
					if(DebugFlags.seekLogEnabled) {
						OttLog.debug(logTag, "delaySending: user seeked=" + failedIndexes);
					}
					return false;
				}
				float delay = speedRatio;
				this.flagStarted = false;
				if(index == seekTarget && isSeeking) {
					delay = 0.1F;
					this.flagStarted = true;
					OttLog.debug(logTag, "delaySending: user seeked, waiting=" + delay);
				}
				// Adds the cached fraction already received: sendDelay 2.0, status 500,
				// averageTsSize 1000 give delay 2.5.
				if(averageTsSize > 0) {
					int status = cachedStatus.get(index, -1);
					if(status < 0) {
						status = 0;
						if(index == currentTs.index) {
							status = currentTs.downloaded;
						}
						cachedStatus.put(index, status);
					}
					delay += status * 1.0F / averageTsSize;
				}
				// With delay 2.5, n is 2. Segments index and index+1 must be finished, and
				// index+2, if downloading, needs at least 0.5*1000 bytes.
				int n = (int) delay;
				int total = M3u8Data.getTsCount(sessionId);
				for(int i = 0; i < n && index + i < total; i ++) {
					if(finishedTs.get(index + i) == null) {
						OttLog.verbose(logTag, "delaySending: ts("+i+"/sending="+index+") is downloading");
						return true;
					}
				}
				if(index + n < total && finishedTs.get(index + n) == null && index + n == currentTs.index && currentTs.downloaded < (delay - n) * averageTsSize) {
					OttLog.verbose(logTag, "delaySending: ts("+n+"/sending="+index+") is downloading");
					return true;
				}
			}
			OttLog.verbose(logTag, "delaySending: enough data to stop loading" + "(sending ts=" + index + ")");
			closed = false;
		}
		return false;
	}

	/**
	 * True after a buffer-based delay or at a seek target. Cleared at each second-phase evaluation
	 * that gets past the early returns.
	 */
	public boolean isSlowSending() {
		return flagStarted;
	}
	public boolean isStopped() {
		return isStopped;
	}


    /**
     * Returns null in these cases: the cache is uninitialized, the request is an early miss or an
     * invalid index, it is a leftover request after a seek, the segment is an error or chunked
     * one, or a cache hit is made in preview or debug mode. When the same segment is already being
     * sent, the open stream is reused and returned.
     */
    public TsInputStream getMemoryStream(int indexA, boolean preview, boolean debug) {
        if (currentTs == null) {
            SdkLog.warn(logTag, "getMemoryStream: uninitialized");
            return null;
        }

        // Worked example with tolerance 3 and initialIndex 5: the first hit may only be 5, then
        // 5–6, then 5–7, each hit raising initialHitCount. The request after the third hit sets
        // initialIndex to -1. Each miss raises initialMissCount, and only the fourth miss goes on
        // to be served.
        if (initialIndex >= 0 && !debug && !isStopped) {
            synchronized (this) {
                SdkLog.info(logTag, "current=" + currentTs + "; finished=" + finishedTs);
                if (indexA >= initialIndex && indexA <= initialIndex + initialHitCount
                        || indexA == currentTs.index || finishedTs.get(indexA) != null) {
                    if (initialHitCount >= ProxySettings.initialTsTolerance) {
                        initialIndex = -1;
                    } else {
                        SdkLog.info(logTag, "Initialized ts index=" + initialIndex + "/" + initialHitCount + ", and required=" + indexA);
                        initialHitCount++;
                    }
                } else {
                    initialMissCount++;
                    if (initialMissCount <= ProxySettings.initialTsTolerance) {
                        SdkLog.info(logTag, "Initialized ts index=" + initialIndex + ", but required=" + indexA + ", skip using TsMemory");
                        return null;
                    }
                    SdkLog.info(logTag, "Initialized ts index=" + initialIndex + ", but required=" + indexA);
                }
            }
        }
        // The player already holds this segment from the preloader, so the proxy serves the one
        // after it.
        if (preview) {
            SdkLog.info(logTag, "ts index(" + indexA + ") is already preloaded");
            indexA++;
        }

        lastRequestTime = System.currentTimeMillis();
        // The lookup uses the possibly incremented index; a null segment means the index is
        // outside the playlist.
        HlsMediaPlaylist.Segment seg = M3u8Data.getSegment(sessionId, indexA);
        if (seg == null) {
            SdkLog.info(logTag, "invalid ts index(" + indexA + ")");
            return null;
        }
        TsInputStream stream = null;

        // Streams aborted while this lock is held are collected here and woken with notifyAll only
        // after the lock is released.
        ArrayList<TsInputStream> streamToDestroy = new ArrayList<TsInputStream>();
        boolean released = false;
        synchronized (this) {

            int debugSize = fileList.size();
            for (int i = 0; i < debugSize; i++) {
                TsMemoryFile file = fileList.get(i);
                SdkLog.info(logTag, "release unused TS (kept by seek) for player requires new TS. unused=" + file);
                if (file != null) {
                    file.close();
                }
            }
            fileList.clear();


            // 两次seek的位置相同认为是一个播放器的请求
            if (flagSeekDone) {
                if (seekTarget >= 0) {
                    if (seekTarget == indexA) {
                        SdkLog.info(logTag, "getMemoryStream: already seeked to indexA(" + indexA + ")");
                    } else if (playingIndex + 1 == indexA || playingIndex == indexA) {
                        SdkLog.info(logTag, "getMemoryStream: will seek to indexA(" + seekTarget + "); discard the garbage request index(" + indexA + ")");
                        return null;
                    } else {
                        SdkLog.info(logTag, "getMemoryStream: error caculate seek posA");
                    }
                } else {
                    if (indexA == currentTs.index || finishedTs.get(indexA) != null) {
                        SdkLog.info(logTag, "getMemoryStream: already seeked to indexB(" + indexA + ")");
                    } else if (playingIndex + 1 == indexA || playingIndex == indexA) {
                        SdkLog.info(logTag, "getMemoryStream: will seek to indexB(" + currentTs.index + "); discard the garbage request index(" + indexA + ")");
                        return null;
                    } else {
                        SdkLog.info(logTag, "getMemoryStream: error caculate seek posB");
                    }
                }
                flagSeekDone = false;
            }


            // Keeps the previous position so the code can tell whether the player has moved away
            // from an error or chunked segment.
            int lastIndex = playingIndex;

            // Example with playingIndex 4: a request for 4 or 5 is sequential, while a request for
            // 9 counts as a seek. Preview compares against indexA - 1, because indexA was already
            // incremented. A playingIndex of 0 never counts as a seek.
            if (preview) {
                isSeeking = (playingIndex > 0 && playingIndex + 1 != indexA - 1 && playingIndex != indexA - 1);
                playingIndex = indexA - 1;
            } else {
                isSeeking = (playingIndex > 0 && playingIndex + 1 != indexA && playingIndex != indexA);
                playingIndex = indexA;
            }

            // With seekPrefetchCount 4 and a seek to 20, indexes 20 to 23 are marked; 20 and 21
            // are always marked whatever the count.
            if (isSeeking) {
                // 标记seek位置之后需要优先下载的ts
                failedIndexes.clear();
                failedIndexes.put(playingIndex, true);
                failedIndexes.put(playingIndex + 1, true);
                for (int i = 2; i < ProxySettings.seekPrefetchCount; i++) {
                    failedIndexes.put(playingIndex + i, true);
                }
            }
            // Wakes the downloader when playback leaves a segment that failed or was chunked, so
            // it can go on past it.
            if (ProxySettings.notifyOnSkipError && lastIndex != playingIndex
                    && (errorBlocks.get(lastIndex) != null || chunkedIndexes.contains(lastIndex))) {
                try {
                    notify();
                } catch (Throwable e) {
                }
            }

            // Tells the P2P layer the seek position in milliseconds: each earlier segment's
            // duration times 1000, added up. Example: three segments of duration 10 before index 3
            // give 30000.
            if (isSeeking && usePp2p && !isLive) {
                int totalTime = 0;
                for (int i = 0; i < indexA; i++) {
                    seg = M3u8Data.getSegment(sessionId, i);
                    totalTime += (seg.duration * 1000);
                }
                P2pWrapper.getInstance().seekTo(totalTime, indexA);
            }

            // bufferDuration is rebuilt from the run of consecutive finished segments starting at
            // indexA, plus the preloaded previous segment in preview mode. Example: segments 6 and
            // 7 finished, each of duration 4, and a request for 6 give 8000.
            if ((isSeeking) || bufferStartTime == 0) {
                bufferStartTime = System.currentTimeMillis();
                bufferDuration = 0;

                if (preview) {
                    if (indexA - 1 >= 0) {
                        seg = M3u8Data.getSegment(sessionId, indexA - 1);
                        bufferDuration += seg.duration * 1000;
                    }
                }

                for (int k = indexA; finishedTs.get(k) != null; k++) {
                    seg = M3u8Data.getSegment(sessionId, k);
                    bufferDuration += seg.duration * 1000;
                }
                lastTsCost = -1;
            }

            //刷新前后两个ts的下载状态
            TsMemoryFile tmpTsA = finishedTs.get(playingIndex), tmpTsB = finishedTs.get(playingIndex + 1);
            if (preview && tmpTsB != null && tmpTsB.isComplete()) {
                System.setProperty("ts.proxy.enoughdata", "true");
            } else if (tmpTsA != null && tmpTsB != null && tmpTsA.isComplete() && tmpTsB.isComplete()) {
                //连续两个个ts都下载完成肯定可以播放了
                System.setProperty("ts.proxy.enoughdata", "true");
            } else if (computePlayerBuffer() >= (isLive ? ProxySettings.liveBufferCount : bufferMax) * ProxySettings.bufferUnitMs) {
                System.setProperty("ts.proxy.enoughdata", "true");
            } else if (computeBuffer() >= (isLive ? ProxySettings.liveBufferCount : bufferMax) * ProxySettings.bufferUnitMs) {
                System.setProperty("ts.proxy.enoughdata", "true");
            } else {
                System.setProperty("ts.proxy.enoughdata", "false");
            }

            TsInputStream streamTmp = null;
            try {
                // Walks backwards so that remove(i) does not shift entries not yet visited;
                // preview and debug calls skip this cleanup. Streams that are closed, or that are
                // for the same index being asked for again, are closed and removed.
                for (int i = activeStreams.size() - 1; i >= 0 && !preview && !debug; i--) {
                    streamTmp = activeStreams.get(i);
                    SdkLog.debug(logTag, "getMemoryStream remove TsMemoryStream " + streamTmp);
                    if (streamTmp == null) {
                        activeStreams.remove(i);
                        continue;
                    }


                    if (streamTmp.isDone()
                            || streamTmp.getIndex() == indexA) {
                        SdkLog.debug(logTag, "sending ts index(" + streamTmp.getIndex() + ") closed");

                        // Cached data is released only when no other active stream still serves
                        // the same index.
                        if (ProxySettings.releaseDataOnClose) {
                            boolean contains = false;
                            TsInputStream t = null;
                            for (int j = 0; j < activeStreams.size(); j++) {
                                if (j == i) continue;
                                t = activeStreams.get(j);
                                if (t != null && t.getIndex() == streamTmp.getIndex()) {
                                    contains = true;
                                }
                            }
                            if (!contains && streamTmp.hasCachedData()) {
                                streamTmp.releaseCachedData();
                            }
                        }
                        streamTmp.close();
                        activeStreams.remove(i);
                        continue;
                    }
                }
            } catch (Throwable fff) {
            }

            // Example with the tail at 10: a sequential request for 8 moves it to 11, while a seek
            // or a request for 10 or more moves it to indexA + 5.
            if (cdnTailIndex > 0 && indexA + 2 >= cdnTailIndex && !isLive) {
                int tmpIndex = cdnTailIndex;
                if (isSeeking || indexA >= cdnTailIndex) {
                    cdnTailIndex = indexA + 5;
                } else {
                    cdnTailIndex++;
                }
                SdkLog.info(logTag, "try get ts index(" + indexA + ") near by tail(" + tmpIndex + "), new tail=" + cdnTailIndex);
                notify();
            }

            SdkLog.info(logTag, "try get tsindex=" + indexA + "; mNextWillSeek=" + Arrays.toString(potentialTs));
            // Example: slots 7 and 8 are both complete and 7 is requested. Both move into
            // finishedTs, finishCount is 1, and the downloader should be at 9, so it is redirected
            // if it is not. If 8 were incomplete it would be released, and the target would be 8.
            for (int i = 0; i < 2; i++) {
                if (potentialTs[i] != null && potentialTs[i].isComplete() && indexA == potentialTs[i].index) {
                    //找到了潜在的ts
                    if (finishedTs.get(potentialTs[i].index) == null) {
                        finishedTs.put(potentialTs[i].index, potentialTs[i]);
                        cachedBytes += potentialTs[i].size;
                        // Integer division; the size is at least one because an entry was just
                        // added.
                        averageTsSize = cachedBytes / finishedTs.size();
                    }
                    SdkLog.info(logTag, "required potential ts=" + potentialTs[i] + "; current download=" + currentTs);
                    potentialTs[i] = null;

                    int finishCount = 0;
                    for (int j = i + 1; j < 2; j++) {
                        if (potentialTs[j] != null) {
                            if (potentialTs[j].isComplete()) {
                                finishCount++;
                                if (finishedTs.get(potentialTs[j].index) == null) {
                                    finishedTs.put(potentialTs[j].index, potentialTs[j]);
                                    cachedBytes += potentialTs[j].size;
                                    averageTsSize = cachedBytes / finishedTs.size();
                                }
                                potentialTs[j] = null;
                            } else {
                                potentialTs[j].close();
                                potentialTs[j] = null;
                                break;
                            }
                        }
                    }
                    if (currentTs.index != indexA + 1 + finishCount) {// 下载目标不一致
                        SdkLog.info(logTag, "will seek2222 to potential ts index(" + String.valueOf(indexA + 1 + finishCount) + ")");
                        seekTarget = indexA + 1 + finishCount;

                        cachedStatus.clear();
                        notify();
                    }
                    break;
                }
            }
            // The player asked for something beyond both preloaded segments, so both slots are
            // dropped.
            if (potentialTs[1] != null && indexA > potentialTs[1].index) {
                //seek了skip之前的请求
                SdkLog.info(logTag, "seek after potential ts=" + potentialTs[1]);
                for (int i = 0; i < 2; i++) {
                    if (potentialTs[i] != null) {
                        potentialTs[i].close();
                    }
                    potentialTs[i] = null;
                }
            }

            int finishedIndex = finishedTs.indexOfKey(indexA);
            TsMemoryFile result = finishedTs.get(indexA);
            SdkLog.info(logTag, "try get ts=" + result);

            if (finishedIndex >= 0 && result != null && result.isComplete()) {
                // 在已经下载文件中查找成功
                int toDelete = (finishedIndex + 1) / 2;
                if (usePp2p && toDelete > (finishedIndex - ProxySettings.keepCountBeforePlaying)) {
                    toDelete = finishedIndex > ProxySettings.keepCountBeforePlaying ? (finishedIndex - ProxySettings.keepCountBeforePlaying) : 0;
                }
                released = releaseBefore(toDelete, indexA, false);
                if (released) {
                    notify();
                }
                SdkLog.debug(logTag, "0x" + Integer.toHexString(hashCode())
                        + ", try get cached ts(" + indexA + "), finishedIndex=" + finishedIndex + ", to delete=" + toDelete);
                // In preview or debug mode a cache hit still trims memory but returns no stream.
                if (!preview && !debug) {
                    try {
                        stream = new TsInputStream(this, indexA, result.size, result);
                        activeStreams.add(stream);
                    } catch (Throwable e) {
                        SdkLog.info(logTag, "error getMemoryStream", e);
                    }
                }
            } else if (errorBlocks.get(indexA) != null
                    || chunkedIndexes.contains(indexA)) {
                // Reports the segment URL, the reason and the index; the request gets no stream.
                Map<String, String> extraMap = new HashMap<>();
                seg = M3u8Data.getSegment(sessionId, indexA);
                if (seg != null) {
                    extraMap.put("url", seg.getUrl(this.baseUri));
                } else {
                    extraMap.put("url", "invalid live stream url");
                }

                if (errorBlocks.get(indexA) != null) {
                    extraMap.put("reason", "error");
                } else {
                    extraMap.put("reason", "chunked");
                }

                extraMap.put("seg_no", String.valueOf(indexA));

                extraMap.put("99765", "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_SEND_ERROR");
                extraMap.put("pk_extra", "99765");

                ProxyErrorReporter.notifyBackupInfo(sessionId, ErrorCode.PROXY_NOTIFY_INFO, "99765", extraMap);
            } else {
                if (!debug) {
                    // An entry listed as finished but not complete is removed from the bookkeeping
                    // and released before the miss is handled.
                    if (result != null && !result.isComplete()) {
                        SdkLog.warn(logTag, "invalid finished ts=" + result);
                        removeBlock(result.index);
                        result.close();
                    }

                    // Example with finished keys 10–15 (six entries). A request for 5 releases
                    // from the end with count 3. A request for 20 releases from the front with
                    // count 3, or 6 when the pool has no free memory and the code is not seeking
                    // (or has at most two entries); with P2P this is capped at 6 + 5 -
                    // keepCountBeforePlaying, with a floor of 0. A request for 12 releases
                    // everything before 12 (before 11 when seeking) and up to 3 entries after 13.
                    int finished = finishedTs.size();
                    if (finished > 0) {
                        SdkLog.debug(logTag, "finished=" + finishedTs);
                        int min = finishedTs.keyAt(0);
                        int max = finishedTs.keyAt(finished - 1);
                        if (indexA < min) {
                            released = releaseAfter((finished + 1) / 2, -1, true);
                        } else if (indexA > max) {
                            int toRelease = (finished + 1) / 2;
                            if ((!isSeeking || finished <= 2) && !TsMemoryPool.hasFreeBlocks()) {
                                toRelease = finished;
                            }
                            if (usePp2p) {
                                if (toRelease > (finished + (indexA - max) - ProxySettings.keepCountBeforePlaying)) {
                                    toRelease = finished + (indexA - max) - ProxySettings.keepCountBeforePlaying;
                                    toRelease = toRelease < 0 ? 0 : toRelease;
                                }
                            }
                            released = releaseBefore(toRelease, -1, true);
                        } else {
                            released = releaseBefore(finishedTs.size(), (isSeeking ? indexA - 1 : indexA), true);
                            if (releaseAfter(finishedTs.size() / 2, indexA + 1, true)) {
                                released = true;
                            }
                        }
                    }
                    SdkLog.debug(logTag, "0x" + Integer.toHexString(hashCode()) + ", try get uncached ts(" + indexA + ")");
                    // -1 when the segment size is not known yet.
                    int left = blockSizes.get(indexA, -1);

                    // -2 so that neither curSendIndex nor curSendIndex + 1 can equal a valid index
                    // when nothing is being sent.
                    int curSendIndex = -2;
                    // The newest open stream becomes the return value; below, it is reused if it
                    // is for this index and replaced otherwise.
                    if (activeStreams.size() > 0 && !preview) {
                        TsInputStream currentActiveStream = activeStreams.get(activeStreams.size() - 1);
                        if (currentActiveStream != null && !currentActiveStream.isDone()) {
                            curSendIndex = currentActiveStream.getIndex();
                            if (!debug) {
                                stream = currentActiveStream;
                            }
                            if (curSendIndex == indexA) {
                                currentActiveStream.resetByteOffset();
                            }
                        }
                    }

                    boolean notify = released;
                    // Only the branch where the downloader is working on a different index
                    // redirects it. That branch sets seekTarget, drops cached state from that
                    // index onward, clears "enough data", and aborts every active stream.
                    if (curSendIndex == indexA) {
                        SdkLog.warn(logTag, "ERROR: Current ts(" + curSendIndex + ") is already sending!!!!");
                    } else if (curSendIndex + 1 == indexA && ProxySettings.allowNextWhileSending) {
                        SdkLog.info(logTag, "Current ts(" + curSendIndex + ") is sending, and the next is required");
                    } else if (currentTs.index != indexA) {
                        SdkLog.debug(logTag, "will seek to ts index(" + indexA + ")");
                        seekTarget = indexA;
                        notify = true;
                        removeFromIndex(seekTarget);

                        System.setProperty("ts.proxy.enoughdata", "false");
                        //播放器请求非缓冲的ts，清空ts等待列表
                        cachedStatus.clear();
                        streamToDestroy.addAll(activeStreams);
                        activeStreams.clear();
                        for (TsInputStream tmpS : streamToDestroy) {
                            SdkLog.info(logTag, "current sending and downloading fileBB" + tmpS + " will be closed");
                            try {
                                if (!tmpS.isReady()) {
                                    tmpS.markError("user seekedB", null);
                                    tmpS.close();
                                }
                            } catch (Throwable e) {
                            }
                        }


                    } else {
                        // 所需ts正在下载
                        SdkLog.info(logTag, "Required ts(" + indexA + ") is downloading");
                    }

                    SdkLog.debug(logTag, "notify=" + notify + "; should slow=" + lastTsCost);
                    // Wakes the downloader after a release or a redirect, or when the request
                    // matches lastTsCost or the segment that is downloading.
                    if (notify || (!preview && indexA == lastTsCost) || indexA == currentTs.index) {
                        notify();
                    }

                    if (curSendIndex != indexA && !preview && !debug) {
                        // The new stream is attached to the preloader's file if its index matches,
                        // otherwise to currentTs if that is the requested segment; else it gets no
                        // file.
                        TsMemoryFile tmpSegments = FirstTsPreloader.getSegments();
                        if (tmpSegments == null || tmpSegments.index != indexA) {
                            tmpSegments = currentTs.index == indexA ? currentTs : null;
                        }

                        stream = new TsInputStream(this, indexA, left, tmpSegments);
                        SdkLog.debug(logTag, "getMemoryStream new TsMemoryStream " + stream.toString());
                        activeStreams.add(stream);
                    }
                }
            }
        }

        // Runs outside the lock so the P2P cache task does not hold this monitor.
        if (released && usePp2p) {
            TaskExecutor.execute(canUploadRunnable);
        }

        // notifyAll needs each stream's own monitor; it wakes readers blocked on streams that were
        // aborted above.
        int debugSize = streamToDestroy.size();
        for (int i = 0; i < debugSize; i++) {
            TsInputStream tmpStream = streamToDestroy.get(i);
            if (tmpStream == null) continue;
            synchronized (tmpStream) {
                tmpStream.notifyAll();
            }
        }
        return stream;
    }


    /**
     * Returns true only when it added extra live memory or dropped a played file; handing a file
     * to exb returns false.
     */
    public boolean findMoreAvailableMemory() {
        synchronized (this) {
            boolean releaseExtraData = false;
            // Live streams get a one-time increase of the pool maximum by extraLiveMemory; the
            // reserved size is passed through unchanged.
            if (!isStopped && isLive && !extraMemoryUsed && ProxySettings.extraLiveMemory > 0 && !TsMemoryPool.hasFreeBlocks()) {
                SdkLog.info(logTag, "findMoreAvailableMemory: reached max cache size:" + cachedBytes + "/" + TsMemoryPool.getMaxSize() + "; try to use extra live memory=" + ProxySettings.extraLiveMemory);
                extraMemoryUsed = true;
                TsMemoryPool.allocateForced(TsMemoryPool.getMaxSize() + ProxySettings.extraLiveMemory, TsMemoryPool.getBlockSize(), false);
                releaseExtraData = true;
            } else if (!isStopped && !TsMemoryPool.hasFreeBlocks() && playingIndex == currentTs.index && finishedTs.size() > 0) {
                SdkLog.info(logTag, "findMoreAvailableMemory: reached max cache size" + cachedBytes + "/" + TsMemoryPool.getMaxSize() + "; try to remove unused files, finished=" + finishedTs);
                //没有可用内存时，尝试移除最前面播放完成的ts文件
                int ff = finishedTs.keyAt(0);
                if (ff < playingIndex) {
                    int cc = blockSizes.get(ff, 0);
                    TsMemoryFile result = finishedTs.valueAt(0);
                    finishedTs.removeAt(0);
                    if (result != null) {
                        result.close();
                        cachedBytes -= cc;
                    }
                    return true;
                }
            } else if (!isStopped && !TsMemoryPool.hasFreeBlocks()
                    && ExtendedBufferStore.getSavedTsCount() >= 0 && ExtendedBufferStore.isDailyQuotaLeft()) {
                if (ExtendedBufferStore.isReady()
                        && finishedTs.size() > ExtendedBufferStore.getSavedTsCount()) {
                    int i = ExtendedBufferStore.getSavedTsCount();
                    int m = finishedTs.size();
                    while (i < m) {
                        TsMemoryFile file = finishedTs.valueAt(i);
                        if (file != null && file.exbName == null && file.cancelled) {
                            SdkLog.info(logTag, "findMoreAvailableMemory: reached max cache size:"
                                    + cachedBytes + "/" + TsMemoryPool.getMaxSize() + "; try to release finished to exb=" + file);
                            file.saveToExb(sessionId);
                            break;
                        }
                        i++;
                    }
                }
            }
            return releaseExtraData;
        }
    }

    // Download loop: fetches ts files in order, handles seeks, memory limits and retries,
    // then reports statistics and releases all buffers on exit.
    private void downloadAllTs() {
        // Any Throwable escaping the loop is logged and control falls through to the exit
        // reporting and cleanup below, so buffers are still released.
        try {
            FirstTsPreloader firstTsPreloader = FirstTsPreloader
                    .getInstance();
            // The class lock protects the static sequence counter shared by all instances. A
            // session matching the preloader's id reuses the preloader's memory id, so the pool
            // memory the preloader already took counts against this loop. Any failure falls back
            // to a new sequence number.
            synchronized (TsMemoryCache.class) {
                try {
                    if (sessionId == firstTsPreloader.getPreloadId()) {
                        loadedCount = firstTsPreloader.getMemoryId();
                    } else {
                        loadedCount = ++sequence;
                    }
                } catch (Throwable t) {
                    loadedCount = ++sequence;
                }
            }
            // For VOD, duration is the last segment's start plus its length in seconds. Under 300
            // s the target is a third of maxVodBufferTime, under 600 s half, under 900 s two
            // thirds, otherwise the full value, with a 20000 floor. For example, with
            // maxVodBufferTime 90000 an 8-minute video gets 45000, and a 4-minute one gets 30000.
            // A failure such as an empty playlist leaves bufferTarget unchanged.
            if (!isLive) {
                try {
                    long loadPeriod = 0;
                    HlsMediaPlaylist.Segment lastTs = M3u8Data.getSegment(sessionId,
                            M3u8Data.getSegmentCount(sessionId) - 1);
                    float duration = lastTs.startTime + lastTs.duration;
                    loadPeriod = ProxyConfig.maxVodBufferTime;

                    if (duration < 5 * 60) {
                        loadPeriod = ProxyConfig.maxVodBufferTime / 3;
                    } else if (duration < 10 * 60) {
                        loadPeriod = ProxyConfig.maxVodBufferTime / 2;
                    } else if (duration < 15 * 60) {
                        loadPeriod = ProxyConfig.maxVodBufferTime * 2 / 3;
                    }
                    if (loadPeriod < 20000)
                        loadPeriod = 20000;
                    bufferTarget = loadPeriod;
                } catch (Throwable t) {
                }
            }

            // Idle wait in ms. Live always uses 1000; VOD adds 1000 per idle round up to 30000,
            // and every completed download round resets it to 1000.
            int surcharge = 1000;
            // Start of the current one-minute window used to grow bufferMax in VOD.
            long metricStartTime = System.currentTimeMillis();
            // Index of the potential prefetch slot to download this round, or -1.
            int checkStatus = 0;
            while (!isStopped) {
                if (currentTs == null) {
                    LogWrapper.i(logTag,
                            "downloadAllTs: uninitialized");
                    break;
                }
                // With private P2P on, every round restarts loading and refreshes the live list
                // before the gate checks run.
                if (usePp2p) {
                    ProxyP2pUtil.setPp2pRunning(true);
                    startLoad();
                    updateLiveTsList();
                    // Live P2P starts only for audio/video sessions after lastSegment has passed
                    // 0, or for test sessions. A failed start is retried on later rounds because
                    // liveLoadStarted stays false.
                    if (isLive && flagAv
                            && (lastSegment > 0 || ProxyP2pTest.isCurrentPlaybackType(sessionId))) {
                        if (!liveLoadStarted) {
                            try {
                                P2pWrapper.getInstance().publish();
                                liveLoadStarted = true;
                            } catch (Throwable t) {
                            }
                        }
                    }
                    // Cached live time is the number of cached positions times the current
                    // segment's duration in ms. For example, 5 cached segments of 6 s give 30000.
                    // Above the threshold, lastSegment becomes 2 so the check above starts live
                    // P2P on the next round.
                    if (isLive && flagAv && lastSegment < 1 && !liveLoadStarted) {
                        int cachedTime = 0;
                        try {
                            cachedTime = cachedPositions.size()
                                    * (int) (M3u8Data.getSegment(sessionId, currentTs.index)
                                            .duration * 1000);
                        } catch (Throwable t) {
                        }
                        if (cachedTime > ProxyConfig.liveP2pCacheThreshold) {
                            if (lastSegment < 1) {
                                lastSegment = 2;
                            }
                        }
                    }
                }

                if (pcdnEnabled) {
                    ProxyP2pUtil.setPcdnRunning(isLive);
                    startPcdn();
                }

                // Gate checks run under this monitor so the wait calls inside can release it while
                // idle.
                synchronized (this) {
                    // Half of the finished count, rounded up: 5 finished gives 3 and 4 gives 2. It
                    // sets how many segments a detected seek releases.
                    int halfFinishedCount = (finishedTs.size() + 1) / 2;
                    int segmentCount = M3u8Data.getSegmentCount(sessionId);
                    int startSequence = M3u8Data.getStartSequence(sessionId);
                    // VOD indexes are compared with segmentCount directly, so a nonzero start
                    // sequence is logged and ignored.
                    if (!isLive && startSequence != 0) {
                        LogWrapper.w(logTag,
                                "downloadAllTs: invalid start sequence for vod="
                                        + startSequence);
                        startSequence = 0;
                    }
                    boolean waitForSignal = false;
                    // The position relative to the playlist start decides the end. For example,
                    // with start 100, count 5 and current index 105, 105 - 100 >= 5, so the loop
                    // idles until the list grows or a seek arrives.
                    if (currentTs.index - startSequence >= segmentCount) {
                        waitForSignal = true;
                        LogWrapper.i(logTag,
                                "downloadAllTs: "
                                        + (isLive ? "current live stream reached end"
                                                : "finished") + ", start="
                                        + startSequence + ", count="
                                        + segmentCount + ", download index="
                                        + currentTs.index);
                    } else if (cdnTailIndex > 0 && currentTs.index > cdnTailIndex) {
                        // Stops at the CDN tail so nothing beyond cdnTailIndex is fetched.
                        waitForSignal = true;
                        LogWrapper.i(logTag,
                                "downloadAllTs: save cdn flow, tail="
                                        + cdnTailIndex + "; to download="
                                        + currentTs.index);
                    } else if (isLive && !extraMemoryUsed
                            && ProxyConfig.extraLiveMemory > 0
                            && !TsMemoryPool.hasFreeBlocks()) {
                        // The first time the live pool fills, it is enlarged once instead of
                        // evicting. No wait is set, so this round goes on to download with the
                        // larger pool.
                        LogWrapper.i(logTag,
                                "downloadAllTs: reached max cache size:"
                                        + cachedBytes + "/"
                                        + TsMemoryPool.getMaxSize()
                                        + "; try to use extra live memory="
                                        + ProxyConfig.extraLiveMemory);
                        extraMemoryUsed = true;
                        TsMemoryPool.allocateForced(TsMemoryPool.getMaxSize()
                                + ProxyConfig.extraLiveMemory, TsMemoryPool
                                .getBlockSize(), false);
                    } else if (!TsMemoryPool.hasFreeBlocks()) {
                        // With the pool full, eviction depends on where current sits relative to
                        // the finished keys: expiredIndex is the highest finished index and
                        // expiredEnd the lowest, both 0 when nothing is finished.
                        int expiredEnd = 0;
                        int expiredIndex = 0;
                        int targetSeek = 0;
                        int removedCount = 0;
                        LogWrapper.i(logTag,
                                "downloadAllTs: reached max cache size:"
                                        + cachedBytes + "/"
                                        + TsMemoryPool.getMaxSize()
                                        + "; try to remove unused files, finished="
                                        + finishedTs);

                        // A full pool with no cached positions means another loop's memory under
                        // the same id still holds it, so that memory is force released.
                        if (cachedPositions.size() == 0) {
                            LogWrapper.w(logTag,
                                    "ts memory for previous download thread is not released");
                            TsMemoryPool.releaseByOwner(loadedCount);
                        }

                        if (finishedTs.size() > 0) {
                            int lastKey = finishedTs.keyAt(finishedTs
                                    .size() - 1);
                            expiredIndex = lastKey;
                        }

                        if (finishedTs.size() > 0) {
                            int firstKey = finishedTs.keyAt(0);
                            expiredEnd = firstKey;
                        }

                        // Current directly follows the newest finished segment, which is ordinary
                        // forward progress, so something must be freed or the loop must wait.
                        if (expiredIndex + 1 == currentTs.index) {
                            if (fixedTimeoutMode && finishedTs.size() > 0) {
                                // With super P2P, the oldest finished segment is closed and its
                                // recorded block size subtracted, then the round restarts to
                                // recheck memory.
                                LogWrapper.i(logTag,
                                        "downloadAllTs: no consumer for super peer, remove first finished");
                                int oldSize = blockSizes.get(expiredEnd, 0);
                                TsMemoryFile ts = finishedTs.valueAt(0);
                                finishedTs.removeAt(0);
                                if (ts != null) {
                                    ts.close();
                                    cachedBytes -= oldSize;
                                }
                                continue;
                            } else if (isLive && finishedTs.size() > 0
                                    && !(playingIndex == expiredEnd)) {
                                // In live mode the oldest segment is dropped unless the player
                                // still requires it, and the round restarts.
                                LogWrapper.i(
                                        logTag,
                                        "downloadAllTs: remove first live ts("
                                                + expiredEnd
                                                + ") due to no memory");
                                removeBlock(expiredEnd).close();
                                continue;
                            } else if (!isLive
                                    && ExtendedBufferStore.isReady()
                                    && ExtendedBufferStore
                                            .hasTsCapacity()
                                    && ExtendedBufferStore
                                            .isDailyQuotaLeft()
                                    && finishedTs.size() > ExtendedBufferStore
                                            .getSavedTsCount()) {
                                // For VOD, the loop offloads at most one finished segment per
                                // round to the extended buffer store, starting after the ones
                                // already saved and taking only one with no owner that is marked
                                // cancelled. waitForSignal stays false, so this round still
                                // downloads.
                                LogWrapper.i(logTag,
                                        "downloadAllTs: try to release finished to exb");
                                for (int fi = ExtendedBufferStore.getSavedTsCount(); fi < finishedTs
                                        .size(); fi++) {
                                    TsMemoryFile item = finishedTs
                                            .valueAt(fi);
                                    if (item != null && item.exbName == null && item.cancelled) {
                                        LogWrapper.i(logTag,
                                                "downloadAllTs: try to release finished to exb="
                                                        + item);
                                        item.saveToExb(sessionId);
                                        break;
                                    }
                                }
                            } else {
                                // Nothing can be freed: the system property tells other components
                                // enough data is buffered, and the loop idles.
                                LogWrapper.d(logTag,
                                        "downloadAllTs: waiting for cache available");
                                System.setProperty(
                                        "ts.proxy.enoughdata",
                                        "true");
                                waitForSignal = true;
                            }
                        } else if (expiredIndex + 1 < currentTs.index) {
                            // A gap between the newest finished index and current means the player
                            // jumped forward, so up to half of the finished segments before
                            // current are released.
                            LogWrapper.d(logTag,
                                    "downloadAllTs: seek forward, current="
                                            + currentTs.index + "; finished="
                                            + finishedTs);
                            releaseBefore(halfFinishedCount, currentTs.index,
                                    true);
                            continue;
                        } else if (expiredEnd > currentTs.index) {
                            // Every finished segment lies beyond current, so the player jumped
                            // backward and half plus one of those after current are released.
                            LogWrapper.d(logTag,
                                    "downloadAllTs: seek backward, current="
                                            + currentTs.index + "; finished="
                                            + finishedTs);
                            releaseAfter(halfFinishedCount + 1,
                                    currentTs.index, true);
                            continue;
                        } else {
                            // Current lies inside the finished range. Scanning from the top, the
                            // loop counts finished indexes above current, and targetSeek ends at
                            // the lowest of them. For example, with finished {2,3,7,8,9} and
                            // current 6: 9, 8 and 7 are counted (removedCount 3, targetSeek 7),
                            // validDownload is 1, so removedCount becomes 2 and two segments after
                            // current are released.
                            for (int ni = finishedTs.size() - 1; ni >= 0; ni--) {
                                int idx = finishedTs.keyAt(ni);
                                if (idx > currentTs.index) {
                                    targetSeek = idx;
                                    removedCount++;
                                } else {
                                    break;
                                }
                            }

                            int validDownload = targetSeek
                                    - currentTs.index;
                            if (validDownload < removedCount
                                    && validDownload >= 0) {
                                removedCount = removedCount
                                        - validDownload;
                            }
                            LogWrapper.d(logTag,
                                    "downloadAllTs: seek backward, current="
                                            + currentTs.index + "; delete count="
                                            + removedCount + "; finished="
                                            + finishedTs);
                            releaseAfter(removedCount, currentTs.index,
                                    true);
                            continue;
                        }
                    }

                    // Timed wait that releases the monitor. A notify, a timeout or an interrupt
                    // ends it, and the round restarts.
                    if (waitForSignal) {
                        long backupRealSpeed = realSpeed;
                        try {
                            realSpeed = -1;
                            wait(surcharge);
                        } catch (Throwable t) {
                        }
                        if (realSpeed < 0) {
                            realSpeed = backupRealSpeed;
                        }
                        // Live idles at a fixed 1 s; VOD backs off by 1 s per idle round, for
                        // example 2000, 3000 and so on up to 30000.
                        if (isLive) {
                            surcharge = 1000;
                        } else {
                            surcharge += 1000;
                            if (surcharge > 30000) {
                                surcharge = 30000;
                            }
                        }
                        // A seek found after waiting is ignored if its target is already complete.
                        // Otherwise the current segment is abandoned and a new TsFile is made for
                        // the target with loading and failed set, which later excludes it from
                        // private P2P and PCDN retries so it is fetched by CDN.
                        if (seekTarget >= 0) {
                            TsMemoryFile targetT = finishedTs.get(seekTarget);
                            if (targetT != null && targetT.isComplete()) {
                                LogWrapper.i(
                                        logTag,
                                        "downloadAllTs: user seeked to downloaded TsAAA="
                                                + targetT);
                            } else {
                                LogWrapper.i(logTag,
                                        "downloadAllTs: user seeked to ts indexAAA("
                                                + seekTarget
                                                + "), will release="
                                                + currentTs);
                                removeBlock(currentTs.index);
                                if (ProxyConfig.releaseOnSeek) {
                                    currentTs.close();
                                } else {
                                    fileList.add(currentTs);
                                }
                                removeFromIndex(seekTarget);
                                currentTs = new TsMemoryFile(this, seekTarget);
                                currentTs.loading = true;
                                currentTs.failed = true;
                            }
                            seekTarget = -1;
                        }
                        continue;
                    }
                }

                // Throttling applies only to VOD, only when enabled, and not to indexes in
                // speedFailMap; otherwise the greedy P2P marker is cleared.
                boolean LimitSpeedFlag = false;
                if (isLive
                        || failedIndexes.get(currentTs.index, false)
                        || !ProxyConfig.isSpeedLimitEnabled()) {
                    currentTs.lastAccess = 0;
                } else {
                    synchronized (this) {
                        // The player buffer is throttled above bufferMax times the multiplier, and
                        // the wait is 95% of the excess. For example, bufferMax 30000, multiplier
                        // 2 and buffer 80000 give (40000 - 30000) * 0.95 = 9500 ms.
                        long bufferBytes = computeBuffer();
                        if (bufferBytes > bufferMax
                                * ProxyConfig.speedMultiplier) {
                            long waitTime = (long) ((bufferBytes / ProxyConfig.speedMultiplier - bufferMax) * 0.95);
                            // Greedy private P2P downloads at once instead of waiting. If the
                            // required segment is already finished, the wait length is stored in
                            // lastAccess, and a value of 200 or more later allows P2P retries
                            // without using up the P2P count.
                            if (ProxyConfig.greedyPp2p && waitTime >= 200
                                    && usePp2p
                                    && fetchPp2pData
                                    && !currentTs.loading && flagAv) {
                                TsMemoryFile save = finishedTs
                                        .get(playingIndex);
                                if (save != null) {
                                    currentTs.lastAccess = waitTime;
                                    if (DebugFlags.verbose)
                                        LogWrapper.i(logTag,
                                                "downloadAllTs: skip limit speed(idx="
                                                        + currentTs.index
                                                        + ") for using pp2p");
                                } else {
                                    currentTs.lastAccess = 0;
                                    if (DebugFlags.verbose)
                                        LogWrapper.i(logTag,
                                                "downloadAllTs: skip limit speed(idx="
                                                        + currentTs.index
                                                        + ") for requiring it");
                                }
                                waitTime = 0;
                            } else {
                                currentTs.lastAccess = 0;
                            }
                            if (waitTime > 0) {
                                LimitSpeedFlag = true;
                                // lastTsCost is the waiting index, set to the previous index on
                                // the first throttled round and reset to -1 whenever a round is
                                // not throttled.
                                if (lastTsCost < 0) {
                                    lastTsCost = currentTs.index - 1;
                                }
                                LogWrapper.i(logTag,
                                        "downloadAllTs: player buffer="
                                                + bufferBytes
                                                + ", waiting time="
                                                + waitTime
                                                + "; speed multiplier="
                                                + ProxyConfig.speedMultiplier
                                                + "; waiting index="
                                                + lastTsCost
                                                + "; required="
                                                + playingIndex
                                                + "; to download="
                                                + currentTs.index);

                                // The loop never throttles the segment the player requires.
                                if (lastTsCost < currentTs.index
                                        && !(playingIndex == currentTs.index)) {
                                    long startWait = System
                                            .currentTimeMillis();
                                    long backupRealSpeed = realSpeed;
                                    try {
                                        realSpeed = -1;
                                        wait(waitTime);
                                    } catch (Throwable t) {
                                    }
                                    if (realSpeed < 0) {
                                        realSpeed = backupRealSpeed;
                                    }
                                    long realWaitTime = System
                                            .currentTimeMillis()
                                            - startWait;
                                    // Waking at least 100 ms early while the required segment is
                                    // finished means the wait was cut short by a notify, so the
                                    // round restarts with a 1 s idle.
                                    if (realWaitTime <= waitTime - 100
                                            && finishedTs.get(playingIndex) != null) {
                                        LogWrapper.d(logTag,
                                                "downloadAllTs: real waiting time="
                                                        + realWaitTime
                                                        + "; notified by requiring existed ts("
                                                        + playingIndex + ")");
                                        surcharge = 1000;
                                        continue;
                                    }
                                    LogWrapper.i(logTag,
                                            "downloadAllTs: real waiting time="
                                                    + realWaitTime
                                                    + "; new waiting index="
                                                    + lastTsCost);
                                }

                                // A seek that arrived during throttling is handled the same way as
                                // after an idle wait and ends the throttled state.
                                if (seekTarget >= 0) {
                                    TsMemoryFile targetTs = finishedTs
                                            .get(seekTarget);
                                    if (targetTs != null
                                            && targetTs.isComplete()) {
                                        LogWrapper.i(logTag,
                                                "downloadAllTs: user seeked to downloaded TsCCC="
                                                        + targetTs);
                                    } else {
                                        LogWrapper.i(logTag,
                                                "downloadAllTs: user seeked to ts indexCCC("
                                                        + seekTarget
                                                        + "), will release="
                                                        + currentTs);
                                        removeBlock(currentTs.index);
                                        if (ProxyConfig.releaseOnSeek) {
                                            currentTs.close();
                                        } else {
                                            fileList
                                                    .add(currentTs);
                                        }
                                        removeFromIndex(seekTarget);
                                        currentTs = new TsMemoryFile(this, seekTarget);
                                        currentTs.loading = true;
                                        currentTs.failed = true;
                                    }
                                    seekTarget = -1;
                                    LimitSpeedFlag = false;
                                }
                            }
                        } else {
                            currentTs.lastAccess = 0;
                        }
                    }
                }
                // Rounds without throttling forget the waiting index, so the next throttle starts
                // fresh.
                if (!LimitSpeedFlag) {
                    lastTsCost = -1;
                }

                // When the player requires another index that failed or has no content length,
                // downloading pauses 200 ms per round. If the wait throws, the round goes on to
                // download.
                if (ProxyConfig.suspendOnErrorRequest && !(playingIndex == currentTs.index)) {
                    if (errorBlocks.get(playingIndex) != null
                            || chunkedIndexes.contains(playingIndex)) {
                        LogWrapper.i(logTag,
                                "downloadTs: download3 ts(idx="
                                        + currentTs.index
                                        + ") is suspended due to player request an error ts(idx="
                                        + playingIndex + ")");
                        try {
                            synchronized (this) {
                                wait(200);
                                surcharge = 1000;
                                continue;
                            }
                        } catch (Throwable t) {
                        }
                    }
                }

                // For live P2P, each TsFile gets its starting P2P attempt count once, and reusable
                // marks that this is done. The count starts at maxPp2pRetry minus a reduction
                // based on how the last finished segment was aborted, so fewer P2P tries remain.
                // For example, maxPp2pRetry 5 with a reduction of 3 leaves lastError 2, allowing
                // attempts 2, 3 and 4. The result is clamped at 0.
                if (isLive && ProxyConfig.adjustPp2pRetry) {
                    if (!currentTs.reusable) {
                        currentTs.reusable = true;
                        int finishedTsSize = finishedTs.size();
                        if (finishedTsSize > 0 && finishedTs.valueAt(finishedTsSize - 1) != null
                                && finishedTs.valueAt(finishedTsSize - 1).aborted) {
                            TsMemoryFile lastTs = finishedTs.valueAt(finishedTsSize - 1);
                            if (lastTs.flushed && lastTs.bufferLevel < 2) {
                                currentTs.lastError = maxPp2pRetry - ProxyConfig.pp2pRetryReduceFlushed;
                            } else if (lastTs.bufferLevel < 2) {
                                // Defaults to 4 s when the playlist has no entry for this index,
                                // which chooses the short-segment reduction.
                                float lastTsDuration = 4;
                                if (M3u8Data.getSegment(sessionId, currentTs.index) != null) {
                                    lastTsDuration = M3u8Data.getSegment(sessionId, currentTs.index).duration;
                                }
                                if (lastTsDuration > 4) {
                                    currentTs.lastError = maxPp2pRetry - ProxyConfig.pp2pRetryReduceLong;
                                } else {
                                    currentTs.lastError = maxPp2pRetry - ProxyConfig.pp2pRetryReduceShort;
                                }
                                LogWrapper.i(logTag, "current download tsIndex = " + currentTs.index + ", mTryPp2pCount=" + currentTs.lastError + ", mPp2pMaxRetryCount=" + maxPp2pRetry + ", lastTsDuration=" + lastTsDuration);
                            } else {
                                currentTs.lastError = maxPp2pRetry - ProxyConfig.pp2pRetryReduceBuffered;
                            }
                        } else if (finishedTsSize > 1 && finishedTs.valueAt(finishedTsSize - 2) != null
                                && finishedTs.valueAt(finishedTsSize - 2).aborted) {
                            currentTs.lastError = maxPp2pRetry - ProxyConfig.pp2pRetryReducePrevious;
                        }
                        if (currentTs.lastError < 0) {
                            currentTs.lastError = 0;
                        }
                        LogWrapper.i(logTag, "current download tsIndex = " + currentTs.index + ", mTryPp2pCount=" + currentTs.lastError + ", mPp2pMaxRetryCount=" + maxPp2pRetry + ", cdn_p2p_Retry_ing=" + ProxyConfig.pp2pRetryReduceFlushed + "," + ProxyConfig.pp2pRetryReduceBuffered + "," + ProxyConfig.pp2pRetryReducePrevious + "," + ProxyConfig.pp2pRetryReduceShort);
                        // Setting hits to the maximum makes the PCDN retry condition false for
                        // this segment.
                        if (!ProxyConfig.keepPcdnRetry) {
                            currentTs.hits = ProxyConfig.maxPcdnRetry;
                        }
                    }
                }

                // Runs without holding this object's monitor.
                downloadTs(currentTs);

                if (!isLive) {
                    // This local long shadows the current field for the rest of the block.
                    long current = System.currentTimeMillis();
                    // In VOD, bufferMax grows by 5000 at most once per download after 60 s, while
                    // it stays under both bufferMaxBase * 10 and 120000. For example, going from
                    // 30000 to 120000 takes 18 steps, so at least 18 minutes.
                    if (current - metricStartTime > 60000
                            && bufferMax < ProxyConfig.bufferMaxBase * 10
                            && bufferMax < 120 * 1000) {
                        bufferMax += 5000;
                        metricStartTime = current;
                    }
                }
                synchronized (this) {
                    LogWrapper.i(logTag, "finished ts="
                            + finishedTs);

                    // Prefetch of a likely seek target starts only when both slots are free, more
                    // than potentialSeekDistance segments are finished, current is complete and
                    // that far ahead of the required index, and no seek is in progress.
                    if (seekIndexes != null && seekIndexes.length > 0
                            && potentialTs[0] == null
                            && finishedTs.size() > ProxyConfig.potentialSeekDistance
                            && currentTs.isComplete()
                            && currentTs.index >= playingIndex + ProxyConfig.potentialSeekDistance
                            && !isSeeking) {
                        int nextSeek = -1;
                        for (int ki = 0; ki < seekIndexes.length; ki++) {
                            if (seekIndexes[ki] <= currentTs.index + 1) {
                                continue;
                            }
                            nextSeek = seekIndexes[ki];
                            break;
                        }
                        if (nextSeek > 0) {
                            LogWrapper.i(
                                    logTag,
                                    "find next will seek=" + nextSeek
                                            + "; available="
                                            + TsMemoryPool.getAvailableSize() + "; avg="
                                            + averageTsSize);
                            int downloadedPotentialBytes = 0;

                            // For each slot, the bytes already downloaded by lower slots count as
                            // reusable memory. A slot already holding the complete right segment
                            // is kept; otherwise it is closed. A new slot needs more free space
                            // than (1.2 + idx) times the average size; for example, with an
                            // average of 1,000,000 bytes, slot 0 needs over 1.2 MB and slot 1 over
                            // 2.2 MB. If space is short and current is far ahead of the player,
                            // current is closed to make room.
                            for (int idx = 0; idx < 2; idx++) {
                                for (int j = 0; j < idx; j++) {
                                    if (potentialTs[j] != null) {
                                        downloadedPotentialBytes += potentialTs[j].downloaded;
                                    }
                                }

                                if (potentialTs[idx] != null) {
                                    if (potentialTs[idx].index == nextSeek + idx && potentialTs[idx].isComplete()) {
                                        continue;
                                    }
                                    potentialTs[idx].close();
                                    potentialTs[idx] = null;
                                }

                                if (TsMemoryPool.getAvailableSize() + downloadedPotentialBytes > (1.2f + idx) * averageTsSize) {
                                    potentialTs[idx] = new TsMemoryFile(this, nextSeek + idx);
                                } else if (currentTs.index > playingIndex + ProxyConfig.potentialSeekDistance + idx) {
                                    LogWrapper.i(
                                            logTag,
                                            "release downloaded="
                                                    + currentTs
                                                    + " to support only see XXX");
                                    currentTs.close();
                                    potentialTs[idx] = new TsMemoryFile(this, nextSeek + idx);
                                }
                            }
                        }
                    }

                    // Picks the first slot holding an incomplete segment, or -1 when both are
                    // empty or done.
                    checkStatus = -1;
                    for (int i = 0; i < 2; i++) {
                        if (potentialTs[i] == null
                                || potentialTs[i].isComplete()) {
                            continue;
                        }
                        checkStatus = i;
                        break;
                    }
                }
                // After a prefetch completes, any finishedTs entry at the same index is removed
                // and its size, taken from the prefetched file, is subtracted. The average is
                // recomputed only when entries remain, which avoids dividing by zero.
                if (checkStatus >= 0) {
                    downloadTs(potentialTs[checkStatus]);
                    synchronized (this) {
                        if (potentialTs[checkStatus] != null
                                && potentialTs[checkStatus].isComplete()
                                && finishedTs
                                        .get(potentialTs[checkStatus].index) != null) {
                            finishedTs
                                    .delete(potentialTs[checkStatus].index);
                            cachedBytes -= potentialTs[checkStatus].size;
                            if (finishedTs.size() > 0) {
                                averageTsSize = cachedBytes / finishedTs.size();
                            }
                        }
                    }
                }

                // Post-download bookkeeping picks the next current. isFinished marks a segment
                // newly put into finishedTs, and lastIndex keeps the just-handled index for the
                // super-peer check.
                boolean isFinished = false;
                int lastIndex = currentTs.index;
                synchronized (this) {
                    // A pending seek wins: a complete current is still kept as finished, an
                    // incomplete one is closed or parked, then the loop switches to the seek
                    // target unless it is already complete.
                    if (seekTarget >= 0) {
                        if (currentTs.isComplete()) {
                            if (finishedTs.get(currentTs.index) == null) {
                                finishedTs.put(currentTs.index, currentTs);
                                cachedBytes += currentTs.size;
                                averageTsSize = cachedBytes
                                        / finishedTs.size();
                                isFinished = true;
                            }
                        } else if (ProxyConfig.releaseOnSeek) {
                            currentTs.close();
                        } else {
                            fileList.add(currentTs);
                        }

                        TsMemoryFile targetTs = finishedTs.get(seekTarget);
                        if (targetTs != null && targetTs.isComplete()) {
                            LogWrapper.i(logTag,
                                    "downloadAllTs: user seeked to downloaded TsBBB="
                                            + targetTs);
                        } else {
                            LogWrapper.i(logTag,
                                    "downloadAllTs: user seeked to ts indexBBB("
                                            + seekTarget
                                            + "), will release="
                                            + currentTs);
                            removeFromIndex(seekTarget);
                            currentTs = new TsMemoryFile(this, seekTarget);
                            currentTs.loading = true;
                            currentTs.failed = true;
                        }
                        seekTarget = -1;
                    } else if (finishedTs.get(currentTs.index) != null) {
                        LogWrapper.d(logTag,
                                "downloadAllTs: finish current=" + currentTs.index
                                        + "; retry count=" + currentTs.speed);

                        isFinished = true;
                        if (playingIndex >= 0 && currentTs.index - playingIndex >= 2) {
                            System.setProperty(
                                    "ts.proxy.enoughdata",
                                    "true");
                        }
                        currentTs = new TsMemoryFile(this, currentTs.index + 1);
                    } else if (chunkedIndexes.contains(currentTs.index)) {
                        LogWrapper.w(logTag,
                                "downloadAllTs: no content length for current ts index="
                                        + currentTs.index);
                        TsInputStream stream = findTask(currentTs.index);
                        if (stream != null) {
                            stream.cancel();
                        }
                        currentTs.close();
                        currentTs = new TsMemoryFile(this, currentTs.index + 1);
                    } else if (errorBlocks.get(currentTs.index) != null) {
                        LogWrapper.w(logTag,
                                "downloadAllTs: error download111="
                                        + currentTs.index + "; retry count="
                                        + currentTs.speed);
                        TsInputStream stream = findTask(currentTs.index);
                        if (stream != null) {
                            stream.cancel();
                        }
                        currentTs.close();
                        currentTs = new TsMemoryFile(this, currentTs.index + 1);
                    } else if (currentTs.isComplete()) {
                        LogWrapper.w(logTag,
                                "downloadAllTs: ERROR!!!! should not go here!!! current="
                                        + currentTs.index);

                        if (finishedTs.get(currentTs.index) == null) {
                            finishedTs.put(currentTs.index, currentTs);
                            cachedBytes += currentTs.size;
                            averageTsSize = cachedBytes
                                    / finishedTs.size();
                            isFinished = true;
                        }
                        if (playingIndex >= 0 && currentTs.index - playingIndex >= 2) {
                            System.setProperty(
                                    "ts.proxy.enoughdata",
                                    "true");
                        }
                        currentTs = new TsMemoryFile(this, currentTs.index + 1);
                    } else if (currentTs.speed + 1 < ProxyConfig.maxRetryCount) {
                        boolean pp2pRetry = false;
                        if (usePp2p && fetchPp2pData
                                && ProxyP2pUtil.isPp2pRunning()
                                && !currentTs.loading
                                && (currentTs.lastError < maxPp2pRetry || currentTs.lastAccess >= 200)) {
                            pp2pRetry = true;
                        }
                        boolean pcdnRetry = false;
                        if (pcdnEnabled
                                && ProxyP2pUtil.isPcdnRunning(isLive)
                                && !currentTs.failed
                                && currentTs.hits < ProxyConfig.maxPcdnRetry) {
                            pcdnRetry = true;
                        }
                        LogWrapper.d(logTag,
                                "downloadAllTs: current=" + currentTs.index
                                        + "; retry count=" + currentTs.speed
                                        + "; private p2p=" + pp2pRetry
                                        + "; private p2p retry count="
                                        + currentTs.lastError
                                        + "; greedy pp2p buffer="
                                        + currentTs.lastAccess + "; pcdn="
                                        + pcdnRetry + "; pcdn retry count="
                                        + currentTs.hits);
                        if (pp2pRetry) {
                            if (currentTs.lastAccess < 200) {
                                currentTs.lastError++;
                            }
                        } else if (pcdnRetry) {
                            currentTs.hits++;
                        } else {
                            currentTs.speed++;
                            // In VOD, enough CDN retries set prefetched on the segment.
                            if (currentTs.speed >= ProxyConfig.fallbackRetryCount
                                    && !isLive) {
                                currentTs.prefetched = true;
                            }
                        }
                    } else {
                        // Out of retries: a copy is recorded as an error block and as
                        // currentSegment, the waiting stream is marked with the error code and
                        // headers, and the loop skips to the next index.
                        currentTs.speed++;
                        LogWrapper.w(logTag,
                                "downloadAllTs: error download222="
                                        + currentTs.index + "; retry count="
                                        + currentTs.speed);
                        TsMemoryFile newTs = copyTsFile(currentTs);
                        currentSegment = newTs;
                        errorBlocks.put(newTs.index, newTs);
                        TsInputStream stream = findTask(currentTs.index);
                        if (stream != null) {
                            stream.markError(currentTs.errorExtra,
                                    currentTs.headers);
                        }
                        currentTs.close();
                        currentTs = new TsMemoryFile(this, currentTs.index + 1);
                    }
                    // Drops the super-peer handle once the segment it reports has finished.
                    if (isFinished && tsData != null
                            && tsData.getIndex() == lastIndex) {
                        tsData = null;
                    }
                    // If the next index matches a prefetch slot, a complete slot is adopted as
                    // finished and the loop advances past it, while an incomplete one is dropped.
                    // For example, with both slots complete for 20 and 21 and current 20, slot 0
                    // is adopted, current becomes 21, and slot 1 is adopted on the next pass.
                    for (int i = 0; i < 2; i++) {
                        if (potentialTs[i] == null
                                || currentTs.index != potentialTs[i].index) {
                            continue;
                        }
                        LogWrapper.i(logTag,
                                "download to potential ts=" + potentialTs[i]);

                        if (!potentialTs[i].isComplete()) {
                            potentialTs[i].close();
                            potentialTs[i] = null;
                            break;
                        }
                        currentTs = potentialTs[i];
                        potentialTs[i] = null;
                        if (finishedTs.get(currentTs.index) == null) {
                            finishedTs.put(currentTs.index, currentTs);
                            cachedBytes += currentTs.size;
                            averageTsSize = cachedBytes
                                    / finishedTs.size();
                            isFinished = true;
                        }
                        if (playingIndex >= 0 && currentTs.index - playingIndex >= 2) {
                            System.setProperty(
                                    "ts.proxy.enoughdata",
                                    "true");
                        }
                        currentTs = new TsMemoryFile(this, currentTs.index + 1);
                    }

                }
                // Runs outside the monitor so the runnable does not block the loop's lock.
                if (isFinished && flagAv) {
                    TaskExecutor.execute(canUploadRunnable);
                }
                surcharge = 1000;
            }
        } catch (Throwable t) {
            LogWrapper.i(logTag, "downloadAllTs error", t);
        }
        // From here on the loop has ended, either by stop, by a null current or by an error.
        LogWrapper.i(logTag, "downloadAllTs: exit=" + isStopped
                + "; mCurrent=" + currentTs + "; mTsIndexNext=" + seekTarget);
        // Under the class lock the error segment is kept for a later instance when the vid changed
        // or an error segment exists.
        synchronized (TsMemoryCache.class) {
            if (cachedVid == null || !cachedVid.equals(vid)
                    || currentSegment != null) {
                cachedSegment = currentSegment;
            }
            cachedVid = vid;
        }

        // Clears the upload callback registered for this session.
        if (flagAv) {
            flagAv = false;
            P2pWrapper.getInstance().setUploadCallback((IP2p.IUploadCallback) null);
        }

        if (usePp2p && ProxyP2pUtil.isPp2pRunning()) {
            P2pWrapper.getInstance().stopLoad();
        }
        try {
            try {
                // Builds the byte statistics for the session; PCDN bytes are always reported as
                // "0".
                HashMap<String, String> extra = new HashMap<String, String>();
                extra.put("pk_p2p_b_total", String.valueOf(totalDownloadBytes));
                extra.put("pk_p2p_b_pcdn", "0");
                extra.put("pk_p2p_b_pp2p", String.valueOf(pp2pBytes));
                extra.put("pk_p2p_b_ad", String.valueOf(adBytes));
                extra.put("pk_p2p_b_upload", String.valueOf(uploadBytes));
                extra.put("pk_extra", "99802");
                extra.put("99802", "ProxyConst.PROXY_EXTRA_P2P_SHARED_BYTES");

                String vidText = "";
                String sourceText = "";
                // The video id comes from the test config, from the last path segment of the live
                // cache key, or from the text between "vid=" and "&" in the VOD key. The source
                // type comes from "&type=" or parseType. Empty values are sent as the string
                // "null".
                if (ProxyP2pTest.isCurrentPlaybackType(sessionId)) {
                    vidText = ProxyP2pTest.getTestKey();
                } else if (isLive) {
                    vidText = Uri.parse(cacheKey).getPath();
                    int idx = vidText.lastIndexOf('/');
                    if (idx >= 0) {
                        vidText = vidText.substring(idx + 1);
                    }
                } else {
                    vidText = com.calbetra.m3u8Proxy.PUtils.CommonUtils.substringBetween(cacheKey, "vid=",
                            "&", true);
                    sourceText = com.calbetra.m3u8Proxy.PUtils.CommonUtils.substringBetween(
                            cacheKey, "&type=", "&", true);
                    if (TextUtils.isEmpty(sourceText)) {
                        sourceText = com.calbetra.m3u8Proxy.PUtils.PUtilsUrl.parseType(cacheKey);
                    }
                }

                if (TextUtils.isEmpty(vidText)) {
                    vidText = "null";
                }
                if (TextUtils.isEmpty(sourceText)) {
                    sourceText = "null";
                }
                extra.put("pk_p2p_v", vidText);
                extra.put("pk_p2p_f", sourceText);
                ((UtWrapper.UtEventSender) null).sendEvent("ott_player_ts_proxy_statics", extra);

                // Bytes fetched since the last source change, reported with the ending source.
                long sourceBytes = totalDownloadBytes - sourceStartBytes;
                HashMap<String, String> sourceDetail = new HashMap<String, String>();
                sourceDetail.put("source_cur", String.valueOf(currentSource));
                sourceDetail.put("source_to", "-1");
                sourceDetail.put("downloadsize", String.valueOf(sourceBytes));
                sourceDetail.put("reason", "end_" + currentSource);
                sourceDetail.put("pk_extra", "100005");
                LogWrapper.i(logTag, "downloadAllTs exit, last source detail=" + sourceDetail);
                ((UtWrapper.UtEventSender) null).sendEvent("ott_player_ts_proxy_statics", sourceDetail);

                // Only sessions over 20971520 downloaded bytes with a positive ratio are judged.
                // Super means upload >= total * ratio; for example, a ratio of 0.5 on 40,000,000
                // bytes needs 20,000,000 uploaded. The stored flag is written on becoming super,
                // or on losing it when the configured ratio exceeds the stored one by more than
                // 0.01.
                if (totalDownloadBytes > 20971520L && ProxyConfig.superPeerRatio > 0.0F) {
                    boolean isSuper;
                    if (uploadBytes >= totalDownloadBytes * ProxyConfig.superPeerRatio) {
                        isSuper = true;
                    } else {
                        isSuper = false;
                    }
                    boolean wasSuper = AppContext.context.getSharedPreferences("super_peer", 0).getBoolean("is_super", false);
                    float savedRatio = AppContext.context.getSharedPreferences("super_peer", 0).getFloat("value", 100.0F);
                    if (isSuper && !wasSuper || !isSuper && wasSuper && ProxyConfig.superPeerRatio > savedRatio + 0.01F) {
                        AppContext.context.getSharedPreferences("super_peer", 0).edit().putBoolean("is_super", isSuper)
                                .putFloat("value", ProxyConfig.superPeerRatio).commit();
                    }
                }
            } catch (Throwable t) {
            }

            // Every active stream is told to keep its file before closing, and the list is
            // emptied.
            int size = activeStreams.size();
            for (int i = 0; i < size; i++) {
                TsInputStream stream = activeStreams.get(i);
                if (stream != null) {
                    stream.keepFile();
                    stream.close();
                }
            }
            activeStreams.clear();
        } catch (Throwable t) {
        }

        // Finished segments are copied out under the lock and closed after it is released.
        ArrayList<TsMemoryFile> savedTs = new ArrayList<TsMemoryFile>();
        synchronized (this) {
            cachedPositions.clear();
            blockOffsets.clear();
            blockSizes.clear();
            cachedStatus.clear();
            cachedBytes = 0;
            // Closing current and clearing all indexes leaves this instance with no cached data.
            if (currentTs != null) {
                currentTs.close();
            }
            currentTs = null;
            seekTarget = -1;
            int size = finishedTs.size();
            for (int i = 0; i < size; i++) {
                savedTs.add(finishedTs.valueAt(i));
            }
            finishedTs.clear();
            chunkedIndexes.clear();
            errorBlocks.clear();
            for (int i = 0; i < 2; i++) {
                if (potentialTs[i] != null) {
                    potentialTs[i].close();
                }
                potentialTs[i] = null;
            }
        }
        for (int i = 0; i < savedTs.size(); i++) {
            TsMemoryFile tsFile = savedTs.get(i);
            if (tsFile != null) {
                tsFile.close();
            }
        }
        savedTs.clear();
        // Returns pool memory held under this loop's id and any extended-store data for the
        // session.
        TsMemoryPool.releaseByOwner(loadedCount);
        ExtendedBufferStore.releaseByKey(sessionId);
        // Undoes the live pool growth, logging sizes before and after the restore.
        if (extraMemoryUsed) {
            int after, before;
            before = TsMemoryPool.getMaxSize();
            TsMemoryPool.trimTo(memorySize);
            after = TsMemoryPool.getMaxSize();
            LogWrapper.i(logTag, "0x"
                    + Integer.toHexString(hashCode())
                    + ", download exit, memory size started=" + memorySize
                    + ", memory size finished=" + before + "/" + after
                    + ", memory size released=" + (before - after));
        }

        // Final P2P teardown runs after all buffers are released.
        cleanupP2p();
    }

    /**
     * A download result is accepted only when the cache is running, no seek targets another index,
     * and the allowedIndex the caller holds still equals the file's. downloadTs increments
     * allowedIndex when it abandons a wait, so a stale result is refused: started with 3, bumped
     * to 4, the late caller passing 3 gets false.
     */
    public boolean matchesRequest(TsMemoryFile memFile, int allowedIndex) {
        synchronized (this) {
            return !isStopped && ((this.seekTarget < 0 || this.seekTarget == memFile.index) && allowedIndex == memFile.allowedIndex);
        }
    }

    /**
     * Locked wrapper around isIndexAllowed for callers that do not hold the monitor.
     */
    public boolean checkIndexAllowed(int index) {
        synchronized (this) {
            return isIndexAllowed(index);
        }
    }

    /**
     * Only segments flagged written are offered to the P2P cache under vid and playKey; the
     * extended-buffer block is released whenever exbName is set, whatever the save result, using
     * realIndex and size.
     */
    public void saveTsToCache(final TsMemoryFile mSrcSegment) {
        if (mSrcSegment.written) {
            boolean result = P2PCacheMgr.getInstance().playingSave(vid, playKey, mSrcSegment);
            OttLog.debug(logTag, "save exb to p2pcache result=" + result + "; ts=" + mSrcSegment + "; path=" + mSrcSegment.exbName);
        }
        if (mSrcSegment.exbName != null) {
            ExtendedBufferStore.releaseSegment(sessionId, mSrcSegment.realIndex, mSrcSegment.size);
        }
    }

    /**
     * Has no body, so calling it changes no state.
     */
    public void onTsFinished(final TsMemoryFile file) {
    }

    /**
     * Caller must hold this object's monitor; same rule as matchesRequest minus the allowedIndex
     * comparison.
     */
    private boolean isIndexAllowed(int index) {
        return !this.isStopped && (this.seekTarget < 0 || this.seekTarget == index);
    }

    /**
     * Builds a fresh file for the same index, passing null as the first constructor argument, and
     * carries over size, progress counters, URLs and content type; header entries are added into
     * the new file's own map, while responseHeaders is assigned by reference.
     */
    private TsMemoryFile copyTsFile(TsMemoryFile source) {
        TsMemoryFile file = new TsMemoryFile(null, source.index);
        file.size = source.size;
        file.pending = source.pending;
        file.downloaded = source.downloaded;
        file.sourceUrl = source.sourceUrl;
        file.headers.putAll(source.headers);
        file.responseHeaders = source.responseHeaders;
        file.redirectUrl = source.redirectUrl;
        file.contentType = source.contentType;
        return file;
    }

    /**
     * Downloads one segment and, in the pooled mode, blocks until the task signals, a seek
     * arrives, the budget runs out or progress is judged too slow. It returns nothing; the outcome
     * is reflected in the file's flags and allowedIndex.
     */
    private void downloadTs(final TsMemoryFile mSrcSegment) {
        int size;
        synchronized (this) {
            size = cachedPositions.size();
        }
        if (size > 2) {
            delayInit();
        }
        // && binds tighter than ||, so the blocking call on this thread (with no control object)
        // is used when async is off for the current mode (VOD or live) or the source type is not
        // the checked one.
        if (!this.isLive && !ProxyConfig.asyncDownloadVod || this.isLive && !ProxyConfig.asyncDownloadLive
                || this.srcType != HttpNetTool.SRC_TYPE.YOUKU) {
            downloadTs(mSrcSegment, null);
        } else if (mSrcSegment != null && checkIndexAllowed(mSrcSegment.index)) {
            HlsMediaPlaylist.Segment segment = M3u8Data.getSegment(this.sessionId, mSrcSegment.index);
            synchronized (this) {
                // Without a playlist entry there is no duration to size the wait, so the segment
                // is recorded as an error block and not downloaded.
                if (segment == null) {
                    OttLog.error(logTag, "downloadTs: invalid argument");
                    this.currentSegment = copyTsFile(mSrcSegment);
                    this.errorBlocks.put(this.currentSegment.index, this.currentSegment);
                    return;
                }
                TsMemoryFile mTsFile = this.finishedTs.get(mSrcSegment.index);
                // Either a finished entry or a complete segment means there is nothing to fetch.
                if (mTsFile != null || mSrcSegment.isComplete()) {
                    OttLog.debug(logTag, "downloadTs: already finished(" + mSrcSegment.index + ")");
                    return;
                }
            }
            final TsMemoryFile tsFile = mSrcSegment;
            final DownloadControl mDownloadCtl = new DownloadControl();
            // aTime and sizeA are the baselines for elapsed time and bytes received during this
            // wait.
            long aTime = System.currentTimeMillis();
            long sizeA = tsFile.downloaded;
            OttLog.debug(logTag, "before enter downloadTs index=" + tsFile.index);
            // The task always sets ready and notifies, even after a Throwable, so the waiter wakes
            // at once rather than on its next 100 ms tick.
            TsThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        TsMemoryCache.this.downloadTs(tsFile, mDownloadCtl);
                    } catch (Throwable ignore) {
                    }
                    synchronized (mDownloadCtl) {
                        mDownloadCtl.ready = true;
                        mDownloadCtl.notify();
                    }
                }
            });
            // Base budget in milliseconds: a 4.0 s segment gives waitMs = limit = 4000.
            long waitMs = (long) (segment.duration * 1000.0f);
            long limit = waitMs;
            long finishTTime = 0;
            boolean needSupply = false;
            synchronized (this) {
                // Live: a buffer between one and two segment durations becomes the budget, e.g.
                // buffer 6000 with waitMs 4000 gives limit 6000; otherwise 4000 stays.
                if (this.isLive) {
                    long buffer = this.computeBuffer();
                    if (buffer > waitMs && buffer < 2L * waitMs) {
                        limit = buffer;
                    }
                } else if (tsFile.index != this.currentTs.index) {
                    limit = (long) (limit * 1.2);
                } else if (!this.flagSeekDone && !this.isSeeking) {
                    long buffer = this.computeBuffer();
                    if (buffer > 0L) {
                        // Extended-buffer case: finishTTime = buffer / bufferWaitFactor - waitMs,
                        // minus waitMs again if still above it, else 0. Buffer 20000, factor 2,
                        // waitMs 4000 gives 10000 - 4000 = 6000, then 2000. It is added to the
                        // timeout only once the control's finished flag is true.
                        if (ProxyConfig.isExtendedBufferEnabled() && this.slowSpeedCount >= ProxyConfig.slowSpeedCountThreshold
                                && ExtendedBufferStore.getSavedTsCount() > 0) {
                            finishTTime = ((long) (buffer / ProxyConfig.bufferWaitFactor)) - waitMs;
                            if (finishTTime > waitMs) {
                                finishTTime -= waitMs;
                            } else {
                                finishTTime = 0;
                            }
                        } else if (buffer > 2L * waitMs) {
                            limit = (long) (limit * 1.8);
                        } else if (buffer > waitMs) {
                            limit = (long) (buffer * 0.8);
                        }
                    }
                } else {
                    // While seeking, or right after a seek, the budget is 1.3x, e.g. 4000 to 5200.
                    limit = (long) (limit * 1.3);
                }
            }
            // With supply checks enabled, this loop can also start supplementary downloads and
            // stop on slow progress; otherwise the simpler loop below only watches time and a
            // minimum byte count.
            if (ProxyConfig.supplyCheckEnabled) {
                synchronized (mDownloadCtl) {
                    boolean slowBitrate = false;
                    // Low-speed checks begin after ratio * limit, never earlier than
                    // lowestSpeedWaitMin.
                    long lowestSpeedWaitThreshold = (long) (ProxyConfig.lowestSpeedWaitRatio * limit);
                    if (lowestSpeedWaitThreshold < ProxyConfig.lowestSpeedWaitMin) {
                        lowestSpeedWaitThreshold = ProxyConfig.lowestSpeedWaitMin;
                    }
                    // The preloaded first segment is exempt from low-speed checks; baseInx stays
                    // -1 when there is none.
                    TsMemoryFile baseSeg = FirstTsPreloader.getSegments();
                    int baseInx = -1;
                    if (baseSeg != null) {
                        baseInx = baseSeg.index;
                    }
                    long costTime;
                    while (true) {
                        costTime = System.currentTimeMillis() - aTime;
                        // waitMillis (time the segment spent waiting for memory) extends the
                        // budget, plus 1000 ms when the pool has no free blocks: limit 4800,
                        // waitMillis 200, no free blocks gives 6000.
                        long expectedLimit = tsFile.waitMillis + limit;
                        long bufferWaitLimit = (TsMemoryPool.hasFreeBlocks() ? 0 : 1000) + expectedLimit;
                        // Exit when the budget (plus finishTTime once finished) is spent and range
                        // resume is allowed, when the task is ready, or when any seek is pending.
                        if (costTime >= (mDownloadCtl.finished ? finishTTime : 0L) + bufferWaitLimit && allowBreakWait
                                || mDownloadCtl.ready || seekTarget >= 0) {
                            break;
                        }
                        try {
                            // Released early by the task's notify; the Throwable catch keeps an
                            // interrupt from ending the loop.
                            mDownloadCtl.wait(100);
                        } catch (Throwable ignore) {
                        }
                        // Memory-wait time is excluded so slow allocation is not counted as slow
                        // network.
                        long elapsed = costTime - tsFile.waitMillis;
                        long received = tsFile.downloaded - sizeA;
                        // 已收数据按分片时长折算出的时间
                        long realDownDuration = (int) (received * 1.0f / (tsFile.size - sizeA) * segment.duration * 1000.0f);
                        long buffer = computeBuffer();
                        // Past the low-speed threshold, each branch either keeps waiting
                        // (continue) or falls to the break below.
                        if (tsFile.index != baseInx && elapsed > lowestSpeedWaitThreshold) {
                            // Under 16 KiB since the wait began counts as too slow: needSupply is
                            // set and the loop ends.
                            if (received < 16 * 1024) {
                                needSupply = true;
                            } else if (realDownDuration < elapsed && this.srcType == HttpNetTool.SRC_TYPE.YOUKU) {
                                int slow = trySupplyTs(mDownloadCtl, tsFile, 0);
                                if (slow < 0) {
                                    int fastDown = evaluateSpeed(tsFile, sizeA);
                                    slowBitrate = fastDown <= 0;
                                    OttLog.debug(logTag, "downloadTs: supply index:" + tsFile.index + ", slowBitrate="
                                            + slowBitrate + ", slow=" + slow + ", fastDown0=" + fastDown);
                                }
                                if (!slowBitrate) {
                                    continue;
                                }
                            } else if (realDownDuration < elapsed && buffer < ProxyConfig.lowBufferThreshold) {
                                int fastDown = evaluateSpeed(tsFile, sizeA);
                                slowBitrate = fastDown <= 0;
                                OttLog.debug(logTag, "downloadTs: supply index:" + tsFile.index + ", realDownDuration="
                                        + realDownDuration + ", costTime=" + elapsed + "\uff0c slowBitrate=" + slowBitrate
                                        + ", fastDown1=" + fastDown + ", buffer=" + buffer);
                                if (!slowBitrate) {
                                    continue;
                                }
                            } else {
                                // A healthy buffer keeps waiting; otherwise supply mode 1 is tried
                                // for the checked source type, and the -4 default sends other
                                // types straight to evaluateSpeed.
                                if (buffer >= ProxyConfig.lowBufferThreshold) {
                                    OttLog.debug(logTag, "downloadTs: supply index:" + tsFile.index + ", realDownDuration="
                                            + realDownDuration + ", costTime=" + elapsed + "\uff0cbuffer=" + buffer);
                                    continue;
                                }
                                int slow = -4;
                                if (this.srcType == HttpNetTool.SRC_TYPE.YOUKU) {
                                    slow = trySupplyTs(mDownloadCtl, tsFile, 1);
                                }
                                if (slow < 0) {
                                    int fastDown = evaluateSpeed(tsFile, sizeA);
                                    slowBitrate = fastDown <= 0;
                                    OttLog.debug(logTag, "downloadTs: supply index:" + tsFile.index + ", realDownDuration="
                                            + realDownDuration + ", costTime=" + elapsed + "\uff0c slowBitrate=" + slowBitrate
                                            + ", fastDown2=" + fastDown + ", buffer=" + buffer);
                                }
                                if (!slowBitrate) {
                                    continue;
                                }
                            }
                        } else if (realDownDuration >= elapsed && buffer >= ProxyConfig.lowBufferThreshold
                                || elapsed <= ProxyConfig.slowCheckInterval || flagSeekDone || isSeeking
                                || failedIndexes.get(tsFile.index, false) || this.srcType != HttpNetTool.SRC_TYPE.YOUKU) {
                            if (buffer >= ProxyConfig.lowBufferThreshold || flagSeekDone || isSeeking
                                    || failedIndexes.get(tsFile.index, false)
                                    || !(elapsed > ProxyConfig.slowCheckInterval / 1.5)) {
                                // Logs once, in the 100 ms window just after slowCheckInterval,
                                // that speed exceeds bitrate.
                                if (realDownDuration >= elapsed && elapsed > ProxyConfig.slowCheckInterval
                                        && elapsed < ProxyConfig.slowCheckInterval + 100) {
                                    OttLog.debug(logTag, "downloadTs: supply index:" + tsFile.index + ", realDownDuration="
                                            + realDownDuration + ", costTime=" + elapsed + ", speed > bitrate");
                                }
                                continue;
                            }
                            int slow = -3;
                            int fastDown = 3;
                            // bytesWritten is used as the time of the last slow check: the first
                            // pass only stamps it, leaving slowBitrate false, so waiting
                            // continues; trySupplyTs compares against the same stamp.
                            if (tsFile.bytesWritten <= 0L) {
                                tsFile.bytesWritten = System.currentTimeMillis();
                            } else {
                                if (this.srcType == HttpNetTool.SRC_TYPE.YOUKU) {
                                    slow = trySupplyTs(mDownloadCtl, tsFile, 3);
                                }
                                if (slow < 0) {
                                    fastDown = evaluateSpeed(tsFile, sizeA);
                                    slowBitrate = fastDown <= 0;
                                }
                                OttLog.debug(logTag, "downloadTs: supply index:" + tsFile.index + ", realDownDuration="
                                        + realDownDuration + ", costTime=" + elapsed + ", slow=" + slow
                                        + "\uff0c slowBitrate=" + slowBitrate + ", fastDown4=" + fastDown + ", buffer=" + buffer);
                            }
                            if (!slowBitrate) {
                                continue;
                            }
                        } else {
                            // Remaining case: past slowCheckInterval, behind pace or low on
                            // buffer, no seek, not failed, checked source type. Supply mode 2 is
                            // tried only with a low buffer.
                            int slow = -4;
                            if (buffer < ProxyConfig.lowBufferThreshold) {
                                slow = trySupplyTs(mDownloadCtl, tsFile, 2);
                            }
                            if (slow < 0) {
                                int fastDown = evaluateSpeed(tsFile, sizeA);
                                slowBitrate = fastDown <= 0;
                                OttLog.debug(logTag, "downloadTs: supply index:" + tsFile.index + ", slowBitrate="
                                        + slowBitrate + ", slow=" + slow + ", fastDown3=" + fastDown + ", buffer=" + buffer);
                            }
                            if (!slowBitrate) {
                                continue;
                            }
                        }
                        // Reached only after needSupply or a non-positive speed estimate.
                        break;
                    }

                    long immedBufferLimit = limit + tsFile.waitMillis;
                    // The attempt is abandoned on timeout, needSupply, slowBitrate, or when
                    // loading is flagged but under 16 KiB arrived during this wait.
                    if (costTime >= (mDownloadCtl.finished ? finishTTime : 0) + immedBufferLimit
                            || needSupply || slowBitrate || (tsFile.loading && !tsFile.isComplete()
                            && (tsFile.downloaded - sizeA) < 16 * 1024)) {
                        //超时之后，无论下载成功还是失败，此TS不再回调
                        tsFile.allowedIndex++;
                        // Marks the forced exit and stops the owning stream so it no longer writes
                        // into this file.
                        mDownloadCtl.failed = true;
                        if (mDownloadCtl.owner != null) {
                            mDownloadCtl.owner.forceClose();
                        }
                        // One step of a fallback ladder per abandoned wait: loading, then failed,
                        // then prefetched, then retryCount. On a fresh file the third abandonment
                        // sets prefetched and each later one increments retryCount.
                        if (!tsFile.loading) {
                            tsFile.loading = true;
                        } else if (!tsFile.failed) {
                            tsFile.failed = true;
                        } else if (!tsFile.prefetched) {
                            tsFile.prefetched = true;
                        } else {
                            tsFile.retryCount++;
                        }
                        try {
                            // Copies the request headers, then adds the timeout fields; any
                            // Throwable while building or sending is ignored, so reporting never
                            // changes the result.
                            HashMap<String, String> timeoutMap = new HashMap<String, String>();
                            if (tsFile.headers != null) {
                                timeoutMap.putAll(tsFile.headers);
                            }
                            timeoutMap.put("pk_extra", "100004");
                            timeoutMap.put("100004", "ProxyInnerConfig.PROXY_EXTRA_TS_TIMEOUT");
                            timeoutMap.put("timeout_idx", String.valueOf(tsFile.allowedIndex));
                            timeoutMap.put("timeout_pp2p", String.valueOf(tsFile.loading));
                            timeoutMap.put("timeout_pcdn", String.valueOf(tsFile.failed));
                            timeoutMap.put("timeout_backup", String.valueOf(tsFile.prefetched));
                            timeoutMap.put("timeout_switchcdn", String.valueOf(tsFile.retryCount));

                            String localIp = timeoutMap.get("ip");
                            // An empty or loopback ip header is replaced by redirectUrl when one
                            // is known.
                            if ((TextUtils.isEmpty(localIp) || "127.0.0.1".equals(localIp)) && !TextUtils.isEmpty(tsFile.redirectUrl)) {
                                timeoutMap.put("ip", tsFile.redirectUrl);
                            }

                            timeoutMap.put("timeout_start_size", String.valueOf(sizeA));
                            timeoutMap.put("timeout_end_size", String.valueOf(tsFile.downloaded));
                            timeoutMap.put("timeout_file_size", String.valueOf(tsFile.size));
                            timeoutMap.put("timeout_usepp2p", String.valueOf(usePp2p));
                            timeoutMap.put("timeout_usepcdn", String.valueOf(pcdnEnabled));
                            timeoutMap.put("timeout_url", tsFile.contentType);
                            ((UtWrapper.UtEventSender) null).sendEvent("ott_player_ts_proxy_statics", timeoutMap);
                        } catch (Throwable ignore) {
                        }
                    }
                    OttLog.debug(logTag, "downloadTs: async download index(" + tsFile.index + ") status=" + mDownloadCtl.ready + "; waiting=" + limit + "; cost=" + costTime + "; wait for available memory=" + tsFile.waitMillis + ", triggerSupplyFlow=" + tsFile.seekCount + ", slowBitrate=" + slowBitrate + ", forceExit=" + mDownloadCtl.failed);
                    return;
                }
            }
            //限制最低速度：等待超过阈值仍然收不到足够数据时，结束等待
            synchronized (mDownloadCtl) {
                // Same low-speed threshold as the supply loop, but here only the byte count is
                // checked.
                long lowestSpeedWaitThreshold = (long) (ProxyConfig.lowestSpeedWaitRatio * limit);
                if (lowestSpeedWaitThreshold < ProxyConfig.lowestSpeedWaitMin) {
                    lowestSpeedWaitThreshold = ProxyConfig.lowestSpeedWaitMin;
                }
                TsMemoryFile baseSeg = FirstTsPreloader.getSegments();
                int baseInx = -1;
                if (baseSeg != null) {
                    baseInx = baseSeg.index;
                }
                long costTime;
                while (true) {
                    costTime = System.currentTimeMillis() - aTime;
                    long expectedLimit = limit + tsFile.waitMillis;
                    long bufferWaitLimit = expectedLimit + (TsMemoryPool.hasFreeBlocks() ? 0 : 1000);
                    // Timeout is tested before readiness, so a task that signals just as the
                    // budget expires is still handled by the timeout branch below.
                    if (costTime >= bufferWaitLimit && allowBreakWait) {
                        break;
                    }
                    if (mDownloadCtl.ready || seekTarget >= 0) {
                        break;
                    }
                    try {
                        mDownloadCtl.wait(100);
                    } catch (Throwable ignore) {
                    }
                    // Under 10 KiB after the threshold ends the wait with needSupply set; the
                    // preloaded first segment is exempt.
                    if (tsFile.index != baseInx) {
                        if (costTime - tsFile.waitMillis > lowestSpeedWaitThreshold
                                && tsFile.downloaded - sizeA < 10 * 1024) {//超过预期下载时间阈值仍然小于10K,认为最低速度弱网
                            needSupply = true;
                            break;
                        }
                    }
                }

                long immedBufferLimit = limit + tsFile.waitMillis;
                // Same abandon rule as above with a 10 KiB floor, but finishTTime is not added,
                // mDownloadCtl.failed is not set and the owner is not stopped.
                if (costTime >= immedBufferLimit
                        || needSupply || (tsFile.loading && !tsFile.isComplete()
                        && (tsFile.downloaded - sizeA) < 10 * 1024)) {
                    //超时之后，无论下载成功还是失败，此TS不再回调
                    tsFile.allowedIndex++;
                    if (!tsFile.loading) {
                        tsFile.loading = true;
                    } else if (!tsFile.failed) {
                        tsFile.failed = true;
                    } else if (!tsFile.prefetched) {
                        tsFile.prefetched = true;
                    } else {
                        tsFile.retryCount++;
                    }
                    try {
                        HashMap<String, String> timeoutMap = new HashMap<String, String>();
                        if (tsFile.headers != null) {
                            timeoutMap.putAll(tsFile.headers);
                        }
                        timeoutMap.put("pk_extra", "100004");
                        timeoutMap.put("100004", "ProxyInnerConfig.PROXY_EXTRA_TS_TIMEOUT");
                        timeoutMap.put("timeout_idx", String.valueOf(tsFile.allowedIndex));
                        timeoutMap.put("timeout_pp2p", String.valueOf(tsFile.loading));
                        timeoutMap.put("timeout_pcdn", String.valueOf(tsFile.failed));
                        timeoutMap.put("timeout_backup", String.valueOf(tsFile.prefetched));
                        timeoutMap.put("timeout_switchcdn", String.valueOf(tsFile.retryCount));

                        String localIp = timeoutMap.get("ip");
                        if ((TextUtils.isEmpty(localIp) || "127.0.0.1".equals(localIp)) && !TextUtils.isEmpty(tsFile.redirectUrl)) {
                            timeoutMap.put("ip", tsFile.redirectUrl);
                        }

                        timeoutMap.put("timeout_start_size", String.valueOf(sizeA));
                        timeoutMap.put("timeout_end_size", String.valueOf(tsFile.downloaded));
                        timeoutMap.put("timeout_file_size", String.valueOf(tsFile.size));
                        timeoutMap.put("timeout_usepp2p", String.valueOf(usePp2p));
                        timeoutMap.put("timeout_usepcdn", String.valueOf(pcdnEnabled));
                        timeoutMap.put("timeout_url", tsFile.contentType);
                        ((UtWrapper.UtEventSender) null).sendEvent("ott_player_ts_proxy_statics", timeoutMap);
                    } catch (Throwable ignore) {
                    }
                }
                OttLog.debug(logTag, "downloadTs: async download index(" + tsFile.index + ") status=" + mDownloadCtl.ready + "; waiting=" + limit + "; cost=" + costTime + "; wait for available memory=" + tsFile.waitMillis);
                return;
            }
        }
    }

    /**
     * Samples progress every 5 ms for about 128 ms, stopping early once more than 16 KiB arrives;
     * a complete segment returns 9. Positive results mean waiting can continue; negative ones mean
     * too slow.
     */
    public int evaluateSpeed(TsMemoryFile mSrcSegment, long sizeA) {
        int mLastN = mSrcSegment.downloaded;
        long st = System.currentTimeMillis();
        while (true) {
            long spinTime;
            try {
                Thread.sleep(5);
                int received = mSrcSegment.downloaded - mLastN;
                //已下载完成
                if (mSrcSegment.downloaded == mSrcSegment.size) {
                    return 9;
                }
                if (received > 16 * 1024) {
                    break;
                }
                spinTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (spinTime - st > 128L) {
                break;
            }
        }

        // Average rate since startTime: 400000 bytes over 1000 ms gives 400 B/ms; 800000 bytes
        // left give a ratio of 2000 ms, so a buffer of 3000 returns 8.
        long costN = System.currentTimeMillis() - mSrcSegment.startTime;
        if (mSrcSegment.downloaded - mLastN > 0) {
            if (costN > 0) {
                int id = (int) ((mSrcSegment.downloaded - sizeA) / costN);
                // A zero rate makes ratio Integer.MAX_VALUE, so 8 is never returned in that case.
                int ratio = id > 0 ? (mSrcSegment.size - mSrcSegment.downloaded) / id : Integer.MAX_VALUE;
                if (computeBuffer() >= ratio) {
                    return 8;
                } else if (computeBuffer() > ProxyConfig.lowBufferThreshold * 0.5) {
                    return 7;
                } else if (computeBuffer() > 1000) {
                    return 6;
                }
                return -2;
            } else {
                // Zero elapsed time since startTime gives no rate, so only the buffer thresholds
                // apply (5, 4, -2).
                if (computeBuffer() > ProxyConfig.lowBufferThreshold * 0.5) {
                    return 5;
                } else if (computeBuffer() > 1000) {
                    return 4;
                }
                return -2;
            }
        } else {
            //未收到新数据，使用较为保守的判断
            if (computeBuffer() > ProxyConfig.lowBufferThreshold * 0.5) {
                return 3;
            } else if (computeBuffer() > 1000) {
                return 2;
            }
            return -3;
        }
    }

    /**
     * Returns 0 when supply was started or is not needed, -1 when the buffer is low but supply is
     * not possible and enough time has passed since the last check, and -2 when no usable URL
     * exists or supply is disabled. p1 only tags the log lines.
     */
    private int trySupplyTs(final DownloadControl mDownloadCtl, final TsMemoryFile mSrcSegment, int p1) {
        long bufferHas = computeBuffer();
        boolean needsupply = bufferHas < ProxyConfig.lowBufferThreshold;
        // The backup URL is looked up once, stored in etag, before the first supply of any segment
        // except index 0.
        if (mSrcSegment.etag == null && mSrcSegment.seekCount == 0 && mSrcSegment.index > 0) {
            mSrcSegment.etag = ClientSocketHttpResponse.getBackupUrl(this.sessionId, mSrcSegment.index);
            if (needsupply) {
                OttLog.debug(logTag + " E:" + p1, "downloadTs: supply index:" + mSrcSegment.index + ", buffer=" + bufferHas + ", needsupply=" + needsupply + ",highStreamSupply=" + String.valueOf(mDownloadCtl.owner) + ", mVid=" + this.vid + ", mQua=" + this.playKey + ", tsFile.mDataFrom=" + mSrcSegment.bufferLevel + ", mHostSupportRange=" + this.allowBreakWait + ", backUrl=" + mSrcSegment.etag);
            }
        }
        long now = System.currentTimeMillis();
        long timekeyca = now - mSrcSegment.startOffset;
        // Supply needs a low buffer, fewer than maxSupplyCount attempts, range resume and an owner
        // stream.
        if (needsupply && mSrcSegment.seekCount < ProxyConfig.maxSupplyCount && this.allowBreakWait && mDownloadCtl.owner != null) {
            String url = null;
            boolean useHttpdns = true;
            // URL choice by attempt: first uses contentType with HTTPDNS at bufferLevel 2,
            // otherwise the backup etag without it; second uses etag, with HTTPDNS unless
            // bufferLevel is 2; later attempts leave url null.
            if (mSrcSegment.seekCount == 0) {
                if (mSrcSegment.bufferLevel == 2) {
                    url = mSrcSegment.contentType;
                    useHttpdns = true;
                } else {
                    url = mSrcSegment.etag;
                    useHttpdns = false;
                }
            } else if (mSrcSegment.seekCount == 1) {
                useHttpdns = mSrcSegment.bufferLevel != 2;
                url = mSrcSegment.etag;
            }
            // Empty choice falls back to etag, else contentType, always without HTTPDNS.
            if (url == null || url.trim().length() == 0) {
                url = (mSrcSegment.etag != null && mSrcSegment.etag.trim().length() != 0 ? mSrcSegment.etag : mSrcSegment.contentType);
                useHttpdns = false;
            }
            if (ProxyConfig.supplyEnabled && url != null && url.length() > 0) {
                if (mDownloadCtl.owner != null) {
                    // Attempts are spaced by supplyInterval since startOffset; inside the interval
                    // nothing starts but 0 is still returned.
                    if (timekeyca > ProxyConfig.supplyInterval) {
                        mSrcSegment.seekCount++;
                        mSrcSegment.startOffset = now;
                        OttLog.debug(logTag + " E:" + p1, "downloadTs: supply index:" + mSrcSegment.index + ", triggerSupplyCount=" + mSrcSegment.seekCount + ", useHttpdns=" + useHttpdns + ", tsFile.mDataFrom=" + mSrcSegment.bufferLevel + ", mHostSupportRange=" + this.allowBreakWait);
                        mDownloadCtl.owner.startSupply(url, this.isLive, this.vid, this.playKey, useHttpdns);
                    }
                }
            } else {
                OttLog.debug(logTag + " E:" + p1, "downloadTs: supply index:" + mSrcSegment.index + ", goto switch cdnAAA");
                return -2;
            }
        } else if (needsupply && now - mSrcSegment.bytesWritten > ProxyConfig.slowCheckInterval / 1.5) {
            OttLog.debug(logTag + " E:" + p1, "downloadTs: supply index:" + mSrcSegment.index + ",highStreamSupply=" + String.valueOf(mDownloadCtl.owner) + ", mVid=" + this.vid + ", mQua=" + this.playKey + ", lastCheckDistance=" + (now - mSrcSegment.bytesWritten) + ", mHostSupportRange=" + this.allowBreakWait);
            mSrcSegment.bytesWritten = now;
            return -1;
        }
        return 0;
    }

    /**
     * Makes one attempt to fill tsFile. Every early return leaves the segment for the caller to
     * try again, sometimes with tsFile.loading set. A change of tsFile.allowedIndex from the value
     * captured at entry means the attempt was dropped, and each stage checks for that. Failures
     * are recorded in tsFile.errorExtra and tsFile.stats instead of being thrown.
     */
    private void downloadTs(TsMemoryFile tsFile, DownloadControl control) {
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
                this.currentSegment = copyTsFile(tsFile);
                this.errorBlocks.put(this.currentSegment.index, this.currentSegment);
                return;
            }
            // Stops a duplicate download when another attempt has already completed this index.
            if (this.finishedTs.get(tsFile.index) != null || tsFile.isComplete()) {
                OttLog.debug(logTag, "downloadTs: already finished(" + tsFile.index + ")");
                return;
            }
        }

        // 获取Ts下载路径
        final String downloadTsUrl = tsSegment.getUrl(baseUri);
        // Stored so it can be compared with the preloaded URL and used in P2P keys.
        tsFile.contentType = downloadTsUrl; // 暂存url

        // Range resume is allowed only outside the ProxyP2pTest playback type and only when the
        // live or on-demand config enables it.
        final boolean isExceedHttpRangeSize = (!ProxyP2pTest.isCurrentPlaybackType(sessionId))
            && (isLive ? ProxyConfig.liveRangeEnabled : ProxyConfig.vodRangeEnabled);

        // 预估时间
        final long calCostTime = (long) (tsSegment.duration * 1000000);

        // 使用P2P播放
        if (isLive && this.usePp2p) {
            // disable pp2p for special devices
            if (P2PCacheUtils.isCloseByUtdid()) {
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
        boolean willUsePp2p = (this.fixedTimeoutMode ? true : willUsePp2p(tsFile, tsSegment.sequence));
        // 判断广告ts文件类型
        final boolean isAdts = downloadTsUrl != null && (downloadTsUrl.indexOf("ccode=0902&") > 0 || downloadTsUrl.indexOf("/ad/") > 0);
        // Segments whose URL has either ad marker never use P2P unless this node is a super peer.
        if ((!this.fixedTimeoutMode) && isAdts) {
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
            TsMemoryFile ftsFile = FirstTsPreloader.getSegments();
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
                if (!tsFile.contentType.equals(ftsFile.contentType)) {
                    OttLog.info(logTag, "downloadTs: first ts url changed from '" + tsFile.contentType + "' to preload url '" + ftsFile.contentType + "'");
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
            tsUrl = this.vid + "_" + this.playKey + "_" + CommonUtils.toKey(P2PCacheUtils.extractBaseName(downloadTsUrl)) + "_" + getRealPp2pIndex(tsFile.index);
            OttLog.debug(logTag, "downloadTs: enter tsIndex(" + tsFile.index + "), tsUrl=" + tsUrl);
        }

        try {
            // Checks the local P2P cache only on the first attempt (sequences 0), for non-ad
            // on-demand segments, when P2P is not blocked and the cache is enabled. Any exception
            // just leaves privateP2pTsData null.
            if (!isAdts && sequences == 0 && !isLive && this.usePp2p && this.fetchPp2pData && !this.fixedTimeoutMode && !ProxyP2pUtil.isP2pBlocked()
                && !P2PCacheUtils.isCloseByUtdid() && !P2PCacheUtils.isCacheForceStopped()) {
                int realVid2pVideoIndex = getRealPp2pIndex(tsFile.index);
                tsUrl = this.vid + "_" + this.playKey + "_" + CommonUtils.toKey(P2PCacheUtils.extractBaseName(downloadTsUrl)) + "_" + realVid2pVideoIndex;
                privateP2pTsData = P2PCacheMgr.getInstance().getTsData2(this.vid, this.playKey, realVid2pVideoIndex, tsUrl);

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
        if (!isAdts && !isLive && willUsePp2p && this.cachedPositions.size() > 3 && !this.fixedTimeoutMode) {
            // 点播: 先读本地缓存, 再尝试远端P2P
            boolean canUseRemoteP2p = !ProxyP2pUtil.isP2pBlocked() && !P2PCacheUtils.isCloseByUtdid() && !P2PCacheUtils.isCacheForceStopped();
            if (privateP2pTsData == null && canUseRemoteP2p) {
                int realVodIndex = getRealPp2pIndex(tsFile.index);
                tsUrl = this.vid + "_" + this.playKey + "_" + CommonUtils.toKey(P2PCacheUtils.extractBaseName(downloadTsUrl)) + "_" + realVodIndex;
                OttLog.verbose(logTag, "downloadTs: realVodIndex(" + realVodIndex + ") local pp2p cache is null, used remote p2p");
                privateP2pTsData = P2pWrapper.getInstance().getTsData(realVodIndex, tsUrl);
            }
            // If there is still no data and the buffer is above the limit, this waits 200 ms and
            // returns so the next call tries P2P again. With a limit of 20 and a timeScale of
            // 1000, getBuffer must exceed 20,000. Otherwise reopen is set and the download falls
            // back.
            if (privateP2pTsData == null && canUseRemoteP2p && (!ProxyConfig.p2pNeedSpeed || tsFile.lastAccess > 0L)) {
                if (getBuffer() > (isLive ? ProxyConfig.liveP2pBufferLimit : ProxyConfig.vodP2pBufferLimit) * ProxyConfig.timeScale) {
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
                tsFile.loading = true;
            }
            if (!canUseRemoteP2p) {
                tsFile.loading = true;
            }
            // Only written to the log below; it does not change control flow.
            notClose = canUseRemoteP2p;
        } else if (!isLive || !willUsePp2p || this.cachedPositions.size() <= 3 && !this.fixedTimeoutMode) {
            notClose = false;
        } else {
            // 尝试使用P2P
            privateP2pTsData = P2pWrapper.getInstance().getTsData(tsFile.index, downloadTsUrl);
            OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + ") use private p2p:" + privateP2pTsData);
            if (privateP2pTsData == null) {
                tsFile.deviceId = "";
                if (this.fixedTimeoutMode) {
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
                if (getBuffer() > (isLive ? ProxyConfig.liveP2pBufferLimit : this.p2pBufferThreshold) * ProxyConfig.timeScale) {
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
        } else if (!isLive && willUsePp2p && ((privateP2pTsData == null) && (tsFile.lastAccess >= 200L))) {
            if (DebugFlags.verbose) {
                OttLog.debug(logTag, "downloadTs: tsIndex(" + tsFile.index + ") is greedy, try pp2p again. isAd=" + isAdts);
            }
            if (isAdts) {
                tsFile.loading = true;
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

            OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + ") use private p2p:" + privateP2pTsData + " ,isHotVid : " + this.hotVid + " ,isHotShowId : "
                + this.hotShowId + " ,isHotShowIdBySaving : " + this.hotShowIdSaving + " ,readFromLocalCache : " + readCacheResult + " ,tsUrl : " + tsUrl + " ,isHotVideoIdBySavingTime : "
                + this.hotVideoSavingTime + " ,notClose : " + notClose + " ,pp2p : " + willUsePp2p + ", pcdn=" + willUsePcdn);

            // Open type goes only to ProxyP2pTest. It stays 0 until more than three cached
            // positions exist.
            int openType = 0;
            final Map<String, String> downloadStat = new HashMap<String, String>();
            if (this.cachedPositions.size() > 3) {
                if (this.usePp2p) {
                    if (this.fetchPp2pData) {
                        // P2P Open Type
                        openType = 2;
                        downloadStat.put("pk_ts_cfg", "pp2p");
                    } else {
                        // PCDN Open Type
                        openType = 4;
                        downloadStat.put("pk_ts_cfg", "pp2pcdn");
                    }
                } else if (this.pcdnEnabled) {
                    // PCDN Open Type
                    openType = 1;
                    downloadStat.put("pk_ts_cfg", "pcdn");
                }
            }
            // 请求psid
            downloadStat.put("psid", CommonUtils.extractBetween(tsSegment.getUrl(baseUri), "psid=", "&", true));
            downloadStat.put("proxy_vod_from_p2p_cache", String.valueOf(!this.isLive));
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
                    downloadStat.put("url", tsSegment.getUrl(baseUri));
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
                            return tsFile.retryCount;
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
                                downloadTsUrl = tsSegment.getUrl(baseUri);
                                if (downloadTsUrl != null) {
                                    OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") sniff get downloadTsUrl=" + downloadTsUrl);
                                } else {
                                    OttLog.debug(logTag, "downloadTs: index(" + tsFile.index + ") sniff get downloadTsUrl=null");
                                }
                            }
                            return downloadTsUrl;
                        }
                    }, this.srcType);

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
                            return tsFile.retryCount;
                        }

                        @Override
                        public String getValueByKey(String key) {
                            if ("force_used_local_dns".equals(key)) {
                                return ("" + finalIsTryBackup);
                            } else {
                                return "";
                            }
                        }
                    }, this.srcType);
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
                    extra = String.valueOf(HttpStatusMapper.convertCode(2, HttpStatusMapper.convertCodeByVia(responseCode, viaHeaders.get("Via"))));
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
                        this.chunkedIndexes.add(Integer.valueOf(tsFile.index));
                        downloadStat.put("succ", "0");
                        downloadStat.put("pk_extra", "100003");
                        LocalServerHelp.sendOnTsInfo(sessionId, ErrorCode.PROXY_TS_REQ_RES_NO_OK, "100003", downloadStat);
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
                    downloadStat.put("99768", String.valueOf(NetworkUtils.isNetworkConnected()));
                    downloadStat.put("99770", "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_NOT_CONNECT");
                    if (tsFile.retryCount >= ProxyConfig.maxRetryCount) {
                        downloadStat.put("pk_extra", "99770");
                        LocalServerHelp.sendOnTsInfo(sessionId, ErrorCode.PROXY_TS_REQ_RES_NO_OK, "99770", downloadStat);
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
                if (!checkTsSize(expectedSize, downloadStat, tsFile.size)) {
                    return;
                }
                // Only for on-demand HTTP: a response that fails the format check sets prefetched
                // and returns, so the next attempt uses the backup URL.
                if (!willUseP2p && !tsFile.prefetched && ProxyConfig.formatCheckEnabled && !isLive && checkWrongHijack(tsFile.index, contentLength, responseCode, headerString)) {
                    tsFile.prefetched = true;
                    return;
                }
                if (ProxyConfig.suspendOnErrorTs && (this.errorBlocks.get(this.playingIndex) != null || this.chunkedIndexes.contains(this.playingIndex))) {
                    OttLog.debug(logTag, "downloadTs: download1 ts(idx=" + tsFile.index + ") is suspended due to player request an error ts(idx=" + this.playingIndex + ")");
                    return;
                }
                OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + "), content length=" + contentLength);
                // Number of segments of this size the pool could hold. With a pool of 8,000,000
                // and a length of 1,000,000 this is 8.0; if the current value is higher, it
                // becomes 8.0 - 2 = 6.0. A length of 0 gives infinity, which never lowers it.
                float tsCountInMemory = TsMemoryPool.getMaxSize() * 1.0F / contentLength;
                if (tsCountInMemory < this.downloadTsCountWhenLoading) {
                    this.downloadTsCountWhenLoading = (int) (tsCountInMemory * 10.0F) * 0.1F - 2.0F;
                    OttLog.error(logTag, "mDownloadTsCountWhenLoading changed to " + this.downloadTsCountWhenLoading);
                }
                boolean notifyReader = false;
                synchronized (this) {
                    // Checked before the size is set, so the reader is woken only the first time
                    // the size becomes known.
                    if (tsFile.size < 0 && this.tsData != null && this.tsData.getIndex() == tsFile.index) {
                        notifyReader = true;
                    }
                    // The size is written only once, from the first positive content length.
                    if (contentLength > 0 && tsFile.size < 0) {
                        tsFile.size = contentLength;
                        this.blockSizes.put(tsFile.index, contentLength);
                    }
                    TsInputStream task = findTask(tsFile.index);
                    if (task != null) {
                        // Gives the active reader the updated size.
                        task.attachTsFile(tsFile);
                    }
                    if (this.usePp2p && this.isLive && !this.uploadDisabled && ProxyP2pUtil.canUpload()) {
                        // Uploading needs contentLength × (uploadTsFactor + 3) bytes. With
                        // 1,000,000 and a factor of 2 this is 5,000,000, compared with the pool
                        // total plus the live reserve.
                        int uploadMemory = contentLength * (ProxyConfig.uploadTsFactor + 3);
                        int reserved;
                        if (this.isLive && !this.liveMemoryReserved) {
                            reserved = ProxyConfig.liveUploadReserve;
                        } else {
                            reserved = 0;
                        }
                        // Upload is turned off when memory is short, but only if the config allows
                        // it, and turned back on once it fits.
                        if (this.flagAv && uploadMemory > TsMemoryPool.getMaxSize() + reserved) {
                            if (ProxyConfig.disableUploadOnLowMemory) {
                                OttLog.info(logTag, "upload for private p2p will be disabled");
                                this.flagAv = false;
                                P2pWrapper.getInstance().setUploadCallback((IP2p.IUploadCallback) null);
                            }
                        } else if (!this.flagAv && uploadMemory <= reserved + TsMemoryPool.getMaxSize()) {
                            OttLog.info(logTag, "upload for private p2p will be enabled");
                            this.flagAv = true;
                            P2pWrapper.getInstance().setUploadCallback(this.uploadCallback);
                        }
                    }
                    while (expectedSize - tsFile.downloaded > TsMemoryPool.getAvailableSize() && this.fileList.size() > 0) {
                        TsMemoryFile unused = this.fileList.remove(0);
                        OttLog.debug(logTag, "release unused TS (kept by seek) for no available memory. unused=" + unused);
                        unused.close();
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
                    control.owner = new TsMemoryHighStream(this, HttpWrapper, privateP2pTsData, startOffset, tsFile, willUseP2p, useRange);
                    stream = new BufferedInputStream(control.owner);
                } else if (willUseP2p) {
                    stream = new BufferedInputStream(new P2pTsInputStream(privateP2pTsData, startOffset));
                } else {
                    stream = new BufferedInputStream(HttpNetTool.getInputStream(HttpWrapper), AppContext.readBufferSize);
                }
                inputStream = stream;

                // Time spent connecting, measured from the start of the network stage.
                tsFile.connectCost = System.currentTimeMillis() - timeStart;
                tsFile.startTime = System.currentTimeMillis();
                DownloadResult result;
                if (ProxyConfig.highStreamEnabled && ProxyConfig.highStreamSupported && control != null) {
                    result = readStream(tsFile, inputStream, useRange, notifyReader, willUseP2p, willUsePcdn, calCostTime, sequences, control);
                } else {
                    result = readTsStream(tsFile, inputStream, useRange, notifyReader, willUseP2p, willUsePcdn, calCostTime, sequences);
                }
                timeBuffer = result.startTime;
                // Returns early; the finally block still closes the stream and connection.
                if (result.ready) {
                    return;
                }
                if (willUseP2p && !this.fixedTimeoutMode) {
                    try {
                        // Tells the P2P source whether this read was slow; failures are ignored.
                        privateP2pTsData.predicateLowSpeed(result.slowSpeed);
                    } catch (Throwable tr) {
                    }
                }
                final long downloadedTime = System.currentTimeMillis() - result.startTime;
                // Set to null after closing so the finally block does not close it twice.
                CommonUtils.closeQuietly(inputStream);
                inputStream = null;

                // Counts only this attempt's bytes. Resuming from 300,000 to 1,000,000 adds
                // 700,000.
                int downloadedBytes = tsFile.downloaded - startOffset;
                this.totalDownloadBytes += (long) downloadedBytes;
                // Defaults to cdn and is replaced when P2P or PCDN supplied the data.
                downloadStat.put("pk_ts_from", "cdn");
                if (willUseP2p) {
                    OttLog.debug(logTag, "0x" + Integer.toHexString(hashCode()) + ": downloadTs: index=" + tsFile.index + " from private p2p=" + downloadedBytes);
                    this.pp2pBytes = downloadedBytes + this.pp2pBytes;
                    downloadStat.put("pk_ts_from", "pp2p");
                    // Stores the segment's total downloaded bytes, earlier ranges included, as the
                    // P2P share.
                    tsFile.pp2pBytes = tsFile.downloaded;
                } else if (willUsePcdn) {
                    try {
                        downloadStat.put("pk_ts_from", "pcdn");
                        tsFile.pcdnBytes = tsFile.downloaded;
                        String detailBytes = PcdnManager.PCDNGet(isLive ? "live" : "vod", isLive ? "total-download-details-bytes-live" : "total-download-details-bytes-vod", "");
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
                    this.cachedBytes += tsFile.size;
                    // The put above means at least one finished segment exists, so this never
                    // divides by zero.
                    this.averageTsSize = this.cachedBytes / this.finishedTs.size();
                    this.bufferDuration += calCostTime / 1000L;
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
                            int tsSize = this.blockSizes.get(keyAt, 0);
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
                        long switchSize = this.totalDownloadBytes - this.sourceStartBytes - tsFile.size;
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
                        ((UtWrapper.UtEventSender) null).sendEvent("ott_player_ts_proxy_statics", switchStat);
                        this.sourceStartBytes = this.totalDownloadBytes - tsFile.size;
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
                if (!isLive && !readCacheResult && ProxyConfig.exbSaveEnabled && this.slowSpeedCount >= ProxyConfig.exbMinSlowCount && ProxyConfig.isExtendedBufferEnabled()) {
                    synchronized (this) {
                    int size = this.finishedTs.size();
                    int savedCount = ExtendedBufferStore.getSavedTsCount();
                    boolean saveBusy = false;
                    if (savedCount < size) {
                        OttLog.debug(logTag, "save old data: try to save to exb start from=" + savedCount);
                        int savedNow = 0;
                        for (int i = savedCount; i < size; i++) {
                            TsMemoryFile oldTs = this.finishedTs.valueAt(i);
                            if (oldTs != null && oldTs.exbName == null && oldTs.cancelled) {
                                oldTs.saveToExb(sessionId);
                                if (oldTs.exbName == null) {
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
                        tsFile.cancelled = true;
                    } else {
                        tsFile.saveToExb(sessionId);
                    }
                    }
                }
                // Segments from the local cache, ads and live sessions are never saved to the P2P
                // cache. A segment still waiting on the extended buffer is marked to be saved
                // later.
                if ((this.hotVid && this.hotVideoSavingTime || this.hotShowId && this.hotShowIdSaving) && !readCacheResult && tsFile != null && !isAdts && !isLive) {
                    tsFile.realIndex = getRealPp2pIndex(tsFile.index);
                    if (tsFile.exbName == null && !tsFile.cancelled) {
                        P2PCacheMgr.getInstance().playingSave(this.vid, this.playKey, tsFile);
                    } else {
                        tsFile.written = true;
                    }
                }
                // updateBandwidth runs only when five valid samples produced a positive estimate.
                if (bandwidth > 0) {
                    saveHistorySpeed(bandwidth);
                }
                OttLog.debug(logTag, "0x" + Integer.toHexString(hashCode()) + ": downloadTs: index=" + tsFile.index + "; time=" + (downloadedTime - timeStart) + "; duration=" + calCostTime);
                // Super peers report no stats.
                if (this.fixedTimeoutMode) {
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
                downloadStat.put("PROXY_KEY_P2P_VOD_UPLOAD_DEVICE_COUNT", String.valueOf(P2PUploadCallback.getDeviceCount()));
                downloadStat.put("PROXY_KEY_P2P_VOD_UPLOAD_REMOTE_LOCAL", String.valueOf(readCacheResult));
                if (DebugFlags.p2pStat) {
                    downloadStat.put("PROXY_KEY_P2P_VOD_BUFFER", String.valueOf(getP2pBuffer()));
                    downloadStat.put("PROXY_KEY_P2P_TOTAL_PEER", P2pWrapper.getInstance().getValue2("total_peer"));
                }
                // The success report carries timings, retries, size and upload statistics.
                LocalServerHelp.sendOnTsInfo(sessionId, ErrorCode.PROXY_TS_REQ_OK, "99760", downloadStat);
                if (ProxyP2pTest.isCurrentPlaybackType(sessionId)) {
                    ProxyP2pTest.updateTsSpeedInfo(contentLength, downloadedTime - timeStart, tsFile.bufferLevel, openType, tsFile.pp2pBytes, tsFile.pcdnBytes);
                }
                // CDN speed is reported only for plain HTTP downloads of the one source type
                // compared here.
                if (willUseP2p || willUsePcdn || this.srcType != HttpNetTool.SRC_TYPE.YOUKU) {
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
                if (!this.fixedTimeoutMode) {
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
                        errorMsg = errorMsg + "; line=" + NetworkUtils.findLineNumber(tr, TsMemoryCache.class.getName());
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
                        LocalServerHelp.sendOnTsInfo(sessionId, ErrorCode.PROXY_NOTIFY_INFO, errorKey, downloadStat);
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
                if (this.fixedTimeoutMode) {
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
                    long timeNow = this.bufferDuration - (timeEnd - this.bufferStartTime);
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
                    if (!this.isLive && ProxyConfig.isExtendedBufferEnabled() && this.slowSpeedCount >= ProxyConfig.exbMinSlowCount && ExtendedBufferStore.getSavedTsCount() > 0) {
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

    private boolean willUsePp2p(TsMemoryFile tmf, int loadedCount) {
        boolean privateP2p = usePp2p && fetchPp2pData && ProxyP2pUtil.isPrivateP2pStarted()
                && !tmf.loading && loadStarted && tmf.lastError < maxPp2pRetry;
        if(DebugFlags.debugEnabled) OttLog.debug(logTag, "willUsePp2p: privateP2p : " + privateP2p +
                " ,mUsePp2p : " + usePp2p + " ,mFetchPp2pData : " + fetchPp2pData +
                " ,ProxyP2pUtil.isPp2pStarted() : " + ProxyP2pUtil.isPrivateP2pStarted() +
                " ,tsFile.mTryPp2pCount : " + tmf.lastError +
                " ,mPp2pMaxRetryCount: " + maxPp2pRetry +
                " ,mLastPrivateP2pSlowTsIndex : " + errorCount +
                " ,tsFile.mP2pOff : " + tmf.loading + " ,mPp2pHasStartLoad : " + loadStarted);
        // skip private p2p once after a slow ts was recorded
        if(privateP2p && errorCount >= 0){
            privateP2p = false;
            errorCount = -1;
        }
        // Because the check above requires !tmf.loading, setting it here makes every later call
        // for this file return false too.
        if(!privateP2p) tmf.loading = true;
        return privateP2p;
    }

    /**
     * For live streams curIndex is returned unchanged. For VOD the map is filled once per index
     * and then reused, so later calls are lookups. Example with segments 0,1 normal, 2 an ad, 3
     * normal: i=0 gives 0, i=1 gives map(0)+1=1, i=2 gives map(1)=1, i=3 gives map(2)+1=2.
     */
    public int getRealPp2pIndex(int curIndex) {
        int index = curIndex;
        if (!isLive) {
            synchronized (realPp2pIndexMap) {
                int realIndex = realPp2pIndexMap.get(curIndex, -1);
                if (realIndex >= 0) return realIndex;
                // Each pass fills every index from the start up to curIndex, so the keys stay
                // contiguous and the next pass can resume one past the highest key.
                realIndex = realPp2pIndexMap.size() > 0 ?
                        realPp2pIndexMap.keyAt(realPp2pIndexMap.size() - 1) + 1 : 0;
                for (int i = realIndex; i <= curIndex; i++) {
                    String ts = M3u8Data.getTsUrl(sessionId, i);
                    // ad segments share the index of the segment before them
                    if(ts != null && (ts.indexOf("ccode=0902&") > 0 || ts.indexOf("/ad/") > 0)) {
                        index = i == 0 ? 0 : realPp2pIndexMap.get(i - 1, i - 1);
                    } else {
                        index = i == 0 ? 0 : realPp2pIndexMap.get(i - 1, i - 1) + 1;
                    }
                    realPp2pIndexMap.put(i, index);
                }
                if (DebugFlags.debugEnabled) OttLog.debug(logTag, "build real pp2p index=" + realPp2pIndexMap);
                // An index already mapped returns at the lookup above; otherwise this reads the
                // value just stored for curIndex.
                index = realPp2pIndexMap.get(curIndex, curIndex);
            }
        }
        return index;
    }

    /**
     * Requires PCDN enabled and available, the file not marked failed, and fewer than maxTryCount
     * hits. A pending lastSeekCount is handled here: live or cdnFlag clears it and refuses once;
     * for VOD a changed loadedCount clears it and allows PCDN, an unchanged one refuses and keeps
     * it. An exception in the lookup leaves the decision unchanged.
     */
    private boolean canUsePrivateP2p(TsMemoryFile tmf, int loadedCount) {
        boolean privateP2p = pcdnEnabled && ProxyP2pUtil.checkPcdnAvailible(isLive) && !tmf.failed
                && tmf.hits < ProxyConfig.maxTryCount;
        if (privateP2p && lastSeekCount >= 0) {
            if (isLive || cdnFlag) {
                lastSeekCount = -1;
                privateP2p = false;
            } else {
                try {
                    if (loadedCount != M3u8Data.getTsSegment(sessionId, lastSeekCount).sequence) lastSeekCount = -1;
                    else privateP2p = false;
                } catch (Throwable e1) {
                    //ignore
                }
            }
        }
        if (!privateP2p) {
            // Since !tmf.failed is required above, this makes every later call for this file
            // return false.
            tmf.failed = true;
        }
        return privateP2p;
    }

    /**
     * Returns null for live streams. Before a file is prefetched, the cache is only checked while
     * loadedCount matches the segment at cacheCheckIndex; a mismatch sets it to -1 and ends these
     * checks. Once a path is found the file is prefetched, and each later empty lookup increments
     * retryCount.
     */
    private String readCachedTs(TsMemoryFile tmf, int loadedCount) {
        String tsPath = null;
        if (!tmf.prefetched && cacheCheckIndex >= 0 && !isLive) {
            try {
                if (loadedCount == M3u8Data.getTsSegment(sessionId, cacheCheckIndex).sequence) {
                    tsPath = ClientSocketHttpResponse.getCachedTsPath(sessionId, tmf.index);
                    if(tsPath != null) tmf.prefetched = true;
                } else {
                    cacheCheckIndex = -1;
                }
            } catch (Throwable e2) {
                //ignore
            }
        } else if (tmf.prefetched && !isLive) {
            tsPath = ClientSocketHttpResponse.getCachedTsPath(sessionId, tmf.index);
            if(TextUtils.isEmpty(tsPath))  tmf.retryCount++;
        }
        return tsPath;
    }

    /**
     * Fixed mode splits time over timeoutBase+maxPp2pRetry tries: time=6000000 and count 5 give
     * 6000000/1000/5-200=1000, clamped to [200, maxTsTimeout]. Otherwise segments ahead of the
     * player get longTsTimeout, the rest maxTsTimeout, capped at buffer-300: buf=800 turns 2000
     * into 500, and buf<=500 forces 200.
     */
    private int getP2pTsSize(TsMemoryFile tmf, IP2p.ITsData tsData, long time) {
        //get private P2p timeout
        int timeout = 0;
        long buf = 0;
        if (fixedTimeoutMode) {
            int count = ProxyConfig.timeoutBase + maxPp2pRetry;
            timeout = (int)(time / 1000 / count) - 200;
            if (timeout <= 200) timeout = 200;
            else if (timeout >= ProxyConfig.maxTsTimeout) timeout = ProxyConfig.maxTsTimeout;
        } else {
            if (tmf.index > playingIndex) timeout = ProxyConfig.longTsTimeout;
            else timeout = ProxyConfig.maxTsTimeout;
            buf = getBuffer();
            if (buf > 500 && timeout > buf - 300) timeout = (int) (buf - 300);
            else if (buf <= 500) timeout = 200;
        }
        //get private P2p ts data
        OttLog.debug(logTag, "downloadTs: private p2p getTsSize timtout=" + timeout);
        int curSize = tsData.getTsSize(timeout);
        // With no data and enough buffer the thread waits p2pWaitTime on this object (a notify on
        // it ends the wait early) and returns 0 so the caller can try again. With too little
        // buffer it sets lastError to maxPp2pRetry, and willUsePp2p, which needs lastError <
        // maxPp2pRetry, stops choosing private P2P for this file.
        if (curSize <= 0 && !fixedTimeoutMode) {
            if (getBuffer() > (isLive ? ProxyConfig.privateTimeout : bufferMax)) {
                synchronized (this) {
                    try {
                        wait(p2pWaitTime);
                    } catch (Throwable wait) {
                        //ignore
                    }
                }
                OttLog.verbose(logTag, "downloadTs: tsIndex("
                        + tmf.index + ") has no private p2p data, try again.");
                curSize = 0;
            } else {
                tmf.lastError = maxPp2pRetry;
                OttLog.verbose(logTag, "downloadTs: tsIndex("
                        + tmf.index + ") has no private p2p data");
            }
        }
        return curSize;
    }

    /**
     * Returns true only when the length is valid and the memory pool can hold the segment; every
     * failure is reported through notifyBackupInfo and returns false.
     */
    private boolean checkTsSize(int readCount, Map<String, String> extra, int curSize) {
        boolean ret = false;
        boolean mediaReadFlag=M3u8Data.isAliflv(sessionId);
        // a ts file is made of 188 byte packets
        if((!isIrdetoDrm && !mediaReadFlag && (readCount % 188 != 0)) || (curSize > 0 && readCount != curSize)) {
            OttLog.info(logTag, "invalid content length=" + readCount);
            Map<String, String> extra2 = new HashMap<>(extra);
            extra2.put("pk_invalid_size_ori", String.valueOf(curSize));
            extra2.put("pk_invalid_size_read", String.valueOf(readCount));
            extra2.put("99786", "ProxyConst.PROXY_EXTRA_TS_CACHE_INVALID_SIZE");
            extra2.put("pk_extra", "99786");
            try {
                LocalServerHelp.notifyBackupInfo(sessionId, ErrorCode.PROXY_NOTIFY_INFO,
                        "99786", extra2);
            } catch (Throwable e) {
                //ignore
            }
        } else {
            // Needs pool max of at least 1.5 times the segment: 2,000,000 bytes need 3,000,000,
            // and the forced allocation asks for 4 times, 8,000,000.
            if (readCount * 3 / 2 > TsMemoryPool.getMaxSize()) {
                //memory size is low. alloc memories again or stop cache for low memory
                OttLog.error(logTag, "available memory size should be "
                        + readCount * 3 / 2 + " at least. try to realloc memory.");
                extraMemoryUsed = true;
                TsMemoryPool.allocateForced(readCount * 4, TsMemoryPool.getBlockSize(), true);
                // If even the forced allocation is too small, caching is stopped for good:
                // isStopped is set and stopDownload and releaseCache run on TaskExecutor, off the
                // current thread.
                if (readCount * 3 / 2 > TsMemoryPool.getAllocatedSize()) {
                    ProxyConfig.limitEnabled = false;
                    isStopped = true;
                    Map<String, String> eventExtra = new HashMap<>(extra);
                    eventExtra.put("99787", "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_LOW_MEMORY");
                    eventExtra.put("pk_extra", "99787");
                    try {
                        LocalServerHelp.notifyBackupInfo(sessionId, ErrorCode.PROXY_NOTIFY_INFO,
                                "99787", eventExtra);
                    } catch (Throwable e3) {
                        //ignore
                    }
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            TsMemoryManager.stopDownload(sessionId);
                            TsMemoryManager.releaseCache();
                        }
                    });
                    return ret;
                }
                OttLog.error(logTag,
                        "total allocated memory size=" + TsMemoryPool.getAllocatedSize());
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Reads until the loop ends (matchesRequest failing, end of stream, the full tmf.size, a short
     * write, player suspension, slow speed or too many timeouts) and returns slowSpeed, ready and
     * startTime. A SocketTimeoutException is rethrown only after timeoutRetries timeouts.
     */
    private DownloadResult readTsStream(TsMemoryFile tmf, BufferedInputStream in,
                                      boolean acceptRangRequest,
                                      boolean signal, boolean forceCheckSpeed,
                                      boolean breakForSlowSpeed, long expectMillis, int loadedCount2) throws IOException {
        byte[] ts = new byte[AppContext.readBufferSize];
        int rangeStart = 0;
        int curSize = tmf.size;
        // With range support the stream starts at the already downloaded bytes, so readCount
        // begins there and speed is measured only on new bytes.
        if(acceptRangRequest && tmf.downloaded > 0){
            rangeStart = tmf.downloaded;
            OttLog.debug(logTag, "downloadTs: support header range, range start=" + rangeStart);
        }
        DownloadResult result = new DownloadResult();
        long time = System.nanoTime();
        float slowSpeedPercent = ProxyConfig.baseSpeed;
        // After repeated slow segments the slow threshold rises with the buffer, so a large buffer
        // tolerates slower downloads before breaking.
        if (!isLive && ProxyConfig.isSpeedCheckEnabled()
                && slowSpeedCount >= ProxyConfig.slowSpeedRetries
                && ExtendedBufferStore.getSavedTsCount() > 0) {
            long buf = getBuffer();
            if (buf > 0) slowSpeedPercent += (buf / ProxyConfig.speedScale / ProxyConfig.speedWindow);
            OttLog.debug(logTag, "downloadTs: buf=" + buf
                    + "; slow speed to break download=" + slowSpeedPercent
                    + "/"+ProxyConfig.baseSpeed);
        }
        // offset is how many bytes sit in ts awaiting handling; multiTime limits the speed log to
        // about every tenth of the segment.
        int offset = 0, timeoutCount = 0, multiTime = 1;
        int readCount = rangeStart;
        boolean checkSpeed = true;
        long firstWaitTime = 0;
        boolean firstTime = true;
        while (matchesRequest(tmf, loadedCount2)) {
            try {
                int m = in.read(ts, offset, AppContext.readBufferSize - offset);
                // Checked after the read, so bytes just read are dropped when the player asks for
                // an error or chunked segment.
                if (ProxyConfig.playerSuspend && (errorBlocks.get(playingIndex) != null || chunkedIndexes.contains(playingIndex))) {
                    //player request a new suspend ts position
                    OttLog.debug(logTag, "downloadTs: download2 ts(idx=" + tmf.index + ") is "
                            + "suspended due to player request an error ts(idx=" + playingIndex + ")");
                    break;
                }
                if (m >= 0) {
                    offset += m;
                    // collect at least 20 KB before handling the data
                    if (offset < 20480 && m > 0) {
                        if (DebugFlags.traceEnabled) {
                            OttLog.debug(logTag, "buffer offset=" + offset);
                        }
                        continue;
                    }
                    m = offset;
                    offset = 0;
                } else if (offset > 0) {
                    m = offset;
                    offset = 0;
                }
                if (DebugFlags.traceEnabled) {
                    OttLog.debug(logTag, "read count=" + m + "; total read=" + readCount);
                }
                // Only a non-range download sees the true start of the file. For VOD a bad first
                // byte marks the file prefetched and returns ready at once; for live it is only
                // logged.
                if (m > 0 && firstTime && !acceptRangRequest) {
                    firstTime = false;
                    boolean noTsKey = isIrdetoDrm ? TextUtils.isEmpty(M3u8Data.getTsKey(sessionId, tmf.index)) : true;
                    boolean aliflvOrOther = M3u8Data.isAliflv(sessionId);
                    // 0x47 is the sync byte a ts file starts with
                    if (ts[0] != 0x47 && noTsKey && !aliflvOrOther){
                        OttLog.error(logTag, "downloadTs readStream[tsIndex:" + tmf.index
                                + "] download file no no no ts file");
                        if (!isLive) {
                            tmf.prefetched = true;
                            result.ready = true;
                            return result;
                        }
                        OttLog.error(logTag, "downloadTs: invalid ts file for live stream!!!!");
                    }
                }
                if(m > 0) {
                    if (flagAv && gapIndex != tmf.index) {
                        TaskExecutor.execute(canUploadRunnable);
                        gapIndex = tmf.index;
                    }

                    // Without range support the stream restarts at byte 0, so bytes already stored
                    // are skipped: downloaded=30000, readCount=20480, m=20480 gives rangeOffset
                    // 9520 and 10960 bytes written.
                    if (acceptRangRequest || (readCount + m) > tmf.downloaded) {
                        int rangeOffset = 0;
                        if(!acceptRangRequest && tmf.downloaded > readCount){
                            rangeOffset = tmf.downloaded - readCount;
                        }
                        // Unused blocks are freed only once the player index is known and the pool
                        // is short of the bytes about to be written.
                        if(playingIndex >= 0 && (m - rangeOffset) > TsMemoryPool.getAvailableSize()) {
                            releaseUnusedBlock(tmf);
                        }
                        int newCount = tmf.writeData(loadedCount, ts, rangeOffset,
                                m - rangeOffset, loadedCount2);
                        firstWaitTime = tmf.waitMillis;
                        // A short write means the pool ran out of memory, so the download stops
                        // with what was stored.
                        if (newCount != m - rangeOffset) {
                            OttLog.debug(logTag, "NO MEMORY222");
                            break;
                        }
                        if (signal) {
                            // Wakes a thread waiting on this file for new data when the caller
                            // asked for signalling.
                            synchronized (tmf) { tmf.notify(); }
                        }
                    }
                    readCount += m;
                    if(readCount == tmf.size) {
                        break;
                    }
                } else if (m < 0){
                    break;
                }

                long now = System.nanoTime();
                // tmf.waitMillis is milliseconds, converted here to nanoseconds and excluded from
                // the elapsed time. Example: 1,000,000 bytes in 500 ms give realSpeed 16,000,000.
                long tempTime2 = now - time - 1000000L * firstWaitTime;
                if(tempTime2 > 100000000L || readCount - rangeStart > 204800 || readCount==curSize){//100ms
                    realSpeed = (readCount - rangeStart) * 8000000000L / tempTime2;
                }
                // With curSize 1,000,000 the first log comes after 100,001 bytes, making multiTime
                // 2, so the next waits for over 200,000.
                if((readCount - rangeStart) * 10 > multiTime * curSize){
                    multiTime = (readCount - rangeStart) * 10 / curSize + 1;
                    OttLog.debug(logTag, "real time speed2=" + realSpeed);
                }

                // speed is elapsed ms over expectMillis times speedScale, so higher means slower;
                // speed2 projects it to the whole segment. Example: scale 1, expect 2000 ms, 1000
                // ms spent gives speed 0.5, and half loaded gives speed2 1.0. Under a tenth
                // loaded, speed2 becomes 10 times speed, or speed itself in fixed mode when speed
                // < 0.7.
                if(checkSpeed && !tmf.prefetched && expectMillis > 0 && (!isLive || m == 0 || forceCheckSpeed)){
                    float speed = ProxyConfig.speedScale * ((now / 1E06F - firstWaitTime - time / 1E06F)
                            * 1000.0F / expectMillis);
                    int loadedBytes = readCount > rangeStart ? readCount - rangeStart : 1;
                    float speed2 = curSize * speed / loadedBytes;
                    if(loadedBytes * 10 < curSize){
                        if(speed < 0.7 && fixedTimeoutMode) speed2 = speed;
                        else speed2 = 10.0F * speed;
                    } else if(speed < 0.7 && fixedTimeoutMode){
                        speed2 = speed;
                    }
                    if (speed > slowSpeedPercent || speed2 > slowSpeedPercent) {
                        OttLog.verbose(logTag, "downloadTs: index=" + tmf.index + ": speed1=" + speed + "; speed2=" + speed2);
                        //slow speed
                        result.slowSpeed = true;
                        if (forceCheckSpeed || breakForSlowSpeed) {
                            break;
                        }
                        // When a cached copy of this segment exists the download breaks; otherwise
                        // speed checks stop for the rest of this segment.
                        if (allowBreakWait) {
                            String data = ClientSocketHttpResponse.getCachedTsPath(sessionId, tmf.index);
                            if (data != null && data.length() != 0) {
                                break;
                            }
                            checkSpeed = false;
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // Timeouts are counted over the whole read, not only consecutive ones.
                timeoutCount++;
                OttLog.verbose(logTag, "downloadTs: tsIndex(" + tmf.index + "); read count=" + readCount
                        + "; timeout count=" + timeoutCount);
                if (timeoutCount >= ProxyConfig.timeoutRetries) {
                    result.startTime = firstWaitTime;
                    throw e;
                }
            }
        }
        // Reports the last tmf.waitMillis seen after a write, 0 if nothing was written.
        result.startTime = firstWaitTime;
        OttLog.verbose(logTag, "downloadTs: tsIndex(" + tmf.index + ") readCount=" + readCount + "; contentLength=" + curSize);
        return result;
    }

    /**
     * Copies bytes from stream into tsFile until the declared size, end of stream, a short write,
     * a suspend request, a slow-speed break or until matchesRequest fails. Reads pile up in buffer
     * until at least 20KB is pending, so writes and speed checks happen per batch. Timeouts are
     * retried until maxTimeoutCount is reached, then rethrown.
     */
    private DownloadResult readStream(TsMemoryFile tsFile, BufferedInputStream stream, boolean rangeSupported, boolean notifyWriter, boolean checkSpeed, boolean stopOnSlow, long durationMillis, int requestIndex, DownloadControl control) throws IOException {
        byte[] buffer = new byte[AppContext.readBufferSize];
        int offset = 0;
        int contentLength = tsFile.size;
        // A ranged request starts at tsFile.downloaded, so offset begins there and speed covers
        // only new bytes; without range the stream restarts at byte 0 and stored bytes are skipped
        // below.
        if (rangeSupported && tsFile.downloaded > 0) {
            offset = tsFile.downloaded;
            OttLog.debug(logTag, "downloadTs: support header range, range start=" + offset);
        }

        DownloadResult result = new DownloadResult();
        long startTimeNanos = System.nanoTime();
        // Speed checking is on for any source type other than OTHER and can be switched off for
        // the rest of this download at the slow-speed branch.
        int speedCheckMode = srcType != HttpNetTool.SRC_TYPE.OTHER ? 1 : 0;
        float slowSpeedThreshold = ProxyConfig.slowSpeedRatio;
        // For VOD only, after enough slow downloads, the threshold grows with the buffer. Example:
        // ratio 1.0, buf 20000, playbackRate 1.0, slowSpeedBufferDuration 10000 gives a threshold
        // of 3.0.
        if (!isLive && ProxyConfig.isSlowSpeedBufferEnabled() && checkSpeed && slowSpeedCount >= ProxyConfig.slowSpeedCountThreshold && ExtendedBufferStore.getSavedTsCount() >= 0) {
            long buf = getBuffer();
            if (buf > 0) {
                // a longer buffer allows a slower download before breaking it
                slowSpeedThreshold += buf / ProxyConfig.playbackRate / ProxyConfig.slowSpeedBufferDuration;
            }
            OttLog.debug(logTag, "downloadTs: buf=" + buf + "; slow speed to break download=" + slowSpeedThreshold + "/" + ProxyConfig.slowSpeedRatio);
        }
        // Time tsFile spent waiting for memory, in ms, taken out of every elapsed time below.
        long blockStartTimeMs = 0;
        int timeoutRetryCount = 0;
        // Stream position in bytes; equals offset at the start so blockOffset - offset is the
        // number of bytes read in this call.
        int blockOffset = offset;
        int progressStep = 1;
        int totalRead = 0;
        // Only the first batch of a non-ranged stream is checked for the sync byte.
        boolean firstRead = true;
        while (matchesRequest(tsFile, requestIndex) && !control.failed) {
            try {
                int readBytes = stream.read(buffer, totalRead, AppContext.readBufferSize - totalRead);
                // Checked after every read, so a player jump to an error or chunked segment stops
                // this download within one read.
                if (ProxyConfig.suspendOnErrorTs && (errorBlocks.get(playingIndex) != null || chunkedIndexes.contains(playingIndex))) {
                    OttLog.debug(logTag, "downloadTs: download2 ts(idx=" + tsFile.index + ") is suspended due to player request an error ts(idx=" + playingIndex + ")");
                    break;
                }
                // A positive read under 20KB loops again; a zero read or reaching 20KB hands the
                // whole pending batch on. Example: reads of 8192 three times give 24576 bytes
                // handled at once.
                if (readBytes >= 0) {
                    totalRead += readBytes;
                    if (totalRead < 1024*20 && readBytes > 0) { // collect at least 20KB before handling the data
                        if (DebugFlags.logReadDetails) {
                            OttLog.debug(logTag, "buffer offset=" + totalRead);
                        }
                        continue;
                    }
                    readBytes = totalRead;
                } else if (totalRead > 0) {
                    readBytes = totalRead;
                }
                // Reset so the next read fills buffer from index 0, matching the offsets used when
                // writing.
                totalRead = 0;
                if (DebugFlags.logReadDetails) {
                    OttLog.debug(logTag, "read count=" + readBytes + "; total read=" + blockOffset);
                }
                // Skipped for ranged streams because their first byte is mid-file and would not be
                // a sync byte.
                if (readBytes > 0 && firstRead && !rangeSupported) {
                    firstRead = false;
                    // With cacheEnabled2 only segments with empty extra data are checked;
                    // otherwise every segment is.
                    boolean isFlvTs = isIrdetoDrm ? TextUtils.isEmpty(M3u8Data.getSegmentExtra(sessionId, tsFile.index)) : true;
                    boolean checkFlg = M3u8Data.isTsCheckDisabled(sessionId);
                    if (buffer[0] != 71 && isFlvTs && !checkFlg) { // 71 (0x47) is the TS sync byte
                        OttLog.error(logTag, "downloadTs readStream[tsIndex:" + tsFile.index + "] download file no no no ts file");
                        // For VOD the copy ends with prefetched set and ready true; for live the
                        // error is logged and the bytes are still stored.
                        if (!isLive) {
                            tsFile.prefetched = true;
                            DownloadResult result2 = result;
                            result2.ready = true;
                            return result2;
                        } else {
                            OttLog.error(logTag, "downloadTs: invalid ts file for live stream!!!!");
                        }
                    }
                }
                if (readBytes > 0) {
                    if (flagAv && gapIndex != tsFile.index) {
                        TaskExecutor.execute(canUploadRunnable);
                        gapIndex = tsFile.index;
                    }
                    // Without range, a batch is written only if it reaches past tsFile.downloaded.
                    // Example: downloaded 50000, blockOffset 40960, readBytes 20480 gives
                    // blockOffset2 9040 and 11440 bytes written.
                    if (rangeSupported || blockOffset + readBytes > tsFile.downloaded) {
                        int blockOffset2 = 0;
                        if (!rangeSupported && tsFile.downloaded > blockOffset) {
                            // skip the bytes that are already in the memory file
                            blockOffset2 = tsFile.downloaded - blockOffset;
                        }
                        // Frees one finished block first when the pool cannot hold the new bytes.
                        if (playingIndex >= 0 && readBytes - blockOffset2 > TsMemoryPool.getAvailableSize()) {
                            releaseUnusedBlock(tsFile);
                        }
                        int lastBlockOffset = tsFile.writeData(loadedCount, buffer, blockOffset2, readBytes - blockOffset2, requestIndex); // returns the number of bytes written
                        blockStartTimeMs = tsFile.waitMillis;
                        // A short write means the pool ran out of memory, so the copy stops
                        // instead of losing bytes.
                        if (lastBlockOffset != readBytes - blockOffset2) {
                            OttLog.debug(logTag, "NO MEMORY222");
                            break;
                        } else if (notifyWriter) {
                            synchronized (tsFile) {
                                tsFile.notify();
                            }
                        }
                    }
                    blockOffset += readBytes;
                    // Stops at the declared size without waiting for end of stream.
                    if (blockOffset == tsFile.size) {
                        break;
                    }
                } else if (readBytes < 0) {
                    break;
                }
                long curNanos = System.nanoTime();
                // Nanoseconds since start, minus the memory wait converted from ms.
                long elapsed = (curNanos - startTimeNanos) - (1000000L * blockStartTimeMs);
                // Updated only after 100 ms, more than 204800 bytes or at the end, to avoid wild
                // early samples. Example: 409600 bytes in 500 ms gives 6553600 bits per second.
                if (elapsed > 100000000L || blockOffset - offset > 204800 || blockOffset == contentLength) {
                    realSpeed = ((blockOffset - offset) * 8000000000L) / elapsed; // bits per second
                }
                // Example: contentLength 1000000 logs first past 100000 bytes, then progressStep 2
                // waits for 200000.
                if ((blockOffset - offset) * 10 > progressStep * contentLength) { // log once per tenth of the content
                    progressStep = ((blockOffset - offset) * 10 / contentLength) + 1;
                    OttLog.debug(logTag, "real time speed2=" + realSpeed);
                }
                // Runs only with a known duration on an unprefetched file, and for live streams
                // only on an empty read or when checkSpeed is set.
                if (speedCheckMode != 0 && !tsFile.prefetched && durationMillis > 0 && (!isLive || readBytes == 0 || checkSpeed)) {
                    // ratio of the download time to the media duration
                    float speed = ProxyConfig.playbackRate * (((((float) curNanos) / 1000000.0f) - ((float) blockStartTimeMs) - (((float) startTimeNanos) / 1000000.0f)) * 1000.0f / ((float) durationMillis));
                    // At least 1, so the projection below never divides by zero.
                    int readSize = blockOffset > offset ? blockOffset - offset : 1;
                    // Projects the ratio to the whole segment; after a quarter of the bytes,
                    // speed2 is four times speed.
                    float speed2 = (((float) contentLength) * speed) / ((float) readSize);
                    // Under a tenth of the bytes the projection is capped at ten times speed, or
                    // left equal to speed when it is below 0.7 in fixed timeout mode.
                    if (readSize * 10 < contentLength) {
                        if (speed < 0.7 && this.fixedTimeoutMode) {
                            speed2 = speed;
                        } else {
                            speed2 = speed * 10.0f;
                        }
                    } else if (speed < 0.7 && this.fixedTimeoutMode) {
                        speed2 = speed;
                    }
                    // Either the current or projected ratio above the threshold marks the download
                    // slow.
                    if (speed > slowSpeedThreshold || speed2 > slowSpeedThreshold) {
                        OttLog.verbose(logTag, "downloadTs: index=" + tsFile.index + ": speed1=" + speed + "; speed2=" + speed2);
                        result.slowSpeed = true;
                        // Callers asking for a speed check stop now; otherwise, with
                        // allowBreakWait, the copy stops only if a redirect URL is recorded, else
                        // checks are turned off so the download completes.
                        if (checkSpeed || stopOnSlow) {
                            break;
                        } else if (this.allowBreakWait) {
                            String realUrl = ClientSocketHttpResponse.getRealUrl(sessionId, tsFile.index);
                            if (realUrl != null && realUrl.length() != 0) {
                                break;
                            }
                            speedCheckMode = 0;
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // Counts all timeouts in this call; the counter is never reset by successful
                // reads.
                timeoutRetryCount++;
                OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + "); read count=" + blockOffset + "; timeout count=" + timeoutRetryCount);
                if (timeoutRetryCount >= ProxyConfig.maxTimeoutCount) {
                    result.startTime = blockStartTimeMs;
                    throw e;
                }
            }
        }
        result.startTime = blockStartTimeMs;
        OttLog.verbose(logTag, "downloadTs: tsIndex(" + tsFile.index + ") readCount=" + blockOffset + "; contentLength=" + contentLength);
        return result;
    }

    /**
     * Frees memory under the lock by dropping one finished block. When the writer is not on the
     * required segment it first tries to save a cancelled block with no extended-buffer name,
     * returning without freeing anything; in fixed timeout mode it drops the lowest block instead.
     * When writing the required segment it drops the lowest block if already played, otherwise the
     * highest one ahead.
     */
    private void releaseUnusedBlock(TsMemoryFile ts) {
        synchronized (this) {
            int count = finishedTs.size();
            int minExb = ExtendedBufferStore.getSavedTsCount();
            OttLog.debug(logTag, "releaseNotUseBlockForLowMemory finishedCount: " + count + "; exbCount=" + minExb);
            if (count <= 0 || ts.index != playingIndex) {
                if (count > minExb && minExb >= 0 && ExtendedBufferStore.isReady() && ExtendedBufferStore.isDailyQuotaLeft()) {
                    // save the first finished block without an extended buffer name
                    for(int i = minExb; i < count; i++) {
                        TsMemoryFile tf = finishedTs.valueAt(i);
                        if (tf != null && tf.exbName == null && tf.cancelled) {
                            tf.saveToExb(sessionId);
                            return;
                        }
                    }
                    return;
                } else if (count > 0 && fixedTimeoutMode) {
                    int firstSegId = finishedTs.keyAt(0);
                    int tsSize = blockSizes.get(firstSegId, 0);
                    TsMemoryFile tf = finishedTs.valueAt(0);
                    finishedTs.removeAt(0);
                    if (tf != null) {
                        tf.close();
                        cachedBytes -= tsSize;
                    }
                }
            } else {
                int firstSegId = finishedTs.keyAt(0);
                int lastSegId = finishedTs.keyAt(count - 1);
                int tsSize;
                TsMemoryFile tf;
                // Played segments go first; the farthest block ahead goes only when nothing lies
                // before requiredIndex.
                if (firstSegId < playingIndex) {
                    tsSize = blockSizes.get(firstSegId, 0);
                    tf = finishedTs.valueAt(0);
                    finishedTs.removeAt(0);
                    if (tf != null) {
                        tf.close();
                        cachedBytes -= tsSize;
                    }
                } else if (lastSegId > playingIndex) {
                    tsSize = blockSizes.get(lastSegId, 0);
                    tf = finishedTs.valueAt(count - 1);
                    finishedTs.removeAt(count - 1);
                    if (tf != null) {
                        tf.close();
                        cachedBytes -= tsSize;
                    }
                }
            }
        }
    }

    /**
     * Drops up to windowDuration of the lowest blocks below requestIndex, or any blocks when
     * requestIndex is negative, and returns true if a non-null file was removed. Example: keys 4,
     * 5, 8, windowDuration 3, requestIndex 6 removes 4 and 5 and stops at 8.
     */
    private boolean releaseBefore(int windowDuration, int requestIndex, boolean okGetContent) {
        boolean ret = false;

        final ArrayList<TsMemoryFile> released = new ArrayList<TsMemoryFile>();
        int i = 0;
        while (i < windowDuration && finishedTs.size() > 0) {
            int segId = finishedTs.keyAt(0);
            if (requestIndex < 0 || segId < requestIndex) {
                int tsSize = blockSizes.get(segId, 0);
                TsMemoryFile tf = finishedTs.valueAt(0);
                finishedTs.removeAt(0);
                if (tf != null) {
                    if (tf.exbName != null) { // closed later on the executor
                        released.add(tf);
                    } else if (okGetContent) {
                        tf.close();
                        okGetContent = false;
                    } else {
                        if (tf.written) {
                            tf.written = false;
                            OttLog.info(logTag, "ts content is in memory1, skip saving to local cache=" + tf);
                            tf.close();
                        } else {
                            tf.close();
                        }
                    }
                    // Null entries are removed and counted in i but do not lower cachedBytes.
                    cachedBytes -= tsSize;
                    ret = true;
                }
                i++;
            } else {
                break;
            }
        }

        if (released.size() > 0) {
            OttLog.debug(logTag, "releaseBefore=" + released);
            // Blocks with an extended-buffer name are closed 300 ms later on the executor, under
            // this instance's lock.
            TaskExecutor.schedule(new Callable() {
                public Void call() throws Exception {
                    int count = released.size();
                    for (int i=0; i<count; i++) {
                        TsMemoryFile tf = released.get(i);
                        synchronized (TsMemoryCache.this) {
                            tf.close();
                        }
                    }
                    released.clear();
                    return null;
                }
            } , 300L, TimeUnit.MILLISECONDS);

        }

        return ret;
    }

    /**
     * Mirror of releaseBefore working down from the highest key above currentIndex. Example: keys
     * 4, 5, 8, 9, currentIndex 6, i 3 removes 9 and 8 and stops at 5.
     */
    private boolean releaseAfter(int i, int currentIndex, boolean okGetContent) {
        boolean ret = false;
        final ArrayList<TsMemoryFile> released = new ArrayList();
        int count = finishedTs.size();
        int j = 0;
        while (j < i && count > 0) {
            int segId = finishedTs.keyAt(count - 1);
            if (currentIndex < 0 || segId > currentIndex) {
                int tsSize = blockSizes.get(segId, 0);
                TsMemoryFile tf = finishedTs.valueAt(count - 1);
                finishedTs.removeAt(count - 1);
                if (tf != null) {
                    if (tf.exbName != null) { // closed later on the executor
                        released.add(tf);
                    } else if (okGetContent) {
                        tf.close();
                        okGetContent = false;
                    } else {
                        if (tf.written) {
                            tf.written = false;
                            OttLog.info(logTag, "ts content is in memory2, skip saving to local cache=" + tf);
                            tf.close();
                        } else {
                            tf.close();
                        }
                    }
                    cachedBytes -= tsSize;
                    ret = true;
                }
                j++;
                // Refreshed so keyAt(count - 1) points at the new highest block after removal.
                count = finishedTs.size();
            } else {
                break;
            }
        }

        if (released.size() > 0) {
            OttLog.debug(logTag, "releaseAfter=" + released);
            TaskExecutor.schedule(new Callable() {
                public Void call() throws Exception {
                    int count = released.size();
                    for (int i=0; i<count; i++) {
                        TsMemoryFile tf = released.get(i);
                        synchronized (TsMemoryCache.this) {
                            tf.close();
                        }
                    }
                    released.clear();
                    return null;
                }
            } , 300L, TimeUnit.MILLISECONDS);
        }
        return ret;
    }

    /**
     * Removes a block by segment index without closing it; the caller owns the returned file, and
     * cachedBytes drops only if an entry existed.
     */
    private TsMemoryFile removeBlock(int i) {
        int size = this.blockSizes.get(i, 0);
        TsMemoryFile tf = this.finishedTs.get(i);
        this.finishedTs.delete(i);
        if (tf != null) {
            this.cachedBytes -= size;
        }
        return tf;
    }

    /**
     * Changes the given map in place and returns the same map.
     */
    private Map<String, String> addNoCacheHeaders(Map<String, String> headers) {
        headers.put("Cache-Control", "no-cache,no-store");
        headers.put("Pragma", "no-cache");
        headers.put("Connection", "close");
        return headers;
    }

    /**
     * Searches from the newest stream, so the latest unfinished stream for that index wins.
     */
    private TsInputStream findTask(int i) {
        for (int i2 = this.activeStreams.size() - 1; i2 >= 0; i2--) {
            TsInputStream stream = this.activeStreams.get(i2);
            if (stream != null && !stream.isDone() && stream.getIndex() == i) {
                return stream;
            }
        }
        return null;
    }

    /**
     * For VOD only, when a 302 by code or header text points to a URL other than the segment's,
     * searches the same discontinuity run for another segment whose known size equals
     * contentLength. Example: tsIndex 10, contentLength 500000, blockSizes[12] 500000 gives
     * hijackIndex 12 and a report. Any exception returns false.
     */
    private boolean checkWrongHijack(int tsIndex, int contentLength, int resCode, String headerStr) {
        boolean ret = false;
        int hijackIndex = -1;
        try {
            if (!this.isLive && headerStr != null && headerStr.length()!=0) {
                if (headerStr.toLowerCase().contains("302 found") || resCode == 302) {
                    String realUrl = ClientSocketHttpResponse.getRealUrl(sessionId, tsIndex);
                    // Without a recorded redirect URL there is nothing to compare, so false.
                    if (realUrl==null) {
                        return ret;
                    }
                    HlsMediaPlaylist.Segment seg = M3u8Data.getSegment(sessionId, tsIndex);
                    String playlistUrl2 = seg.getUrl(this.baseUri);
                    if (realUrl.equalsIgnoreCase(playlistUrl2)) {
                        return ret;
                    }
                    int discontinueSeq = seg.discontinuitySequence;
                    int totalCount = M3u8Data.getSegmentCount(sessionId);
                    // look for a segment of the same size, first after, then before this one
                    for (int i = tsIndex + 1; i < totalCount && hijackIndex < 0; i++) {
                        seg = M3u8Data.getSegment(sessionId, i);
                        if (seg != null) {
                            // Segments in another discontinuity run are never matched.
                            if (seg.discontinuitySequence != discontinueSeq) {
                                break;
                            }
                            // Default -1 keeps segments of unknown size from matching.
                            if (this.blockSizes.get(i, -1) == contentLength) {
                                hijackIndex = i;
                            }
                        }
                    }
                    for (int i2 = tsIndex - 1; i2 >= 0 && hijackIndex < 0; i2--) {
                        seg = M3u8Data.getSegment(sessionId, i2);
                        if (seg != null) {
                            if (seg.discontinuitySequence != discontinueSeq) {
                                break;
                            }
                            if (this.blockSizes.get(i2, -1) == contentLength) {
                                hijackIndex = i2;
                            }
                        }
                    }
                    OttLog.debug(logTag, "checkIsWrongHijick: tsIndex=" + tsIndex + "; hijicked to index=" + hijackIndex);
                    if (hijackIndex >= 0) {
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("url", playlistUrl2);
                        extraHeaders.put("seg_no", String.valueOf(tsIndex));
                        extraHeaders.put("pk_ts_hijicked_no", String.valueOf(hijackIndex));
                        extraHeaders.put("header_str", headerStr);
                        extraHeaders.put("res_code", String.valueOf(resCode));
                        extraHeaders.put("99766", "ProxyConst.PROXY_EXTRA_TS_CACHE_HIJICK");
                        extraHeaders.put("pk_extra", "99766");
                        try {
                            // A failed report is ignored and the method still returns true.
                            LocalServerHelp.notifyBackupInfo(sessionId, ErrorCode.PROXY_NOTIFY_INFO, "99766", extraHeaders);
                        } catch (Throwable th2) {
                        }
                        ret = true;
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return ret;

    }

    /**
     * Drops chunked, error and offset entries at or after currentIndex, iterating backward so
     * removals do not shift positions still to visit.
     */
    private void removeFromIndex(int currentIndex) {
        for (int i=chunkedIndexes.size() - 1; i >= 0; i--) {
            if (chunkedIndexes.get(i) >= currentIndex) {
                chunkedIndexes.remove(i);
            }
        }

        for (int i=errorBlocks.size() - 1; i >= 0; i--) {
            if (errorBlocks.keyAt(i) >= currentIndex) {
                errorBlocks.removeAt(i);
            }
        }

        for (int i=blockOffsets.size() - 1; i >= 0; i--) {
            if (blockOffsets.keyAt(i) >= currentIndex) {
                blockOffsets.removeAt(i);
            }
        }
    }

    private long getBuffer() {
        synchronized (this) {
            return computeBuffer();
        }
    }

    /**
     * Buffered ms is bufferDuration minus media played since bufferStartTime. Example: 30000 ms
     * duration, started 10000 ms ago at rate 1.0 gives 20000. A negative result resets the counter
     * but is still returned.
     */
    public long computeBuffer() {
        long currentTime = System.currentTimeMillis();
        long count = (long) ((((float) this.bufferDuration) + (ProxyConfig.playbackRate * ((float) (this.bufferStartTime - currentTime)))));
        if (DebugFlags.logBuffer) {
            OttLog.debug(logTag, "downloadTs: total duration=" + this.bufferDuration + "; buffer=" + count);
        }
        if (count < 0) {
            this.bufferStartTime = currentTime;
            this.bufferDuration = 0;
        }
        return count;
    }

    private long getPlayerBuffer() {
        synchronized (this) {
            return computePlayerBuffer();
        }
    }

    /**
     * Works out buffered ms for VOD from the player position and segment start times, returning
     * -2147483647 while seeking, for live streams, without a required index, an unknown position
     * or segment, or on any exception.
     */
    private long computePlayerBuffer() {
        try {
            if (!isLive && !isSeeking && playingIndex >= 0) {
                long position = getPlayerPosition();
                if (position < 0) {
                    return -2147483647;
                }
                int finished = playingIndex;
                if (activeStreams.size() > 0) {
                    TsInputStream last = activeStreams.get(activeStreams.size() - 1);
                    if (last.isAllBytesRead()) {
                        // If the newest stream fully read the required segment, counting starts at
                        // the next one.
                        if (finished == last.getIndex()) { // the required segment is fully read, count from the next one
                            finished = finished + 1;
                        }
                    }
                }
                HlsMediaPlaylist.Segment current = M3u8Data.getSegment(sessionId, finished);
                if (current == null) {
                    return -2147483647;
                }
                long buffer = (long) ((current.startTime * 1000.0f) - ((float) position));
                // Steps back while the buffer is positive and earlier segments are marked not
                // failed. Example: 10 s segments, finished 6, position 42000 gives 18000; a
                // not-failed 5 gives 8000; a not-failed 4 gives -2000 and the loop stops there.
                for (int fi = finished - 1; fi >= 0 && buffer > 0; fi--) {
                    if (!failedSet.get(fi, true)) {
                        buffer = M3u8Data.getSegmentStartTimeMs(sessionId, fi) - position;
                    } else {
                        // Logs only when the walk stopped after moving back at least one segment.
                        if (fi != finished - 1) {
                            OttLog.debug(logTag, "real player buffer=" + buffer + "; send fail=" + this.failedSet);
                        }
                        break;
                    }
                }
                if (!DebugFlags.logBuffer) {
                    return buffer;
                }
                OttLog.debug(logTag, "real player buffer=" + buffer + "; required=" + playingIndex + "; finished=" + finished);
                return buffer;
            }
        } catch (Throwable th) {
        }
        return -2147483647;
    }

    /**
     * Polls the player at most once per positionRefreshInterval and extrapolates by wall-clock
     * time between polls. Example: poll at 1000 returned 5000; a call at 1300 within the interval
     * returns 5300. Returns -1 without a callback or with a negative polled position.
     */
    private long getPlayerPosition() {
        if (this.playerCallback != null) {
            long localTime = System.currentTimeMillis();
            if (localTime - this.downloadedBytes > ProxyConfig.positionRefreshInterval) {
                this.downloadedTime = this.playerCallback.getPosition();
                this.downloadedBytes = localTime;
            }
            if (this.downloadedTime >= 0) {
                return localTime - this.downloadedBytes + this.downloadedTime;
            }
        }
        return -1;
    }

    private void checkCartonAndStopFetch() {
        try {

            if (!ProxyConfig.cartonCheckEnabled) {
                return;
            }
            int totalCount = tsRequestTimes.size();
            // Too few entries in total can never reach the threshold, so the scan is skipped.
            if (totalCount < ProxyConfig.cartonThreshold) {
                return;
            }

            // only requests of the last 3 minutes count
            long threshold = System.currentTimeMillis() - 180000L;
            int index = -1;
            // Finds the first entry inside the window; e.g. 10 entries, threshold 5, first recent
            // at index 6 gives contain 4, so nothing changes and the list is kept.
            for (int x = 0; x < totalCount; x++) {
                long t = tsRequestTimes.get(x).longValue();
                if (t >= threshold) {
                    index = x;
                    break;
                }
            }
            // Every entry is older than the window, so the list is emptied to keep it from
            // growing.
            if (index < 0) {
                // no valid attempt
                tsRequestTimes.clear();
                OttLog.info(logTag, "no valid carton; threshold=" + ProxyConfig.cartonThreshold);
                return;
            }

            int contain = totalCount - index;
            if (contain >= ProxyConfig.cartonThreshold) {  // carton
                // Clearing restarts the count, so the next trigger needs threshold new entries.
                tsRequestTimes.clear();
                fetchPp2pData = false;
                if (ProxyConfig.pp2pRestartDelay > 0) {
                    TaskExecutor.schedule(new Callable<Void>() {
                        @Override
                        public Void call() {
                            if (!fetchActive) {
                                fetchPp2pData = true;
                                OttLog.info(logTag, "restart fetching pp2p data after " + ProxyConfig.pp2pRestartDelay + " seconds");
                            }
                            return null;
                        }
                    }, ProxyConfig.pp2pRestartDelay, TimeUnit.SECONDS);
                }
            }

            OttLog.info(logTag, "carton count in 3 minutes=" + contain + "; threshold=" + ProxyConfig.cartonThreshold);
        } catch (Throwable e) {
            OttLog.errorWithThrowable(logTag, "error checkStopFetchPp2pDataIfCarton", e);
        }
    }

    private void startLoad() {
        if (!ProxyP2pUtil.isP2pEnabled()) {
            return;
        }
        // loadStarted is set before the work so a second call returns early; it is reset on
        // failure or on a VOD delay so a later call can retry.
        if (loadStarted) {
            return;
        }
        try {
            loadStarted = true;

            // params
            HashMap<String, String> configs = new HashMap<String, String>();
            // Cloud parameters are handed to P2pDataManager before startLoad so the load runs with
            // them.
            CloudConfigWrapper.restoreParams(configs);
            P2pWrapper.getInstance().setConfigs2(configs);

            int startIndex = 0;
            int playIndex = 0;
            // url
            ArrayList<String> urls = new ArrayList<String>();
            int count = M3u8Data.getSegmentCount(sessionId);
            // Reset on every call; it is set to the segment count only when a VOD load goes ahead.
            ProxyP2pUtil.vodTsCount = 0;
            if (isLive) {
                startIndex = M3u8Data.getLiveStartIndex(sessionId);
                for (int x = startIndex; x < count; x++) {
                    HlsMediaPlaylist.Segment seg = M3u8Data.getSegment(sessionId, x);
                    // Null segments are skipped, so urls may be shorter than count minus
                    // startIndex.
                    if (seg == null) {
                        continue;
                    }
                    String url = seg.getUrl(baseUri);
                    urls.add(url);
                }
                // Recording the count makes updateLiveTsList skip until the playlist grows.
                lastTsCount = count;
                playIndex = 0;
            } else {
                long bufferStartTime = System.currentTimeMillis() - createTime2;
                // whether vod delay copy to p2p
                if (bufferStartTime > bufferTarget && (hotVid || hotShowIdSaving || hotShowId || cacheEnabled)) {
                    playIndex = M3u8Data.getVodPlayIndex(sessionId);
                    startIndex = M3u8Data.getVodStartIndex(sessionId);

                    String cid = CommonUtils.extractParam(cacheKey, "vid=", "&", true);
                    String os = CommonUtils.extractParam(cacheKey, "&type=", "&", true);
                    if (TextUtils.isEmpty(os)) os = PUtilsUrl.getStreamType(cacheKey);
                    ProxyP2pUtil.vodTsCount = count;
                    // If vid or type is missing, urls stays empty but the load is still started.
                    if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(os)) {
                        for (int x = 0; x < count; x++) {
                            String u = M3u8Data.getSegmentUrl(sessionId, x);
                            if (u == null) continue;
                            // Skipped segments leave gaps, because each key keeps its own x-based
                            // index.
                            if (u.indexOf("ccode=0902&") >= 0 || u.indexOf("/ad/") >= 0) {
                                continue;  // omit ad segments
                            }
                            // Key form is cid_os_encodedBaseName_index, so a key is stable
                            // whichever host serves the segment.
                            u = cid + "_" + os + "_" + CommonUtils.encode(P2PCacheUtils.extractBaseName(u)) + "_" + getRealPp2pIndex(x);
                            if (DebugFlags.debug && x < 3) {
                                OttLog.debug(logTag, "vod tsUrl : " + u);
                            }
                            urls.add(u);
                        }
                    }
                } else {
                    OttLog.debug(logTag, "delay to start load for vod");
                    loadStarted = false;
                    return;
                }
            }

            // start
            String k = cacheKey;
            //测试key转换
            if (isLive && ProxyP2pTest.isFakeM3u8Url(cacheKey)) {
                k = ProxyP2pTest.getTestKey();
            }

            // Makes sure the VOD key carries a type parameter: a key ending in "&" gets "type=..."
            // and any other key gets "&type=...".
            if (!isLive && k != null && !k.contains("&type=")) {
                String type = PUtilsUrl.getStreamType(k);
                if (k.endsWith("&")) {
                    k += "type=" + type;
                } else {
                    k += "&type=" + type;
                }
                OttLog.debug(logTag, "m3u8 streamType : " + k);
            }

            P2pWrapper.getInstance().startLoad(k, urls, playIndex, startIndex, UtWrapper.UtStatus.isEnabled(), isLive);
            if (isLive) {
                // A live load is published only when historyIndex is 1 or the test helper matches
                // this session's playback type.
                if (historyIndex == 1 || ProxyP2pTest.isCurrentPlaybackType(sessionId)) {
                    P2pWrapper.getInstance().publish();
                    liveLoadStarted = true;
                }
            }

        } catch (Throwable e) {
            loadStarted = false;
            OttLog.errorWithThrowable(logTag, "error startLoad", e);
        }
        // Runs after both success and failure, but not after the early returns above.
        ProxyP2pUtil.trace("startLoad", null);
    }

    private void updateLiveTsList() {
        // Only live sessions with a started load need incremental updates.
        if (!isLive || !loadStarted) {
            return;
        }
        int count = M3u8Data.getSegmentCount(sessionId);
        if (count <= lastTsCount) {
            return;
        }
        lastTsCount = count;
        HlsMediaPlaylist playlist = M3u8Data.getPlaylist(sessionId);
        try {
            if (playlist == null || playlist.segments == null) {
                return;
            }
            int len = playlist.segments.size();
            if (len <= 0) {
                return;
            }

            // sync
            ArrayList<String> urls = new ArrayList<String>();
            for (int x = 0; x < playlist.segments.size(); x++) {
                HlsMediaPlaylist.Segment seg = playlist.segments.get(x);
                String url = seg.getUrl(baseUri);
                urls.add(url);
            }
            P2pWrapper.getInstance().updateLiveTsList(urls, playlist.mediaSequence);
        } catch (Throwable e) {
            OttLog.errorWithThrowable(logTag, "error updateLiveTsList", e);
        }
    }

    private void startPcdn() {
        if (!ProxyP2pUtil.isPcdnEnabled(isLive)) {
            return;
        }
        // One-shot: the flag is set before the fetcher is queued, so repeat calls do nothing.
        if (pcdnStarted) {
            return;
        }
        pcdnStarted = true;
        TaskExecutor.execute(M3u8Fetcher.createPcdn(sessionId, 4));
    }

    /**
     * Blocks the calling thread until isStopped is set, the no-request timeout fires, or the
     * method returns.
     */
    private void updateLiveStream(int index) {
        if (!this.isLive) {
            return;
        }

        long lastUpdateTime = M3u8Data.getUpdateTime(this.sessionId);
        while (!isStopped) {
            // sleep
            HlsMediaPlaylist hl = M3u8Data.getPlaylist(this.sessionId);
            // Defaults to 4000 ms; otherwise uses the duration of the segment at index relative to
            // mediaSequence, clamped at 0. Example: index 105, mediaSequence 100, duration 6.0
            // gives 6000 ms.
            long sleepTime = 4000;
            if (hl != null) {
                int i = index - hl.mediaSequence;
                if (i < 0) {
                    i = 0;
                }
                if (hl.segments != null && i < hl.segments.size()) {
                    sleepTime = (long) (hl.segments.get(i).duration * 1000);
                }
            }
            OttLog.debug(logTag, "updateLiveStream: startTime=" + lastUpdateTime + "; timeToUpdate=" + sleepTime);

            // Sleeps in slices of at most 200 ms so a stop is noticed within 200 ms.
            while (!isStopped) {
                long diff = lastUpdateTime + sleepTime - System.currentTimeMillis();
                if (diff <= 0) {
                    break;
                }
                if (diff > 200) {
                    diff = 200;
                }
                try {
                    Thread.sleep(diff);
                } catch (Throwable e) {

                }
            }

            if (isStopped) {
                return;
            }

            long timeNow = System.currentTimeMillis();
            // Unless historyIndex is 1, stops the session's download once noTsRequestTimeout has
            // passed since createTime.
            if (historyIndex != 1) {
                if (timeNow - lastRequestTime > ProxyConfig.noTsRequestTimeout) {
                    OttLog.debug(logTag, "NO TS REQUEST after " + ProxyConfig.noTsRequestTimeout + "ms");
                    TsMemoryManager.stopDownload(sessionId);
                    break;
                }
            }

            // fetch m3u8
            M3u8Fetcher.create(this.sessionId, -1, true).run();

            // start pcdn
            if (pcdnEnabled && pcdnStarted) {
                M3u8Fetcher.createPcdn(this.sessionId, 0).run();
            }
            long startTime = M3u8Data.getUpdateTime(this.sessionId);

            // get m3u8
            int lastExpired = 0;
            if (hl != null) {
                // End sequence before the refetch; it is 0 when there was no playlist, so the
                // first successful fetch counts as changed.
                lastExpired = hl.mediaSequence + hl.getSegmentCount();
            }
            hl = M3u8Data.getPlaylist(this.sessionId);

            // check
            long timeTmp = 1000;
            if (hl == null) {
                // A failed fetch moves the base 1000 ms later, so the next wait is shorter than a
                // full segment.
                lastUpdateTime += timeTmp;
                OttLog.debug(logTag, "updateLiveStream: fail to fetch m3u8");
                continue;
            }

            int expired = hl.mediaSequence + hl.getSegmentCount();
            // An unchanged playlist is retried half a segment later, e.g. 6000 ms becomes 3000 ms.
            timeTmp = sleepTime / 2;
            // playlist not updated
            if (lastExpired >= expired) {
                lastUpdateTime += timeTmp;
                OttLog.debug(logTag, "updateLiveStream: m3u8 unchanged");
                continue;
            }

            // ok
            if (timeNow >= startTime) {
                OttLog.debug(logTag, "updateLiveStream: error running playlist fetcher");
                continue;
            }
            // The next wait is measured from the time taken before this fetch.
            lastUpdateTime = timeNow;
        }
    }

    /**
     * Persists the speed at most once per 300000 ms with a blocking commit; on failure
     * lastCheckTime is left unchanged, so the next call tries again.
     */
    private static void saveHistorySpeed(int speed) {
        historySpeed = speed;
        long timeNow = System.currentTimeMillis();
        long diff = timeNow - lastRecordTime;
        if (diff > 300000) {
            try {
                SharedPreferences prefs = AppContext.context.getSharedPreferences("tsmemory_history_speed",
                        Context.MODE_PRIVATE);
                prefs.edit().putInt("history_speed", speed).commit();
                lastRecordTime = timeNow;
            } catch (Throwable e) {

            }
        }
    }
    /**
     * The buffer figure reported with P2P statistics.
     */
    private long getP2pBuffer() {
        return getBuffer();
    }
}
