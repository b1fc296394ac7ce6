/*
 * Runs one playback session's segment download loop. It walks the TS segment indexes of an HLS
 * playlist taken from M3u8Data in order, downloads each one through downloadTs into the shared
 * TsMemoryPool, and files completed segments in finishedTs keyed by index. Each round first starts
 * the private P2P or PCDN helpers, then, under this object's monitor, decides whether to wait
 * (playlist end, CDN tail, full pool) or to evict finished segments around a seek, and may
 * throttle against the player buffer before downloading. After a download, retry counters choose
 * between private P2P, PCDN and CDN attempts, and a segment that runs out of retries becomes an
 * error block. On exit the loop reports byte statistics, updates the super-peer preference and
 * releases every buffer and pool allocation.
 */
package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.LogWrapper;
import com.calbetra.ottsdkwrapper.UtWrapper;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-session cache state. All waits in downloadAllTs are timed wait calls on this instance's
 * monitor, so a notify on the instance ends them early. The per-instance collections are read and
 * changed inside synchronized(this) blocks.
 */
public class TsMemoryCache {
    /**
     * Log tag passed to every LogWrapper call in the loop.
     */
    public static String TAG = "TsMemoryThread";
    /**
     * Shared across instances. Before each wait the loop sets this to -1 and afterwards restores
     * the saved value only if it is still negative, so a speed written by another thread during
     * the wait is kept.
     */
    public static long realSpeed = -1L;
    private static long lastCheckTime = 0L;
    private static int instanceCount = 0;
    /**
     * Gate for live private P2P. The loop starts live P2P once this is above 0, and sets it to 2
     * itself when the cached live duration passes ProxyConfig.liveP2pCacheThreshold.
     */
    private static int lastSegment = -1;
    /**
     * Class-wide counter, incremented under the class lock to give loadedCount a fresh id when the
     * session was not preloaded.
     */
    private static int sequence = 0;
    /**
     * At loop exit this records the vid of the session that just ended, so the next exit can tell
     * whether the video changed.
     */
    private static String vidKey = null;
    /**
     * Receives currentSegment at exit when the vid changed or when a segment ended in error, so it
     * survives this instance.
     */
    private static TsFile keepInstance = null;
    private String vid;
    private String playKey;
    private boolean usePp2p;
    private boolean fetchPp2pData;
    private boolean pcdnMode;
    /**
     * Memory id under which this loop's buffers are counted in TsMemoryPool; it is passed to
     * forceRelease and release.
     */
    private int loadedCount;
    /**
     * cachedBytes divided by the number of finished segments, recomputed after every put into or
     * delete from finishedTs. It sizes the free-memory check for potential seek prefetches.
     */
    private int averageTsSize;
    /**
     * Completed segments keyed by segment index. SparseArray keeps keys sorted, so keyAt(0) is the
     * lowest finished index and keyAt(size - 1) is the highest, which the eviction logic relies
     * on.
     */
    private SparseArray<TsFile> finishedTs;
    /**
     * Only its size is read here. It counts cached live segments for the live P2P threshold, and
     * when it is empty while the pool is full, the memory is treated as left over from an earlier
     * loop.
     */
    private SparseIntArray cachedPositions;
    private SparseIntArray blockOffsets;
    private SparseIntArray blockSizes;
    private SparseIntArray cachedStatus;
    /**
     * Running byte total of finishedTs entries. It is added on each put, reduced on removals, and
     * reset to 0 at exit.
     */
    private int cachedBytes;
    /**
     * Segment being downloaded. A null value ends the loop on its next round, and exit cleanup
     * closes it and sets it back to null.
     */
    private TsFile current;
    /**
     * Receives an abandoned current segment on seek when ProxyConfig.releaseOnSeek is off, instead
     * of closing it.
     */
    private ArrayList<TsFile> fileList;
    /**
     * Pending seek target index, or -1 when there is none. It is consumed after an idle wait,
     * after a throttling wait, and after each download, and is reset to -1 every time.
     */
    private int seekIndexNext;
    private int seekTarget;
    private int gapIndex;
    /**
     * Index the player currently needs. Eviction of live segments, throttling and the error
     * suspend all avoid holding it back.
     */
    private int requiredIndex;
    private boolean isSeeking;
    /**
     * Indexes marked here skip the speed limit entirely.
     */
    private SparseBooleanArray speedFailMap;
    private int downloadWindow;
    private int errorCount;
    private int errorCount2;
    private int retryCount;
    private long lastActiveCheck;
    private int lastTsCost;
    private long totalDownloadBytes;
    private long uploadBytes;
    private long pp2pBytes;
    private long adBytes;
    private String lastUrl;
    /**
     * Download total at the start of the current source. At exit, totalDownloadBytes minus this
     * value gives the bytes fetched from currentSource.
     */
    private long sourceStartBytes;
    private int currentSource;
    /**
     * Last segment that ran out of retries; it is copied into errorBlocks. At exit it may become
     * keepInstance.
     */
    TsFile currentSegment;
    /**
     * Failed segments keyed by index. A player request for one of them can suspend downloading,
     * and the loop skips past any current index found here.
     */
    private SparseArray<TsFile> errorBlocks;
    /**
     * Indexes whose response carried no content length. The loop cancels their stream and skips
     * them.
     */
    private ArrayList<Integer> chunkedIndexes;
    /**
     * Streams still open at exit; each is told keepFile and then closed.
     */
    private ArrayList<TsInputStream> activeStreams;
    /**
     * Candidate seek points. The loop takes the first entry greater than current.index + 1 as the
     * next likely seek for prefetching.
     */
    private int[] seekIndexes;
    /**
     * Two prefetch slots: slot 0 holds segment nextSeek and slot 1 holds nextSeek + 1. They are
     * downloaded between regular segments and adopted when current reaches their index.
     */
    private final TsFile[] potentialTs;
    /**
     * Loop condition: once set, the loop ends after its current round.
     */
    private boolean mStoped;
    /**
     * When positive, downloading stops advancing past this index and the loop idles instead.
     */
    private int cdnTailIndex;
    private boolean flagAv;
    /**
     * Makes sure startLiveP2p is called only until one call succeeds.
     */
    private boolean liveLoadStarted;
    /**
     * VOD buffer time in milliseconds, derived from total stream duration at loop start.
     */
    private long bufferTarget;
    /**
     * Upper bound for the private P2P attempt counter kept in TsFile.lastError.
     */
    private int maxPp2pRetry;
    private boolean hotVid;
    /**
     * Set the one time live mode grows the pool by ProxyConfig.extraLiveMemory. At exit it
     * triggers restoring the pool maximum to memorySize.
     */
    private boolean extraMemoryUsed;
    /**
     * Player-buffer threshold compared against computeBuffer for throttling. In VOD it grows by
     * 5000 roughly once a minute up to a cap.
     */
    private int bufferMax;
    private boolean hotShowId;
    private boolean hotVideoSavingTime;
    private boolean hotShowIdSaving;
    private boolean appendReuseTag;
    /**
     * When true, cacheRunnable runs after each newly finished segment and the upload callback is
     * cleared at exit.
     */
    private boolean uploadCallbackSet;
    /**
     * Cleared once the segment whose index it reports has finished downloading.
     */
    private SuperPeerTsData superPeerSource;
    /**
     * Submitted to TaskExecutor after a round that newly finished a segment, when the upload
     * callback is set.
     */
    private Runnable cacheRunnable;
    private final int sessionId;
    private final boolean mIsLive;
    private final String mCacheKey;
    private final boolean useSuperP2p;
    /**
     * Pool maximum to restore at exit if extra live memory was added.
     */
    private final int memorySize;

    private static class DownloadControl {
        private boolean ready = false;
        private boolean finished = false;
        private boolean failed = false;
        private TsMemoryHighStream owner = null;
    }

    private static class DownloadResult {
        boolean ready = false;
        boolean slowSpeed = false;
        long startTime = 0L;
    }

    /**
     * Exposes a wrapped TsFile to IP2p through its index. downloadAllTs compares that index with a
     * just-finished segment to drop superPeerSource.
     */
    private class SuperPeerTsData implements IP2p.ITsData {
        private TsFile tsFile;

        public int getIndex() {
            return tsFile.index;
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
            if (!mIsLive) {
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
            while (!mStoped) {
                if (current == null) {
                    LogWrapper.i(TAG,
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
                    if (mIsLive && flagAv
                            && (lastSegment > 0 || ProxyP2pTest.isTestSession(sessionId))) {
                        if (!liveLoadStarted) {
                            try {
                                P2pWrapper.getInstance().startLiveP2p();
                                liveLoadStarted = true;
                            } catch (Throwable t) {
                            }
                        }
                    }
                    // Cached live time is the number of cached positions times the current
                    // segment's duration in ms. For example, 5 cached segments of 6 s give 30000.
                    // Above the threshold, lastSegment becomes 2 so the check above starts live
                    // P2P on the next round.
                    if (mIsLive && flagAv && lastSegment < 1 && !liveLoadStarted) {
                        int cachedTime = 0;
                        try {
                            cachedTime = cachedPositions.size()
                                    * (int) (M3u8Data.getSegment(sessionId, current.index)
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

                if (pcdnMode) {
                    ProxyP2pUtil.setPcdnRunning(mIsLive);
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
                    if (!mIsLive && startSequence != 0) {
                        LogWrapper.w(TAG,
                                "downloadAllTs: invalid start sequence for vod="
                                        + startSequence);
                        startSequence = 0;
                    }
                    boolean waitForSignal = false;
                    // The position relative to the playlist start decides the end. For example,
                    // with start 100, count 5 and current index 105, 105 - 100 >= 5, so the loop
                    // idles until the list grows or a seek arrives.
                    if (current.index - startSequence >= segmentCount) {
                        waitForSignal = true;
                        LogWrapper.i(TAG,
                                "downloadAllTs: "
                                        + (mIsLive ? "current live stream reached end"
                                                : "finished") + ", start="
                                        + startSequence + ", count="
                                        + segmentCount + ", download index="
                                        + current.index);
                    } else if (cdnTailIndex > 0 && current.index > cdnTailIndex) {
                        // Stops at the CDN tail so nothing beyond cdnTailIndex is fetched.
                        waitForSignal = true;
                        LogWrapper.i(TAG,
                                "downloadAllTs: save cdn flow, tail="
                                        + cdnTailIndex + "; to download="
                                        + current.index);
                    } else if (mIsLive && !extraMemoryUsed
                            && ProxyConfig.extraLiveMemory > 0
                            && !TsMemoryPool.hasFreeMemory()) {
                        // The first time the live pool fills, it is enlarged once instead of
                        // evicting. No wait is set, so this round goes on to download with the
                        // larger pool.
                        LogWrapper.i(TAG,
                                "downloadAllTs: reached max cache size:"
                                        + cachedBytes + "/"
                                        + TsMemoryPool.getMaxSize()
                                        + "; try to use extra live memory="
                                        + ProxyConfig.extraLiveMemory);
                        extraMemoryUsed = true;
                        TsMemoryPool.setSize(TsMemoryPool.getMaxSize()
                                + ProxyConfig.extraLiveMemory, TsMemoryPool
                                .getMinSize(), false);
                    } else if (!TsMemoryPool.hasFreeMemory()) {
                        // With the pool full, eviction depends on where current sits relative to
                        // the finished keys: expiredIndex is the highest finished index and
                        // expiredEnd the lowest, both 0 when nothing is finished.
                        int expiredEnd = 0;
                        int expiredIndex = 0;
                        int targetSeek = 0;
                        int removedCount = 0;
                        LogWrapper.i(TAG,
                                "downloadAllTs: reached max cache size:"
                                        + cachedBytes + "/"
                                        + TsMemoryPool.getMaxSize()
                                        + "; try to remove unused files, finished="
                                        + finishedTs);

                        // A full pool with no cached positions means another loop's memory under
                        // the same id still holds it, so that memory is force released.
                        if (cachedPositions.size() == 0) {
                            LogWrapper.w(TAG,
                                    "ts memory for previous download thread is not released");
                            TsMemoryPool.forceRelease(loadedCount);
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
                        if (expiredIndex + 1 == current.index) {
                            if (useSuperP2p && finishedTs.size() > 0) {
                                // With super P2P, the oldest finished segment is closed and its
                                // recorded block size subtracted, then the round restarts to
                                // recheck memory.
                                LogWrapper.i(TAG,
                                        "downloadAllTs: no consumer for super peer, remove first finished");
                                int oldSize = blockSizes.get(expiredEnd, 0);
                                TsFile ts = finishedTs.valueAt(0);
                                finishedTs.removeAt(0);
                                if (ts != null) {
                                    ts.close();
                                    cachedBytes -= oldSize;
                                }
                                continue;
                            } else if (mIsLive && finishedTs.size() > 0
                                    && !(requiredIndex == expiredEnd)) {
                                // In live mode the oldest segment is dropped unless the player
                                // still requires it, and the round restarts.
                                LogWrapper.i(
                                        TAG,
                                        "downloadAllTs: remove first live ts("
                                                + expiredEnd
                                                + ") due to no memory");
                                removeBlock(expiredEnd).close();
                                continue;
                            } else if (!mIsLive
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
                                LogWrapper.i(TAG,
                                        "downloadAllTs: try to release finished to exb");
                                for (int fi = ExtendedBufferStore.getSavedTsCount(); fi < finishedTs
                                        .size(); fi++) {
                                    TsFile item = finishedTs
                                            .valueAt(fi);
                                    if (item != null && item.owner == null && item.cancelled) {
                                        LogWrapper.i(TAG,
                                                "downloadAllTs: try to release finished to exb="
                                                        + item);
                                        item.saveToExb(sessionId);
                                        break;
                                    }
                                }
                            } else {
                                // Nothing can be freed: the system property tells other components
                                // enough data is buffered, and the loop idles.
                                LogWrapper.d(TAG,
                                        "downloadAllTs: waiting for cache available");
                                System.setProperty(
                                        "ts.proxy.enoughdata",
                                        "true");
                                waitForSignal = true;
                            }
                        } else if (expiredIndex + 1 < current.index) {
                            // A gap between the newest finished index and current means the player
                            // jumped forward, so up to half of the finished segments before
                            // current are released.
                            LogWrapper.d(TAG,
                                    "downloadAllTs: seek forward, current="
                                            + current.index + "; finished="
                                            + finishedTs);
                            releaseBefore(halfFinishedCount, current.index,
                                    true);
                            continue;
                        } else if (expiredEnd > current.index) {
                            // Every finished segment lies beyond current, so the player jumped
                            // backward and half plus one of those after current are released.
                            LogWrapper.d(TAG,
                                    "downloadAllTs: seek backward, current="
                                            + current.index + "; finished="
                                            + finishedTs);
                            releaseAfter(halfFinishedCount + 1,
                                    current.index, true);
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
                                if (idx > current.index) {
                                    targetSeek = idx;
                                    removedCount++;
                                } else {
                                    break;
                                }
                            }

                            int validDownload = targetSeek
                                    - current.index;
                            if (validDownload < removedCount
                                    && validDownload >= 0) {
                                removedCount = removedCount
                                        - validDownload;
                            }
                            LogWrapper.d(TAG,
                                    "downloadAllTs: seek backward, current="
                                            + current.index + "; delete count="
                                            + removedCount + "; finished="
                                            + finishedTs);
                            releaseAfter(removedCount, current.index,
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
                        if (mIsLive) {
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
                        if (seekIndexNext >= 0) {
                            TsFile targetT = finishedTs.get(seekIndexNext);
                            if (targetT != null && targetT.isComplete()) {
                                LogWrapper.i(
                                        TAG,
                                        "downloadAllTs: user seeked to downloaded TsAAA="
                                                + targetT);
                            } else {
                                LogWrapper.i(TAG,
                                        "downloadAllTs: user seeked to ts indexAAA("
                                                + seekIndexNext
                                                + "), will release="
                                                + current);
                                removeBlock(current.index);
                                if (ProxyConfig.releaseOnSeek) {
                                    current.close();
                                } else {
                                    fileList.add(current);
                                }
                                removeFromIndex(seekIndexNext);
                                current = new TsFile(this, seekIndexNext);
                                current.loading = true;
                                current.failed = true;
                            }
                            seekIndexNext = -1;
                        }
                        continue;
                    }
                }

                // Throttling applies only to VOD, only when enabled, and not to indexes in
                // speedFailMap; otherwise the greedy P2P marker is cleared.
                boolean LimitSpeedFlag = false;
                if (mIsLive
                        || speedFailMap.get(current.index, false)
                        || !ProxyConfig.isSpeedLimitEnabled()) {
                    current.lastAccess = 0;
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
                                    && !current.loading && flagAv) {
                                TsFile save = finishedTs
                                        .get(requiredIndex);
                                if (save != null) {
                                    current.lastAccess = waitTime;
                                    if (DebugFlags.verbose)
                                        LogWrapper.i(TAG,
                                                "downloadAllTs: skip limit speed(idx="
                                                        + current.index
                                                        + ") for using pp2p");
                                } else {
                                    current.lastAccess = 0;
                                    if (DebugFlags.verbose)
                                        LogWrapper.i(TAG,
                                                "downloadAllTs: skip limit speed(idx="
                                                        + current.index
                                                        + ") for requiring it");
                                }
                                waitTime = 0;
                            } else {
                                current.lastAccess = 0;
                            }
                            if (waitTime > 0) {
                                LimitSpeedFlag = true;
                                // lastTsCost is the waiting index, set to the previous index on
                                // the first throttled round and reset to -1 whenever a round is
                                // not throttled.
                                if (lastTsCost < 0) {
                                    lastTsCost = current.index - 1;
                                }
                                LogWrapper.i(TAG,
                                        "downloadAllTs: player buffer="
                                                + bufferBytes
                                                + ", waiting time="
                                                + waitTime
                                                + "; speed multiplier="
                                                + ProxyConfig.speedMultiplier
                                                + "; waiting index="
                                                + lastTsCost
                                                + "; required="
                                                + requiredIndex
                                                + "; to download="
                                                + current.index);

                                // The loop never throttles the segment the player requires.
                                if (lastTsCost < current.index
                                        && !(requiredIndex == current.index)) {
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
                                            && finishedTs.get(requiredIndex) != null) {
                                        LogWrapper.d(TAG,
                                                "downloadAllTs: real waiting time="
                                                        + realWaitTime
                                                        + "; notified by requiring existed ts("
                                                        + requiredIndex + ")");
                                        surcharge = 1000;
                                        continue;
                                    }
                                    LogWrapper.i(TAG,
                                            "downloadAllTs: real waiting time="
                                                    + realWaitTime
                                                    + "; new waiting index="
                                                    + lastTsCost);
                                }

                                // A seek that arrived during throttling is handled the same way as
                                // after an idle wait and ends the throttled state.
                                if (seekIndexNext >= 0) {
                                    TsFile targetTs = finishedTs
                                            .get(seekIndexNext);
                                    if (targetTs != null
                                            && targetTs.isComplete()) {
                                        LogWrapper.i(TAG,
                                                "downloadAllTs: user seeked to downloaded TsCCC="
                                                        + targetTs);
                                    } else {
                                        LogWrapper.i(TAG,
                                                "downloadAllTs: user seeked to ts indexCCC("
                                                        + seekIndexNext
                                                        + "), will release="
                                                        + current);
                                        removeBlock(current.index);
                                        if (ProxyConfig.releaseOnSeek) {
                                            current.close();
                                        } else {
                                            fileList
                                                    .add(current);
                                        }
                                        removeFromIndex(seekIndexNext);
                                        current = new TsFile(this, seekIndexNext);
                                        current.loading = true;
                                        current.failed = true;
                                    }
                                    seekIndexNext = -1;
                                    LimitSpeedFlag = false;
                                }
                            }
                        } else {
                            current.lastAccess = 0;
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
                if (ProxyConfig.suspendOnErrorRequest && !(requiredIndex == current.index)) {
                    if (errorBlocks.get(requiredIndex) != null
                            || chunkedIndexes.contains(requiredIndex)) {
                        LogWrapper.i(TAG,
                                "downloadTs: download3 ts(idx="
                                        + current.index
                                        + ") is suspended due to player request an error ts(idx="
                                        + requiredIndex + ")");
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
                if (mIsLive && ProxyConfig.adjustPp2pRetry) {
                    if (!current.reusable) {
                        current.reusable = true;
                        int finishedTsSize = finishedTs.size();
                        if (finishedTsSize > 0 && finishedTs.valueAt(finishedTsSize - 1) != null
                                && finishedTs.valueAt(finishedTsSize - 1).aborted) {
                            TsFile lastTs = finishedTs.valueAt(finishedTsSize - 1);
                            if (lastTs.flushed && lastTs.bufferLevel < 2) {
                                current.lastError = maxPp2pRetry - ProxyConfig.pp2pRetryReduceFlushed;
                            } else if (lastTs.bufferLevel < 2) {
                                // Defaults to 4 s when the playlist has no entry for this index,
                                // which chooses the short-segment reduction.
                                float lastTsDuration = 4;
                                if (M3u8Data.getSegment(sessionId, current.index) != null) {
                                    lastTsDuration = M3u8Data.getSegment(sessionId, current.index).duration;
                                }
                                if (lastTsDuration > 4) {
                                    current.lastError = maxPp2pRetry - ProxyConfig.pp2pRetryReduceLong;
                                } else {
                                    current.lastError = maxPp2pRetry - ProxyConfig.pp2pRetryReduceShort;
                                }
                                LogWrapper.i(TAG, "current download tsIndex = " + current.index + ", mTryPp2pCount=" + current.lastError + ", mPp2pMaxRetryCount=" + maxPp2pRetry + ", lastTsDuration=" + lastTsDuration);
                            } else {
                                current.lastError = maxPp2pRetry - ProxyConfig.pp2pRetryReduceBuffered;
                            }
                        } else if (finishedTsSize > 1 && finishedTs.valueAt(finishedTsSize - 2) != null
                                && finishedTs.valueAt(finishedTsSize - 2).aborted) {
                            current.lastError = maxPp2pRetry - ProxyConfig.pp2pRetryReducePrevious;
                        }
                        if (current.lastError < 0) {
                            current.lastError = 0;
                        }
                        LogWrapper.i(TAG, "current download tsIndex = " + current.index + ", mTryPp2pCount=" + current.lastError + ", mPp2pMaxRetryCount=" + maxPp2pRetry + ", cdn_p2p_Retry_ing=" + ProxyConfig.pp2pRetryReduceFlushed + "," + ProxyConfig.pp2pRetryReduceBuffered + "," + ProxyConfig.pp2pRetryReducePrevious + "," + ProxyConfig.pp2pRetryReduceShort);
                        // Setting hits to the maximum makes the PCDN retry condition false for
                        // this segment.
                        if (!ProxyConfig.keepPcdnRetry) {
                            current.hits = ProxyConfig.maxPcdnRetry;
                        }
                    }
                }

                // Runs without holding this object's monitor.
                downloadTs(current);

                if (!mIsLive) {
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
                    LogWrapper.i(TAG, "finished ts="
                            + finishedTs);

                    // Prefetch of a likely seek target starts only when both slots are free, more
                    // than potentialSeekDistance segments are finished, current is complete and
                    // that far ahead of the required index, and no seek is in progress.
                    if (seekIndexes != null && seekIndexes.length > 0
                            && potentialTs[0] == null
                            && finishedTs.size() > ProxyConfig.potentialSeekDistance
                            && current.isComplete()
                            && current.index >= requiredIndex + ProxyConfig.potentialSeekDistance
                            && !isSeeking) {
                        int nextSeek = -1;
                        for (int ki = 0; ki < seekIndexes.length; ki++) {
                            if (seekIndexes[ki] <= current.index + 1) {
                                continue;
                            }
                            nextSeek = seekIndexes[ki];
                            break;
                        }
                        if (nextSeek > 0) {
                            LogWrapper.i(
                                    TAG,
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
                                    potentialTs[idx] = new TsFile(this, nextSeek + idx);
                                } else if (current.index > requiredIndex + ProxyConfig.potentialSeekDistance + idx) {
                                    LogWrapper.i(
                                            TAG,
                                            "release downloaded="
                                                    + current
                                                    + " to support only see XXX");
                                    current.close();
                                    potentialTs[idx] = new TsFile(this, nextSeek + idx);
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
                int lastIndex = current.index;
                synchronized (this) {
                    // A pending seek wins: a complete current is still kept as finished, an
                    // incomplete one is closed or parked, then the loop switches to the seek
                    // target unless it is already complete.
                    if (seekIndexNext >= 0) {
                        if (current.isComplete()) {
                            if (finishedTs.get(current.index) == null) {
                                finishedTs.put(current.index, current);
                                cachedBytes += current.size;
                                averageTsSize = cachedBytes
                                        / finishedTs.size();
                                isFinished = true;
                            }
                        } else if (ProxyConfig.releaseOnSeek) {
                            current.close();
                        } else {
                            fileList.add(current);
                        }

                        TsFile targetTs = finishedTs.get(seekIndexNext);
                        if (targetTs != null && targetTs.isComplete()) {
                            LogWrapper.i(TAG,
                                    "downloadAllTs: user seeked to downloaded TsBBB="
                                            + targetTs);
                        } else {
                            LogWrapper.i(TAG,
                                    "downloadAllTs: user seeked to ts indexBBB("
                                            + seekIndexNext
                                            + "), will release="
                                            + current);
                            removeFromIndex(seekIndexNext);
                            current = new TsFile(this, seekIndexNext);
                            current.loading = true;
                            current.failed = true;
                        }
                        seekIndexNext = -1;
                    } else if (finishedTs.get(current.index) != null) {
                        LogWrapper.d(TAG,
                                "downloadAllTs: finish current=" + current.index
                                        + "; retry count=" + current.speed);

                        isFinished = true;
                        if (requiredIndex >= 0 && current.index - requiredIndex >= 2) {
                            System.setProperty(
                                    "ts.proxy.enoughdata",
                                    "true");
                        }
                        current = new TsFile(this, current.index + 1);
                    } else if (chunkedIndexes.contains(current.index)) {
                        LogWrapper.w(TAG,
                                "downloadAllTs: no content length for current ts index="
                                        + current.index);
                        TsInputStream stream = findTask(current.index);
                        if (stream != null) {
                            stream.cancel();
                        }
                        current.close();
                        current = new TsFile(this, current.index + 1);
                    } else if (errorBlocks.get(current.index) != null) {
                        LogWrapper.w(TAG,
                                "downloadAllTs: error download111="
                                        + current.index + "; retry count="
                                        + current.speed);
                        TsInputStream stream = findTask(current.index);
                        if (stream != null) {
                            stream.cancel();
                        }
                        current.close();
                        current = new TsFile(this, current.index + 1);
                    } else if (current.isComplete()) {
                        LogWrapper.w(TAG,
                                "downloadAllTs: ERROR!!!! should not go here!!! current="
                                        + current.index);

                        if (finishedTs.get(current.index) == null) {
                            finishedTs.put(current.index, current);
                            cachedBytes += current.size;
                            averageTsSize = cachedBytes
                                    / finishedTs.size();
                            isFinished = true;
                        }
                        if (requiredIndex >= 0 && current.index - requiredIndex >= 2) {
                            System.setProperty(
                                    "ts.proxy.enoughdata",
                                    "true");
                        }
                        current = new TsFile(this, current.index + 1);
                    } else if (current.speed + 1 < ProxyConfig.maxRetryCount) {
                        boolean pp2pRetry = false;
                        if (usePp2p && fetchPp2pData
                                && ProxyP2pUtil.isPp2pRunning()
                                && !current.loading
                                && (current.lastError < maxPp2pRetry || current.lastAccess >= 200)) {
                            pp2pRetry = true;
                        }
                        boolean pcdnRetry = false;
                        if (pcdnMode
                                && ProxyP2pUtil.isPcdnRunning(mIsLive)
                                && !current.failed
                                && current.hits < ProxyConfig.maxPcdnRetry) {
                            pcdnRetry = true;
                        }
                        LogWrapper.d(TAG,
                                "downloadAllTs: current=" + current.index
                                        + "; retry count=" + current.speed
                                        + "; private p2p=" + pp2pRetry
                                        + "; private p2p retry count="
                                        + current.lastError
                                        + "; greedy pp2p buffer="
                                        + current.lastAccess + "; pcdn="
                                        + pcdnRetry + "; pcdn retry count="
                                        + current.hits);
                        if (pp2pRetry) {
                            if (current.lastAccess < 200) {
                                current.lastError++;
                            }
                        } else if (pcdnRetry) {
                            current.hits++;
                        } else {
                            current.speed++;
                            // In VOD, enough CDN retries set prefetched on the segment.
                            if (current.speed >= ProxyConfig.fallbackRetryCount
                                    && !mIsLive) {
                                current.prefetched = true;
                            }
                        }
                    } else {
                        // Out of retries: a copy is recorded as an error block and as
                        // currentSegment, the waiting stream is marked with the error code and
                        // headers, and the loop skips to the next index.
                        current.speed++;
                        LogWrapper.w(TAG,
                                "downloadAllTs: error download222="
                                        + current.index + "; retry count="
                                        + current.speed);
                        TsFile newTs = copyTsFile(current);
                        currentSegment = newTs;
                        errorBlocks.put(newTs.index, newTs);
                        TsInputStream stream = findTask(current.index);
                        if (stream != null) {
                            stream.markError(current.errorCode,
                                    current.headers);
                        }
                        current.close();
                        current = new TsFile(this, current.index + 1);
                    }
                    // Drops the super-peer handle once the segment it reports has finished.
                    if (isFinished && superPeerSource != null
                            && superPeerSource.getIndex() == lastIndex) {
                        superPeerSource = null;
                    }
                    // If the next index matches a prefetch slot, a complete slot is adopted as
                    // finished and the loop advances past it, while an incomplete one is dropped.
                    // For example, with both slots complete for 20 and 21 and current 20, slot 0
                    // is adopted, current becomes 21, and slot 1 is adopted on the next pass.
                    for (int i = 0; i < 2; i++) {
                        if (potentialTs[i] == null
                                || current.index != potentialTs[i].index) {
                            continue;
                        }
                        LogWrapper.i(TAG,
                                "download to potential ts=" + potentialTs[i]);

                        if (!potentialTs[i].isComplete()) {
                            potentialTs[i].close();
                            potentialTs[i] = null;
                            break;
                        }
                        current = potentialTs[i];
                        potentialTs[i] = null;
                        if (finishedTs.get(current.index) == null) {
                            finishedTs.put(current.index, current);
                            cachedBytes += current.size;
                            averageTsSize = cachedBytes
                                    / finishedTs.size();
                            isFinished = true;
                        }
                        if (requiredIndex >= 0 && current.index - requiredIndex >= 2) {
                            System.setProperty(
                                    "ts.proxy.enoughdata",
                                    "true");
                        }
                        current = new TsFile(this, current.index + 1);
                    }

                }
                // Runs outside the monitor so the runnable does not block the loop's lock.
                if (isFinished && uploadCallbackSet) {
                    TaskExecutor.execute(cacheRunnable);
                }
                surcharge = 1000;
            }
        } catch (Throwable t) {
            LogWrapper.i(TAG, "downloadAllTs error", t);
        }
        // From here on the loop has ended, either by stop, by a null current or by an error.
        LogWrapper.i(TAG, "downloadAllTs: exit=" + mStoped
                + "; mCurrent=" + current + "; mTsIndexNext=" + seekIndexNext);
        // Under the class lock the error segment is kept for a later instance when the vid changed
        // or an error segment exists.
        synchronized (TsMemoryCache.class) {
            if (vidKey == null || !vidKey.equals(vid)
                    || currentSegment != null) {
                keepInstance = currentSegment;
            }
            vidKey = vid;
        }

        // Clears the upload callback registered for this session.
        if (uploadCallbackSet) {
            uploadCallbackSet = false;
            P2pWrapper.getInstance().setUploadCallback((IP2p.IUploadCallback) null);
        }

        if (usePp2p && ProxyP2pUtil.isPp2pRunning()) {
            P2pWrapper.getInstance().stopP2p();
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
                if (ProxyP2pTest.isTestSession(sessionId)) {
                    vidText = ProxyP2pTest.getTestVid();
                } else if (mIsLive) {
                    vidText = Uri.parse(mCacheKey).getPath();
                    int idx = vidText.lastIndexOf('/');
                    if (idx >= 0) {
                        vidText = vidText.substring(idx + 1);
                    }
                } else {
                    vidText = com.calbetra.m3u8Proxy.PUtils.CommonUtils.substringBetween(mCacheKey, "vid=",
                            "&", true);
                    sourceText = com.calbetra.m3u8Proxy.PUtils.CommonUtils.substringBetween(
                            mCacheKey, "&type=", "&", true);
                    if (TextUtils.isEmpty(sourceText)) {
                        sourceText = com.calbetra.m3u8Proxy.PUtils.PUtilsUrl.parseType(mCacheKey);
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
                ((UtWrapper.StatsSender) null).commit("ott_player_ts_proxy_statics", extra);

                // Bytes fetched since the last source change, reported with the ending source.
                long sourceBytes = totalDownloadBytes - sourceStartBytes;
                HashMap<String, String> sourceDetail = new HashMap<String, String>();
                sourceDetail.put("source_cur", String.valueOf(currentSource));
                sourceDetail.put("source_to", "-1");
                sourceDetail.put("downloadsize", String.valueOf(sourceBytes));
                sourceDetail.put("reason", "end_" + currentSource);
                sourceDetail.put("pk_extra", "100005");
                LogWrapper.i(TAG, "downloadAllTs exit, last source detail=" + sourceDetail);
                ((UtWrapper.StatsSender) null).commit("ott_player_ts_proxy_statics", sourceDetail);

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
                    boolean wasSuper = ProxyContext.appContext.getSharedPreferences("super_peer", 0).getBoolean("is_super", false);
                    float savedRatio = ProxyContext.appContext.getSharedPreferences("super_peer", 0).getFloat("value", 100.0F);
                    if (isSuper && !wasSuper || !isSuper && wasSuper && ProxyConfig.superPeerRatio > savedRatio + 0.01F) {
                        ProxyContext.appContext.getSharedPreferences("super_peer", 0).edit().putBoolean("is_super", isSuper)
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
        ArrayList<TsFile> savedTs = new ArrayList<TsFile>();
        synchronized (this) {
            cachedPositions.clear();
            blockOffsets.clear();
            blockSizes.clear();
            cachedStatus.clear();
            cachedBytes = 0;
            // Closing current and clearing all indexes leaves this instance with no cached data.
            if (current != null) {
                current.close();
            }
            current = null;
            seekIndexNext = -1;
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
            TsFile tsFile = savedTs.get(i);
            if (tsFile != null) {
                tsFile.close();
            }
        }
        savedTs.clear();
        // Returns pool memory held under this loop's id and any extended-store data for the
        // session.
        TsMemoryPool.release(loadedCount);
        ExtendedBufferStore.releaseByKey(sessionId);
        // Undoes the live pool growth, logging sizes before and after the restore.
        if (extraMemoryUsed) {
            int after, before;
            before = TsMemoryPool.getMaxSize();
            TsMemoryPool.restoreMaxSize(memorySize);
            after = TsMemoryPool.getMaxSize();
            LogWrapper.i(TAG, "0x"
                    + Integer.toHexString(hashCode())
                    + ", download exit, memory size started=" + memorySize
                    + ", memory size finished=" + before + "/" + after
                    + ", memory size released=" + (before - after));
        }

        // Final P2P teardown runs after all buffers are released.
        cleanupP2p();
    }
}
