/*
 * Keeps the in-memory TS segment state for one proxy session and downloads segments either on the
 * caller thread or on a thread pool. In the pooled case the caller waits with a time budget taken
 * from the segment duration and the playback buffer. While waiting, it polls progress every 100
 * ms, can start a supplementary download through the control's owner (trySupplyTs), and uses
 * evaluateSpeed to judge whether progress keeps pace. When the wait is abandoned, allowedIndex is
 * bumped so matchesRequest rejects the late result, a fallback ladder of flags is advanced and a
 * statistics event is sent. seekTarget, isStopped, finishedTs, errorBlocks and mCacheInfo are read
 * under this object's monitor.
 */
package com.calbetra.m3u8Proxy;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheMgr;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UtWrapper;
import java.util.ArrayList;
import java.util.HashMap;

public class TsMemoryCache {
    /**
     * Tag passed to every OttLog call in this class; trySupplyTs appends " E:" and its mode number
     * to it.
     */
    public static String logTag = "TsMemoryThread";
    public static int asyncCount = 0;

    private static long lastCheckTime = 0L;
    private static int instanceCount = 0;
    private static String cachedVid = null;
    private static TsMemoryFile cachedSegment = null;

    private String vid;
    private String playKey;
    private boolean usePp2p;
    private boolean pcdnEnabled;

    /**
     * Maps segment index to its finished file; downloadTs returns early when an entry exists for
     * the requested index.
     */
    private SparseArray<TsMemoryFile> finishedTs;
    /**
     * Only its size is read here: more than two entries makes downloadTs call delayInit before
     * each download.
     */
    private SparseIntArray mCacheInfo;

    /**
     * Compared against the requested index on the non-live path to pick the wait budget, so it
     * must be set before a VOD segment is downloaded asynchronously.
     */
    private TsMemoryFile currentTs;
    private ArrayList<TsMemoryFile> tsList;
    /**
     * Negative means no seek is pending and any index is allowed; otherwise only that index passes
     * the checks, and the async wait loops stop as soon as it is non-negative.
     */
    private int seekTarget;
    private long downloadedBytes;
    private int beginIndex;
    private int endIndex;

    /**
     * Together with flagSeekDone, selects the 1.3x budget for the current segment and suppresses
     * most slow-speed supply checks during the wait.
     */
    private boolean isSeeking;
    /**
     * An index set here (true) makes the wait loop skip slow-speed supply for that segment.
     */
    private SparseBooleanArray failedIndexes;
    private boolean flagSeekDone;
    private long lastSeekTime;

    private PlayerProxyPlugin.PlayerInfoCallback mPlayerCallback;

    /**
     * Receives a copy of a segment whose playlist entry could not be found, alongside errorBlocks.
     */
    TsMemoryFile currentSegment;

    /**
     * Index to copied file for segments rejected because M3u8Data had no playlist entry for them.
     */
    private SparseArray<TsMemoryFile> errorBlocks;

    private boolean isStopped;
    /**
     * Compared with ProxyConfig.slowSpeedCountThreshold to decide whether the extended-buffer
     * grace time (finishTTime) applies.
     */
    private int slowSpeedCount;

    private final int sessionId;
    private final boolean isLive;
    private final boolean fixedTimeoutMode;
    private final HttpNetTool.SRC_TYPE srcType;
    /**
     * When false, elapsed time alone never ends either wait loop; only readiness, a pending seek
     * or the low-speed checks do.
     */
    private final boolean allowBreakWait;//是否允许服务器断点续传

    private static class DownloadResult {
        boolean ready = false;
        boolean slowSpeed = false;
        long startTime = 0L;
    }

    /**
     * Shared between the waiting caller and the pooled download task; its monitor carries the
     * ready/notify handshake, finished lets finishTTime extend the timeout, failed records a
     * forced exit, and owner is the stream that can be stopped or asked to supply.
     */
    private static class DownloadControl {
        private boolean ready = false;
        private boolean finished = false;
        private boolean failed = false;
        private TsMemoryHighStream owner = null;
    }

    /**
     * getIndex reads tsFile.index directly, so tsFile must be assigned before the adapter is used.
     */
    private class TsDataAdapter implements IP2p.ITsData {

        private TsMemoryFile tsFile;

        @Override
        public int getIndex() {
            return tsFile.index;
        }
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
            size = mCacheInfo.size();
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
                                && ExtendedBufferStore.getCachedCount() > 0) {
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
                        long realDownDuration = (int) (received / (tsFile.size - sizeA) * segment.duration * 1000.0f);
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
                            mDownloadCtl.owner.stop();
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
                            ((UtWrapper.UtProxy) null).sendEvent("ott_player_ts_proxy_statics", timeoutMap);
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
                        ((UtWrapper.UtProxy) null).sendEvent("ott_player_ts_proxy_statics", timeoutMap);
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
}
