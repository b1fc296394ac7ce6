/*
 * Keeps downloaded HLS TS segments in memory for one playlist session and hands them to the player
 * as TsInputStream objects. getMemoryStream takes a player request and works through these steps:
 * filter early requests against the initial index, detect a seek from the jump in playingIndex,
 * mark which indexes to fetch first, refresh the buffered duration and the "ts.proxy.enoughdata"
 * system property, and close stale streams. It then moves preloaded potential segments into
 * finishedTs, trims finishedTs around the request and returns a stream on a cached or
 * still-downloading file. All of this shared state is changed while holding this object's monitor,
 * and notify() on the same monitor wakes the waiting downloader. findMoreAvailableMemory runs when
 * TsMemoryPool is full and frees or extends memory in one of three ways.
 */
package com.calbetra.m3u8Proxy;

import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.SdkLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TsMemoryCache {

    public static String logTag = "TsMemoryThread";

    private static long lastCheckTime = 0L;

    private static int instanceCount = 0;

    /**
     * Session key passed to M3u8Data.getSegment, ProxyErrorReporter.report and
     * TsFile.releaseToExb, so every lookup and report stays inside this playlist session.
     */
    private final int sessionId;


    private long bufferDuration;  // 已缓存可连续播放的时长,毫秒

    /**
     * Zero means no buffer window has been started yet; getMemoryStream then restarts the window
     * and recomputes bufferDuration, as it also does on every seek.
     */
    private long bufferStartTime;

    private long lastRequestTime;


    /**
     * While this is zero or more, the first requests are checked against it; it becomes -1 once
     * initialHitCount reaches ProxySettings.initialTsTolerance, which switches the check off for
     * good.
     */
    private int initialIndex;

    /**
     * Counts early requests that fall outside the initial window; the first initialTsTolerance of
     * them get null, so the player is not served from this cache.
     */
    private int initialMissCount;
    private int initialHitCount;
    /**
     * Positive only when a tail is in use; getMemoryStream pushes it forward when a VOD request
     * comes within two segments of it.
     */
    private int cdnTailIndex;

    private boolean isSeeking;
    /**
     * Files kept over a seek; every call to getMemoryStream releases all of them and empties the
     * list before doing anything else.
     */
    private ArrayList<TsFile> fileList;
    private final String playlistUrl;
    private final boolean isLive;

    /**
     * Segment the downloader is working on; its index decides whether a request needs a downloader
     * seek. While it is null, getMemoryStream returns null.
     */
    private TsFile currentTs;

    /**
     * Index of the segment the player last asked for; in preview mode it is the preloaded segment,
     * one below the index that is served.
     */
    private int playingIndex;

    /**
     * Running byte total of files put into finishedTs; divided by finishedTs.size() to give
     * averageTsSize, and reduced when findMoreAvailableMemory drops a file.
     */
    private int cachedBytes;
    /**
     * Completed segments keyed by index. SparseArray keeps keys sorted, so keyAt(0) is the lowest
     * index, and the eviction code relies on that order.
     */
    private SparseArray<TsFile> finishedTs;

    /**
     * Number of buffer units needed for VOD; multiplied by ProxySettings.bufferUnitMs to get the
     * millisecond threshold for "enough data".
     */
    private int bufferMax;

    /**
     * Indexes whose download failed; a request for one reports a PROXY_NOTIFY_INFO error and gets
     * no stream.
     */
    private SparseArray<TsFile> errorBlocks;

    /**
     * Indexes treated like errorBlocks but reported with reason "chunked".
     */
    private ArrayList<Integer> chunkedIndexes;

    // 正在发送的ts文件
    private ArrayList<TsInputStream> activeStreams;

    /**
     * After a seek this is cleared and refilled with the indexes from playingIndex onward that
     * should be downloaded first.
     */
    private SparseBooleanArray failedIndexes;

    // 上一次计算出的ts平均大小
    private int averageTsSize;

    /**
     * Two slots for segments fetched ahead of the player; when the player asks for one, it and any
     * completed later slot move into finishedTs.
     */
    private final TsFile[] potentialTs;
    /**
     * Cleared each time the downloader is pointed at a new seekTarget.
     */
    private SparseIntArray cachedStatus;
    /**
     * Known byte size per segment index; a missing entry reads as -1 when passed as a new stream's
     * length, and as 0 when it is subtracted from cachedBytes.
     */
    private SparseIntArray blockSizes;
    /**
     * Reset to -1 whenever the buffer window restarts; a non-preview request whose index equals
     * this value wakes the downloader.
     */
    private int lastTsCost;


    /**
     * Together with seekTarget, makes the first request after a seek check whether it is a
     * leftover request for the old position. A negative seekTarget makes currentTs the reference.
     */
    private boolean flagSeekDone;
    private int seekTarget;
    private boolean isStopped;
    private boolean p2pEnabled;

    /**
     * Submitted to TaskExecutor after getMemoryStream released cached files while P2P is enabled.
     */
    private Runnable cacheRunnable;

    /**
     * Makes sure the extra live memory is added to the TsMemoryPool limit at most once for this
     * cache.
     */
    private boolean extraMemoryUsed;

    private static class WaitState {
        boolean waiting = false;
        boolean notified = false;
        long startTime = 0L;
    }

    private static class LoadState {
        private boolean started = false;
        private boolean finished = false;
        private boolean failed = false;
        private TsLoadInfo info = null;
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
                TsFile file = fileList.get(i);
                SdkLog.info(logTag, "release unused TS (kept by seek) for player requires new TS. unused=" + file);
                if (file != null) {
                    file.release();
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
            if (isSeeking && p2pEnabled && !isLive) {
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
            TsFile tmpTsA = finishedTs.get(playingIndex), tmpTsB = finishedTs.get(playingIndex + 1);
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


                    if (streamTmp.isClosed()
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
                                potentialTs[j].release();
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
                    potentialTs[i].release();
                    potentialTs[i] = null;
                }
            }

            int finishedIndex = finishedTs.indexOfKey(indexA);
            TsFile result = finishedTs.get(indexA);
            SdkLog.info(logTag, "try get ts=" + result);

            if (finishedIndex >= 0 && result != null && result.isComplete()) {
                // 在已经下载文件中查找成功
                int toDelete = (finishedIndex + 1) / 2;
                if (p2pEnabled && toDelete > (finishedIndex - ProxySettings.keepCountBeforePlaying)) {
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
                    extraMap.put("url", seg.getUrl(this.playlistUrl));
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

                ProxyErrorReporter.report(sessionId, ErrorCode.PROXY_NOTIFY_INFO, "99765", extraMap);
            } else {
                if (!debug) {
                    // An entry listed as finished but not complete is removed from the bookkeeping
                    // and released before the miss is handled.
                    if (result != null && !result.isComplete()) {
                        SdkLog.warn(logTag, "invalid finished ts=" + result);
                        removeBlock(result.index);
                        result.release();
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
                            if ((!isSeeking || finished <= 2) && !TsMemoryPool.hasFreeMemory()) {
                                toRelease = finished;
                            }
                            if (p2pEnabled) {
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
                        if (currentActiveStream != null && !currentActiveStream.isClosed()) {
                            curSendIndex = currentActiveStream.getIndex();
                            if (!debug) {
                                stream = currentActiveStream;
                            }
                            if (curSendIndex == indexA) {
                                currentActiveStream.reuse();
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
                                if (!tmpS.isFinished()) {
                                    tmpS.abort("user seekedB", null);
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
                        TsFile tmpSegments = FirstTsPreloader.getSegments();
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
        if (released && p2pEnabled) {
            TaskExecutor.execute(cacheRunnable);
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
            if (!isStopped && isLive && !extraMemoryUsed && ProxySettings.extraLiveMemory > 0 && !TsMemoryPool.hasFreeMemory()) {
                SdkLog.info(logTag, "findMoreAvailableMemory: reached max cache size:" + cachedBytes + "/" + TsMemoryPool.getMaxSize() + "; try to use extra live memory=" + ProxySettings.extraLiveMemory);
                extraMemoryUsed = true;
                TsMemoryPool.setSizes(TsMemoryPool.getMaxSize() + ProxySettings.extraLiveMemory, TsMemoryPool.getReservedSize(), false);
                releaseExtraData = true;
            } else if (!isStopped && !TsMemoryPool.hasFreeMemory() && playingIndex == currentTs.index && finishedTs.size() > 0) {
                SdkLog.info(logTag, "findMoreAvailableMemory: reached max cache size" + cachedBytes + "/" + TsMemoryPool.getMaxSize() + "; try to remove unused files, finished=" + finishedTs);
                //没有可用内存时，尝试移除最前面播放完成的ts文件
                int ff = finishedTs.keyAt(0);
                if (ff < playingIndex) {
                    int cc = blockSizes.get(ff, 0);
                    TsFile result = finishedTs.valueAt(0);
                    finishedTs.removeAt(0);
                    if (result != null) {
                        result.release();
                        cachedBytes -= cc;
                    }
                    return true;
                }
            } else if (!isStopped && !TsMemoryPool.hasFreeMemory()
                    && SpeedMonitor.getExbStartIndex() >= 0 && SpeedMonitor.isExbEnabled()) {
                if (SpeedMonitor.isExbReady()
                        && finishedTs.size() > SpeedMonitor.getExbStartIndex()) {
                    int i = SpeedMonitor.getExbStartIndex();
                    int m = finishedTs.size();
                    while (i < m) {
                        TsFile file = finishedTs.valueAt(i);
                        if (file != null && file.exbData == null && file.exbAllowed) {
                            SdkLog.info(logTag, "findMoreAvailableMemory: reached max cache size:"
                                    + cachedBytes + "/" + TsMemoryPool.getMaxSize() + "; try to release finished to exb=" + file);
                            file.releaseToExb(sessionId);
                            break;
                        }
                        i++;
                    }
                }
            }
            return releaseExtraData;
        }
    }
}
