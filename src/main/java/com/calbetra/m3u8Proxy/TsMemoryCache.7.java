/*
 * Downloads the TS segments of one playlist session into memory and decides, for each segment,
 * whether private P2P, PCDN or a cached file may be used before a direct read. Several int fields
 * (errorCount, lastSeekCount, cacheCheckIndex) act as one-shot markers that the decision methods
 * consume and reset to -1. Per-file flags on TsMemoryFile (loading, failed, prefetched, lastError)
 * make a negative decision stick for that segment. readTsStream copies stream bytes into the file
 * in chunks, checks the first packet, updates the shared realSpeed and can stop early on slow
 * speed. checkTsSize then validates the total length and memory.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TsMemoryCache {
    public static String logTag = "TsMemoryThread";
    /**
     * Static, so every instance overwrites it; readTsStream stores bytes*8e9/nanoseconds, i.e.
     * bits per second of the latest download.
     */
    public static long realSpeed = -1L;
    private static long lastCheckTime = 0L;
    private static int instanceCount = 0;
    private boolean usePp2p;
    private boolean fetchPp2pData;
    private boolean pcdnEnabled;
    private int loadedCount;
    private int playerIndex;
    /**
     * Segment index used by readCachedTs as the load generation to compare against; -1 disables
     * the cached-file check.
     */
    private int cacheCheckIndex;
    /**
     * Segment index whose loadedCount canUsePrivateP2p compares against; -1 means no pending
     * check.
     */
    private int lastSeekCount;
    /**
     * Any value >= 0 makes willUsePp2p refuse private P2P exactly once and reset this to -1.
     */
    private int errorCount;
    /**
     * Last segment index for which cacheRunnable was posted, so it is posted once per segment.
     */
    private int gapIndex;
    private long bufferStartTime;
    TsMemoryFile currentTsFile;
    /**
     * errorBlocks and chunkedIndexes are looked up by playerIndex in readTsStream to suspend the
     * current download.
     */
    private SparseArray<TsMemoryFile> errorBlocks;
    private ArrayList<Integer> chunkedIndexes;
    private boolean isStopped;
    private boolean cdnFlag;
    private boolean loadStarted;
    // maps a ts index to its index without ad segments
    private SparseIntArray realPp2pIndexMap;
    private int maxPp2pRetry;
    private int p2pWaitTime;
    private boolean suspendEnabled;
    private int slowSpeedCount;
    /**
     * Set by checkTsSize when it had to force the memory pool to grow.
     */
    private boolean extraMemoryUsed;
    private int bufferMax;
    private boolean flagAv;
    private Runnable cacheRunnable;
    private final int sessionId;
    private final boolean isLive;
    private final boolean cacheEnabled2;
    private final boolean fixedTimeoutMode;
    private final boolean allowBreakWait;

    private static class DownloadResult {
        boolean ready = false;
        boolean slowSpeed = false;
        long startTime = 0L;
    }

    private static class DownloadControl {
        private boolean ready = false;
        private boolean finished = false;
        private boolean failed = false;
        private TsMemoryHighStream owner = null;
    }

    private class TsDataAdapter implements IP2p.ITsData {
        private TsMemoryFile mTmf;

        public int getIndex() {
            return mTmf.index;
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
                    if (loadedCount != M3u8Data.getTsSegment(sessionId, lastSeekCount).loadedCount) lastSeekCount = -1;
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
                if (loadedCount == M3u8Data.getTsSegment(sessionId, cacheCheckIndex).loadedCount) {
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
            if (tmf.index > playerIndex) timeout = ProxyConfig.longTsTimeout;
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
        if((!cacheEnabled2 && !mediaReadFlag && (readCount % 188 != 0)) || (curSize > 0 && readCount != curSize)) {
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
        byte[] ts = new byte[AppContext.BufferSize];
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
                int m = in.read(ts, offset, AppContext.BufferSize - offset);
                // Checked after the read, so bytes just read are dropped when the player asks for
                // an error or chunked segment.
                if (ProxyConfig.playerSuspend && (errorBlocks.get(playerIndex) != null || chunkedIndexes.contains(playerIndex))) {
                    //player request a new suspend ts position
                    OttLog.debug(logTag, "downloadTs: download2 ts(idx=" + tmf.index + ") is "
                            + "suspended due to player request an error ts(idx=" + playerIndex + ")");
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
                    boolean noTsKey = cacheEnabled2 ? TextUtils.isEmpty(M3u8Data.getTsKey(sessionId, tmf.index)) : true;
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
                        TaskExecutor.execute(cacheRunnable);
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
                        if(playerIndex >= 0 && (m - rangeOffset) > TsMemoryPool.getAvailableSize()) {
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
}
