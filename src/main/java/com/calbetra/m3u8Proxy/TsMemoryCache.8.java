/*
 * Keeps the bytes of HLS TS segments in memory for a playback proxy. readStream copies one segment
 * from an HTTP stream into a TsMemoryFile in batches, tracks the download speed and can stop a
 * download that runs slow compared with the segment's media length. Finished segments sit in
 * finishedTs by segment index, with their byte sizes in blockSizes and the running total in
 * cachedBytes. The release methods and removeBlock drop entries and keep that total in step.
 * computeBuffer and computePlayerBuffer estimate buffered media time from a duration counter or
 * from the player's position and segment start times. Shared state is guarded by this instance's
 * monitor, which the delayed closes on TaskExecutor also take.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

// Reads TS segment data into memory, releases finished or unused blocks,
// and works out the buffer length and the player position.
public class TsMemoryCache {
    public static String logTag = "TsMemoryThread";
    private final int sessionId;
    private final boolean isLive;
    private final boolean fixedTimeoutMode;
    private final HttpNetTool.SRC_TYPE srcType;
    private final String playlistUrl;
    private boolean isSeeking;
    private final boolean allowBreakWait;
    private final boolean cacheEnabled2;
    private boolean isStopped;
    /**
     * Static, so every cache instance shares it; readStream overwrites it in bits per second, and
     * it starts at -1.
     */
    public static long realSpeed = -1;
    /**
     * SparseArray keeps keys sorted ascending, so position 0 is the lowest segment index and
     * size-1 the highest; all release methods depend on that order.
     */
    private SparseArray<TsMemoryFile> finishedTs;
    /**
     * Byte size per segment index, subtracted from cachedBytes on release and compared with
     * response lengths in checkWrongHijack.
     */
    private SparseIntArray blockSizes;
    /**
     * Scanned newest-first by findTask; computePlayerBuffer looks only at the last element.
     */
    private ArrayList<TsInputStream> activeStreams;
    /**
     * Index of the segment the player asked for; negative values turn off the memory guard in
     * readStream and make computePlayerBuffer return the sentinel.
     */
    private int requiredIndex;
    private Runnable cacheRunnable;
    private ArrayList<Integer> chunkedIndexes;
    private SparseArray<TsMemoryFile> errorBlocks;
    /**
     * Together with flagAv, lets readStream dispatch cacheRunnable once per new segment index
     * instead of once per batch.
     */
    private int gapIndex;
    private boolean flagAv;
    private int slowSpeedCount;
    private int cachedBytes;
    private int loadedCount;
    /**
     * Read with default true in computePlayerBuffer, so an index with no entry counts as failed.
     */
    private SparseBooleanArray failedSet;
    private SparseIntArray blockOffsets;
    private PlayerProxyPlugin.PlayerInfoCallback playerCallback;
    /**
     * Holds the wall-clock time in ms of the last position poll, not a byte count;
     * getPlayerPosition extrapolates from it.
     */
    private long downloadedBytes;
    /**
     * Player position in ms returned by the last poll of playerCallback.
     */
    private long downloadedTime;
    /**
     * computeBuffer subtracts the media time played since this moment from bufferDuration.
     */
    private long bufferStartTime;
    private boolean bufferLow;
    private long bufferDuration;
    private static long lastSharedTime = 0L;
    private static int instanceCount = 0;

    /**
     * Returned by readStream to tell the caller why the copy ended.
     */
    private static class DownloadResult {
        boolean ready = false;  // the data read is not a TS file
        boolean slowSpeed = false; // download speed went above the slow speed threshold
        long startTime = 0; // wait time of the memory file in ms, kept out of the speed measure
    }

    /**
     * readStream reads only failed, ending its loop as soon as it is set.
     */
    private static class DownloadControl {
        private boolean ready = false;
        private boolean finished = false;
        private boolean failed = false;
        private TsMemoryHighStream owner = null;
    }

    /**
     * Copies bytes from stream into tsFile until the declared size, end of stream, a short write,
     * a suspend request, a slow-speed break or until matchesRequest fails. Reads pile up in buffer
     * until at least 20KB is pending, so writes and speed checks happen per batch. Timeouts are
     * retried until maxTimeoutCount is reached, then rethrown.
     */
    private DownloadResult readStream(TsMemoryFile tsFile, BufferedInputStream stream, boolean rangeSupported, boolean notifyWriter, boolean checkSpeed, boolean stopOnSlow, long durationMillis, int requestIndex, DownloadControl control) throws IOException {
        byte[] buffer = new byte[StreamConfig.bufferSize];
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
                int readBytes = stream.read(buffer, totalRead, StreamConfig.bufferSize - totalRead);
                // Checked after every read, so a player jump to an error or chunked segment stops
                // this download within one read.
                if (ProxyConfig.suspendOnErrorTs && (errorBlocks.get(requiredIndex) != null || chunkedIndexes.contains(requiredIndex))) {
                    OttLog.debug(logTag, "downloadTs: download2 ts(idx=" + tsFile.index + ") is suspended due to player request an error ts(idx=" + requiredIndex + ")");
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
                    boolean isFlvTs = cacheEnabled2 ? TextUtils.isEmpty(M3u8Data.getSegmentExtra(sessionId, tsFile.index)) : true;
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
                        TaskExecutor.execute(cacheRunnable);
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
                        if (requiredIndex >= 0 && readBytes - blockOffset2 > TsMemoryPool.getAvailableSize()) {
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
            if (count <= 0 || ts.index != requiredIndex) {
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
                if (firstSegId < requiredIndex) {
                    tsSize = blockSizes.get(firstSegId, 0);
                    tf = finishedTs.valueAt(0);
                    finishedTs.removeAt(0);
                    if (tf != null) {
                        tf.close();
                        cachedBytes -= tsSize;
                    }
                } else if (lastSegId > requiredIndex) {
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
                        TsMemoryFile tf = (TsMemoryFile)released.get(i);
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
                        TsMemoryFile tf = (TsMemoryFile)released.get(i);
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
        int i2 = this.blockSizes.get(i, 0);
        TsMemoryFile tf = (TsMemoryFile) this.finishedTs.get(i);
        this.finishedTs.delete(i);
        if (tf != null) {
            this.cachedBytes -= i2;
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
            TsInputStream stream = (TsInputStream) this.activeStreams.get(i2);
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
                    String playlistUrl2 = seg.getUrl(this.playlistUrl);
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
            if ((Integer)chunkedIndexes.get(i) >= currentIndex) {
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
            if (!isLive && !isSeeking && requiredIndex >= 0) {
                long position = getPlayerPosition();
                if (position < 0) {
                    return -2147483647;
                }
                int finished = requiredIndex;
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
                long buffer = (long) ((current.startTimeSec * 1000.0f) - ((float) position));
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
                OttLog.debug(logTag, "real player buffer=" + buffer + "; required=" + requiredIndex + "; finished=" + finished);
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
}
