/*
 * Keeps a sliding in-memory window of fixed-size blocks of one media stream, filled on a dedicated
 * handler thread and read by a player-side caller. prepareRequest posts work to that thread, which
 * merges the request into the download range, trims it against what is cached, opens an
 * AliYkStatsDataSource and copies it block by block into BlockCache. Readers call ensureMediaInfo
 * to wait for the content length, readBlock to wait for the cached end to pass a position,
 * BlockCache.readInto to copy bytes, and evictBefore to drop blocks behind the reader. That
 * eviction wakes a download stalled on an empty pool. cancelRequest and release flip atomic flags
 * that the download loops poll, and post their cleanup to the same thread so it runs after queued
 * work.
 */
package com.calbetra.mp4proxy;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;
import com.youku.shuttleproxy.mp4cache.upstream.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registers itself as the TransferListener of each data source it opens, and forwards every
 * transfer event to its own listeners.
 */
public class MemorySourceManager implements TransferListener {

    /**
     * Shared by all instances only to give each worker thread a distinct name.
     */
    private static AtomicLong threadCounter = new AtomicLong(0);

    /**
     * Bytes kept behind the read position before evictBefore drops blocks. Also the base of the
     * fallback preload distance, 5 * 1048576 / 4 = 1310720 bytes.
     */
    private final int maxReadAhead = 1024 * 1024;
    /**
     * ensureMediaInfo waits 1500 / 3 = 500 ms per try, three times, so it gives up after about 1.5
     * s.
     */
    private final int retryIntervalMs = 1500;
    /**
     * Every block index in this class is a byte position divided by this value, so it must match
     * BlockCache.blockSize and the pool's chunk size.
     */
    private final int blockSize = ProxyErrorReporter.getInstance().getBlockSize();
    /**
     * calcWaitTime waits only when the cached bytes divided by the bitrate reach at least this
     * value.
     */
    private final int minBlockCount = 15;
    /**
     * waitForFreeSpace keeps waiting only while the cached byte count from the read position is
     * above this value.
     */
    private final int waitThresholdSec = 10;

    /**
     * Bandwidth-to-bitrate ratios that choose which fraction of the safe time calcWaitTime
     * returns.
     */
    private final float minSpeedRatio = 1.2f;
    private final float midSpeedRatio = 1.5f;
    private final float highSpeedRatio = 2.0f;

    /**
     * Copied from the data source after a successful open.
     */
    public Map<String, List<String>> responseHeaders = null;
    public final BlockCache cache = new BlockCache();

    /**
     * Download window in bytes, with -1 meaning not yet known. rangeLength is kept equal to
     * rangeEnd - rangeStart, and contentLength comes from the opened source.
     */
    private long rangeStart = -1;
    private long rangeEnd = -1;
    private long rangeLength = -1;
    private long contentLength = -1;
    /**
     * Serial queue for prepare, clear and release work. Its ordering is what lets cleanup run
     * after earlier requests.
     */
    private final Handler worker;
    /**
     * cancelRequest stops the current download at its next check. cancelAll is held true from
     * release until its posted cleanup runs.
     */
    private volatile AtomicBoolean cancelRequest = new AtomicBoolean(false);
    private volatile AtomicBoolean cancelAll = new AtomicBoolean(false);
    private volatile AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Also used as the monitor that ensureMediaInfo waits on. It is set and notified once the
     * source opens with a positive length.
     */
    private final AtomicBoolean mediaInfoReady = new AtomicBoolean(false);

    /**
     * Timestamps that throttle progress logs to one every 3 s.
     */
    private long lastDownloadLogTime = System.currentTimeMillis();
    private long lastReadLogTime = System.currentTimeMillis();
    /**
     * Cancel and release times are compared with the submit time of each request on the worker
     * thread. A request posted before the latest cancel stays cancelled, and one posted after it
     * re-arms the flag. releaseTime is in ms, while cancelTime is in ns to match System.nanoTime.
     */
    private volatile AtomicLong releaseTime = new AtomicLong(-1);
    private volatile AtomicLong cancelTime = new AtomicLong(-1);
    /**
     * Monitor that a download stalled on an empty pool waits on. evictBefore notifies it after
     * returning a block to the pool.
     */
    private final AtomicBoolean blockAvailable = new AtomicBoolean(false);

    /**
     * Identity of the last accepted request, used to drop an identical repeat. cancelRequest
     * resets it to null.
     */
    private String lastRequestKey = null;

    /**
     * Last position given to evictBefore. waitForFreeSpace measures cached data from here.
     */
    private AtomicLong readPosition = new AtomicLong(0);

    /**
     * Supplies the uri when preloadAhead restarts the download.
     */
    private DataSpec lastDataSpec = null;

    /**
     * listenerCount mirrors the list size, and the forwarding loops iterate up to it.
     */
    private final ArrayList<TransferListener> listeners = new ArrayList<>(1);
    private int listenerCount;

    public long getContentLength() {
        return contentLength;
    }

    /**
     * Reads the SparseArray size without taking the cache lock.
     */
    public long getBlockCount() {
        return cache.blocks.size();
    }

    /**
     * Each instance starts its own HandlerThread, and every posted Runnable runs on it one at a
     * time.
     */
    public MemorySourceManager() {
        HandlerThread thread = new HandlerThread("actionMemoryProcessHandler:[" + threadCounter.addAndGet(1) + "]");
        thread.start();
        worker = new Handler(thread.getLooper());
    }


    /**
     * Adding the same listener twice is a no-op, so listenerCount stays equal to the list size.
     */
    public final void addTransferListener(TransferListener transferListener) {
        if (!listeners.contains(transferListener)) {
            listeners.add(transferListener);
            listenerCount++;
        }
    }

    /**
     * Removing a listener that is absent is a no-op, so listenerCount stays equal to the list
     * size.
     */
    public final void removeTransferListener(TransferListener transferListener) {
        if (listeners.contains(transferListener)) {
            listeners.remove(transferListener);
            listenerCount--;
        }
    }


    /**
     * Queues a download of the requested range. It returns at once, and a null spec or a repeat of
     * the previous key does nothing.
     */
    public void prepareRequest(DataSpec requestPrepareDataRange, boolean lowMemory) {
        if (requestPrepareDataRange == null) {
            return;
        }

        // The key combines uri, instance hash, position, length and the lowMemory flag. An
        // identical call in a row is ignored until cancelRequest clears lastRequestKey.
        final String key = String.format(Locale.getDefault(), "\nUri:[ %s ]\nrequestPrepareDataRange:[%d] position:[%d] length:[%d] lowMemory:[%s]", requestPrepareDataRange.uri.toString(), hashCode(), requestPrepareDataRange.absoluteStreamPosition, requestPrepareDataRange.length, lowMemory ? "true" : "false");
        if (lastRequestKey != null && lastRequestKey.equalsIgnoreCase(key)) {
            OttLog.error("AliYkMemorySourceManager", "Ignore repeat task!!!");
            return;
        }
        lastRequestKey = key;
        OttLog.error("AliYkMemorySourceManager", key);


        // Captured on the calling thread so the worker can tell whether a cancel or release
        // happened after this submission.
        final long inputMs = System.currentTimeMillis();
        final long inputNs = System.nanoTime();

        lastDataSpec = requestPrepareDataRange;

        // Re-arms the flag only if this request was submitted after the last cancelRequest. A
        // cancel issued later keeps this request cancelled.
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (inputNs > cancelTime.get()) {
                    cancelRequest.set(false);
                }

            }
        });
        worker.post(new Runnable() {
            @Override
            public void run() {

                // A pending release, or a release after this request's submit time, cancels it
                // even if the first task re-armed it.
                if (cancelAll.get()) {
                    cancelRequest.set(true);
                }

                if (inputMs < releaseTime.get()) {
                    cancelRequest.set(true);
                }

                if (cancelRequest.get()) {
                    OttLog.error("AliYkMemorySourceManager", String.format(Locale.getDefault(), "cancel last Request:[%d]", MemorySourceManager.this.hashCode()));
                    return;
                }
                // updateRange merges the request into the window, then needsDownload trims the
                // window against blocks already cached.
                updateRange(requestPrepareDataRange);
                if (needsDownload()) {
                    AliYkStatsDataSource dataSource = new AliYkStatsDataSource();
                    dataSource.addTransferListener(MemorySourceManager.this);
                    // rangeLength may still be -1 here, which asks the source for an open-ended
                    // read.
                    DataSpec cacheSpec = new DataSpec(requestPrepareDataRange.uri, rangeStart, rangeLength, null);
                    dataSource.setLogTag("Memory preload thread");
                    try {
                        // Only an open that reports a positive length leads to media info and
                        // downloading. Otherwise the source is just closed.
                        long openLen = dataSource.open(cacheSpec);
                        if (openLen > 0) {
                            contentLength = dataSource.getContentLength();
                            responseHeaders = dataSource.getResponseHeaders();
                            // putBlock advances cacheEnd only when fileLength is set, so it must
                            // be assigned before downloadBlocks runs.
                            cache.fileLength = contentLength;
                            // Wakes any reader blocked in ensureMediaInfo.
                            synchronized (mediaInfoReady) {
                                mediaInfoReady.set(true);
                                mediaInfoReady.notifyAll();
                            }
                            // Fills an unknown end or length from the opened content length.
                            if (rangeEnd == -1) {
                                rangeEnd = rangeStart + contentLength;
                            }
                            if (rangeLength == -1) {
                                rangeLength = contentLength;
                            }
                            // Caps the window at 2 MiB, rounded down to whole blocks. With a block
                            // size of 300000, 2097152 becomes 6 blocks, or 1800000 bytes. A range
                            // shorter than one block becomes empty. lowMemory is also passed as
                            // nowait, so the download stops rather than waiting when the pool is
                            // empty.
                            if (lowMemory) {
                                long readRangeLength = Math.min(rangeEnd - rangeStart, 2 * 1024 * 1024);
                                readRangeLength = readRangeLength / blockSize * blockSize;
                                rangeEnd = readRangeLength + rangeStart;
                            }
                            downloadBlocks(dataSource, cache, rangeStart, rangeEnd, lowMemory);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        dataSource.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The background scheduler is resumed only after a download that was not
                    // cancelled. downloadBlocks has already left playback mode.
                    if (!cancelRequest.get() && !cancelAll.get()) {
                        CacheScheduler.getInstance().resume();
                    }
                }
            }
        });
    }


    /**
     * The flag and timestamp are set on the caller's thread so a running download stops at its
     * next check. The optional clear is posted, so it runs after any work already queued.
     */
    public void cancelRequest(final boolean clear) {
        cancelRequest.set(true);
        cancelTime.set(System.nanoTime());

        OttLog.error("AliYkMemorySourceManager", String.format(Locale.getDefault(), "cancelReuqest:[%d] with clear:[%s]", hashCode(), clear ? "true" : "false"));

        // Lets the same request be submitted again after a cancel.
        lastRequestKey = null;

        if (clear) {
            worker.post(new Runnable() {
                @Override
                public void run() {

                    // Resetting mediaInfoReady makes ensureMediaInfo wait for a fresh open.
                    // clearBlocks runs first because clear drops the chunks without returning them
                    // to the pool.
                    mediaInfoReady.set(false);
                    cache.clearBlocks();
                    cache.clear();

                    OttLog.error("AliYkMemorySourceManager", String.format(Locale.getDefault(), "cancelReuqest clear finished", MemorySourceManager.this.hashCode()));
                }
            });
        }
    }

    /**
     * cancelAll and releaseTime cancel any request still queued. The posted task resets the range
     * and listeners, then lowers cancelAll so later requests can run. The callback runs on the
     * worker thread after the clear posted by cancelRequest(true).
     */
    public void release(final Runnable callback) {
        cancelAll.set(true);
        releaseTime.set(System.currentTimeMillis());
        cancelRequest(true);
        worker.post(new Runnable() {
            @Override
            public void run() {
                cancelAll.set(false);
                rangeStart = -1;
                rangeEnd = -1;
                contentLength = -1;
                rangeLength = -1;
                listenerCount = 0;
                listeners.clear();
                OttLog.error("AliYkMemorySourceManager", String.format(Locale.getDefault(), "release:[%d] End", MemorySourceManager.this.hashCode()));
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }


    /**
     * Returns true at once if contentLength is known. Otherwise it waits up to three 500 ms slices
     * on mediaInfoReady, stopping early on cancel, and returns whether the info arrived.
     */
    public boolean ensureMediaInfo() {
        boolean ensureResult = false;

        if (contentLength > 0) {
            ensureResult = true;
            OttLog.error("AliYkMemorySourceInstance", "ensureRequestMediaInfo  mContentLength > 0!!!");
        } else {
            try {
                synchronized (mediaInfoReady) {
                    final int maxRetry = 3;
                    int count = 0;
                    while (!mediaInfoReady.get() && !cancelAll.get() && !cancelRequest.get() && count < maxRetry) {
                        mediaInfoReady.wait(retryIntervalMs / 3);
                        count++;
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            OttLog.error("AliYkMemorySourceInstance", "ensureRequestMediaInfo  isRefreshInfo = " + mediaInfoReady.get() + " !!!");
            ensureResult = mediaInfoReady.get();
        }
        return ensureResult;
    }

    /**
     * Returns 0 inside the cached window, the distance past cacheEnd while still before rangeEnd
     * (or when rangeEnd is unknown), and -1 otherwise. With the window 0–1048576 and rangeEnd
     * 4194304, position 1049076 gives 500 and 5000000 gives -1. An empty cache, where both bounds
     * are -1, gives position + 1.
     */
    public long getPositionOffset(long position) {
        long offset = -1;
        if (position >= cache.cacheStart.get()) {
            if (position < cache.cacheEnd.get()) {
                offset = 0;
            } else if (rangeEnd == -1 || position < rangeEnd) {
                offset = position - cache.cacheEnd.get();
            }
        }
        return offset;
    }

    /**
     * Waits only when the gap past the cached end is smaller than the pool's free size. count is
     * passed to waitForEnd as its timeout in ms. Returns the cached end after the wait, or -1
     * without waiting.
     */
    public long readBlock(long position, long count) {
        long offset = getPositionOffset(position);
        if (offset >= 0 && offset < ProxyErrorReporter.getInstance().getAvailableSize()) {
            return cache.waitForEnd(position, count);
        }
        return -1;
    }

    /**
     * Drops blocks from the front of the window until it starts within maxReadAhead of the reader,
     * recycling each one and waking a download waiting for space.
     */
    public void evictBefore(long readPosition) {
        this.readPosition.set(readPosition);
        while (cache.cacheStart.get() >= 0) {

            // Once the window reaches the end of the file nothing is evicted, so the tail stays
            // cached.
            if (cache.cacheEnd.get() == contentLength) {
                break;
            }

            // The reader jumped more than 65536 bytes past the cached end. The window is reset,
            // blocks before the reader are recycled, and a new download starts ahead of the
            // reader.
            if (cache.cacheEnd.get() + 32 * 1024 * 2 < readPosition) {
                synchronized (cache) {
                    cache.cacheStart.set(-1);
                    cache.cacheEnd.set(-1);
                }
                cache.evictBefore(readPosition);
                preloadAhead(readPosition);
                break;
            }
            // Example: with cacheStart 0 and readPosition 1500000 the offset exceeds 1048576, so
            // block 0 goes. The loop repeats until the window starts within 1 MiB of the reader.
            long offset = readPosition - cache.cacheStart.get();

            if (offset <= 0 || offset <= maxReadAhead) {
                break;
            }

            // removeBlock moves cacheStart to the next block, which advances the next pass of the
            // loop.
            int removeIndex = (int) (this.cache.cacheStart.get() / blockSize);
            if (System.currentTimeMillis() - lastReadLogTime > 3 * 1000) {
                OttLog.error("AliYkMemorySourceManager", String.format(Locale.getDefault(), "readPosition:[%d] cacheStart:[%d] cacheEnd:[%d] offset:[%d] removeIndex:[%d]", readPosition, cache.cacheStart.get(), cache.cacheEnd.get(), offset, removeIndex));
                lastReadLogTime = System.currentTimeMillis();
            }
            ByteChunk chunk = this.cache.removeBlock(removeIndex);

            if (chunk != null) {
                ProxyErrorReporter.getInstance().recycleBlock(chunk);

                synchronized (blockAvailable) {
                    blockAvailable.set(true);
                    try {
                        this.blockAvailable.notifyAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                // No block at cacheStart means cacheStart will not move. If the pool is also
                // exhausted, everything before the reader is recycled. Breaking avoids spinning on
                // the same index.
                if (ProxyErrorReporter.getInstance().getAvailableSize() <= 0) {
                    this.cache.evictBefore(readPosition);
                }
                break;
            }

        }
    }

    /**
     * Restarts the download ahead of the reader, by ten times the bandwidth estimate or by 1310720
     * bytes when no estimate exists. It does nothing while contentLength is -1 or when the target
     * is past the end.
     */
    private void preloadAhead(long readPosition) {
        if (readPosition > 0) {
            long preloadAhead = AliYkStatsDataSource.getBandwidthEstimate() * 10;
            if (preloadAhead <= 0) {
                preloadAhead = 5 * maxReadAhead / 4;
            }
            preloadAhead = readPosition + preloadAhead;
            if (preloadAhead < contentLength && lastDataSpec != null) {
                // Cancels without clearing so cached blocks survive. The new spec is open-ended,
                // with length -1.
                cancelRequest(false);
                prepareRequest(new DataSpec(lastDataSpec.uri, preloadAhead, -1, null), false);
            }
        }
    }


    /**
     * Block-aligns the request and widens the stored window to cover it. The merge runs only when
     * a stored range and the request length are both known. With blockSize 65536, position 100000
     * and length 50000 give an end of 196608 and a start of 65536.
     */
    private void updateRange(DataSpec requestDataSpec) {
        long position = requestDataSpec.absoluteStreamPosition != -1 ? requestDataSpec.absoluteStreamPosition : 0;
        long length = requestDataSpec.length != -1 ? requestDataSpec.length : (contentLength !=-1 ? contentLength: -1);
        long positionEnd = length != -1 ? ((position + length + blockSize - 1) / blockSize) * blockSize : -1;
        // While contentLength is -1 any computed end is above it, so positionEnd becomes -1.
        if (positionEnd > contentLength) {
            positionEnd = contentLength;
        }

        position = position / blockSize * blockSize;
        if (rangeStart != -1 && rangeEnd != -1 && position != -1 && length != -1) {
            if (position < rangeStart) {
                rangeStart = position;
            }
            if (positionEnd > rangeEnd) {
                rangeEnd = positionEnd;
            }
        }
        // A window never set starts at 0.
        if (rangeStart == -1) {
            rangeStart = 0;
        }
        if (rangeEnd != -1) {
            rangeLength = rangeEnd - rangeStart;
        }
    }

    /**
     * Clips the window against the cached span [cacheStart, cacheEnd). With cache 0–1048576 and
     * range 524288–2097152, rangeStart moves to 1048576. An empty cache or unknown length always
     * downloads, and a window clipped to nothing skips the download.
     */
    private boolean needsDownload() {
        boolean needsDownload = true;
        if (cache.blocks.size() != 0 && rangeLength != -1) {
            long cacheStart = this.cache.cacheStart.get();
            long cacheEnd = this.cache.cacheEnd.get();
            if (rangeStart >= cacheStart && rangeStart < cacheEnd) {
                rangeStart = cacheEnd;
            } else if (rangeEnd >= cacheStart && rangeEnd < cacheEnd) {
                rangeEnd = cacheStart;
            } else if (rangeStart >= cacheStart && rangeEnd <= cacheEnd) { // fully cached
                needsDownload = false;
            }

            if (rangeEnd <= rangeStart) {
                needsDownload = false;
            }
        }
        return needsDownload;
    }

    /**
     * Fills one block from offset, looping over short reads. It stops when blockByteNum bytes are
     * in, on cancel, or after three reads returning zero or less. An IOException ends it with the
     * count read so far.
     */
    private int readBlockData(DataSource dataSource, ByteChunk block, int offset, int blockByteNum) {
        int readSum = 0;
        int readLeft = blockByteNum;
        int perTimes = 0;
        int readTimes = 0;
        try {
            do {
                readTimes = dataSource.read(block.getData(), offset, readLeft);
                offset += readTimes;
                readLeft -= readTimes;
                readSum += readTimes;
                if (readTimes <= 0) {
                    perTimes++;
                }
                if (readSum >= blockByteNum || cancelRequest.get()) {
                    break;
                }
                if (cancelAll.get() || perTimes >= 3) { //读取异常
                    break;
                }
            } while (true);
        } catch (IOException e) {
            e.printStackTrace();
            OttLog.error("AliYkMemorySourceManager", "dataSource.read exception:[" + e.toString() + " ][ " + dataSource.getUri().toString() + " ]");
        }
        return readSum;
    }

    /**
     * Downloads whole blocks from startPosition up to endPosition, putting each into the cache in
     * ascending order. With blockSize 65536, start 100000 and end 300000 give start block 1,
     * offset 34464, end block 5 and 200000 bytes to read.
     */
    private int downloadBlocks(AliYkStatsDataSource dataSource, BlockCache cache, long startPosition, long endPosition, boolean nowait) {
        long length = 0;
        int readByteNums = 0;
        int startBlockIndex = (int) (startPosition / blockSize);
        int startOffset = (int) (startPosition % blockSize);
        int endBlockIndex = (int) ((endPosition + blockSize - 1) / blockSize);
        length = endPosition - startPosition;

        downloading.set(true);
        OttLog.error("AliYkMemorySourceManager", "xxxxx downloadBlockArray start");
        // Playback mode is switched on for the download and off again at the end, whichever way
        // the loop exits.
        Mp4CacheManager.getInstance().setPlaybackMode(true);
        OttLog.error("AliYkMemorySourceManager", String.format(Locale.getDefault(), "downloadBlockArray:[%d] startPositon:[%d] endPosition:[%d] isCancelLastReuquest:[%s]\n uri:[ %s ]", hashCode(), startPosition, endPosition, cancelRequest.get() ? "true" : "false", dataSource.getUri()));
        while (startBlockIndex < endBlockIndex && !cancelRequest.get()) {
            if (cancelRequest.get() || cancelAll.get()) {
                OttLog.error("AliYkMemorySourceManager", String.format(Locale.getDefault(), "downloadBlock:[%d]-[%d] break with cancelRequest:[%s] cancelAll:[%s]", hashCode(), startBlockIndex, cancelRequest.get() ? "true" : "false", cancelAll.get() ? "true" : "false"));
                break;
            }

            // A null chunk means the pool is empty. Unless nowait is set, it waits for eviction or
            // a timeout and then retries the same index.
            ByteChunk block = ProxyErrorReporter.getInstance().obtainBlock(startBlockIndex);
            if (block == null) {
                if (!nowait) {
                    waitForFreeSpace(dataSource);
                    continue;
                }
                break;
            } else if (cancelRequest.get()) {
                OttLog.error("AliYkMemorySourceManager", String.format(Locale.getDefault(), "downloadBlock:[%d]-[%d] break", hashCode(), startBlockIndex));
                ProxyErrorReporter.getInstance().recycleBlock(block);
                break;
            }

            // The last block may be short, so it reads only the remaining length.
            int blockByteNums = blockSize;
            if (length < blockSize) {
                blockByteNums = (int) length;
            }
            readByteNums = readBlockData(dataSource, block, startOffset, blockByteNums);
            length -= readByteNums;

            // A block counts as complete when it is filled up to blockSize, or when it holds the
            // final bytes of the range. Anything else is returned to the pool and ends the
            // download.
            boolean blockDownloadSuccess = (readByteNums + startOffset) == blockSize;
            if (length == 0) {
                blockDownloadSuccess = true;
            }

            if (System.currentTimeMillis() - lastDownloadLogTime > 3 * 1000) {
                OttLog.error("AliYkMemorySourceManager", String.format(Locale.getDefault(), "downloadBlock:[%d]-[%d][%d][%s] offset:[%d] length:[%d] return:[%d] readLeft:[%d] cacheSize:[%d]", hashCode(), startBlockIndex, block.hashCode(), blockDownloadSuccess ? "success" : "failed", startOffset, blockSize, readByteNums, length, (cache.cacheEnd.get() - cache.cacheStart.get())));
                lastDownloadLogTime = System.currentTimeMillis();
            }
            ByteChunk oldBlock = null;
            if (blockDownloadSuccess) {
                try {
                    // The index advances only after a successful put, so a failure never leaves a
                    // gap in the cached sequence.
                    oldBlock = cache.putBlock(startBlockIndex, block); // add block to cache
                    startBlockIndex++;
                } catch (Exception e) {
                    e.printStackTrace();
                    ByteChunk chunk = cache.blocks.get(startBlockIndex);
                    try {
                        cache.removeBlock(startBlockIndex);
                    } catch (Exception e1) {
                        e.printStackTrace();
                    }
                    ProxyErrorReporter.getInstance().recycleBlock(chunk);
                    ProxyErrorReporter.getInstance().recycleBlock(block);
                    break;
                }
            } else {
                ProxyErrorReporter.getInstance().recycleBlock(block);
                break;
            }
            // A block that replaced an older chunk at the same index frees the old one here.
            if (oldBlock != null) {
                ProxyErrorReporter.getInstance().recycleBlock(oldBlock);
            }
        }
        downloading.set(false);
        Mp4CacheManager.getInstance().setPlaybackMode(false);
        OttLog.error("AliYkMemorySourceManager", String.format(Locale.getDefault(), "downloadBlockArray end with [%d] block", startBlockIndex));
        // This is the byte count of the last block read, not the total.
        return readByteNums;
    }

    /**
     * Returns how long to let cached data drain before refilling, in ms. safeTime is cached bytes
     * / bitrate. Example: 40000000 bytes at bitrate 2000000 gives 20, and bandwidth 5000000 gives
     * ratio 2.5, so 4 * 20 / 9 = 8, returned as 8000. It returns 0 if the ratio is at most 1.2 or
     * safeTime is under 15.
     */
    private long calcWaitTime(AliYkStatsDataSource dataSource, long cacheSize) {
        long waitTime = 0;
        long bandwidth = AliYkStatsDataSource.getBandwidthEstimate();
        long bitrate = dataSource.getAvgBitrate();
        if (bitrate > 0 && bandwidth > 0) {
            long safeTime = cacheSize / bitrate;
            float speedRatio = (float) (bandwidth * 1.0 / bitrate);
            if (speedRatio > minSpeedRatio && safeTime >= minBlockCount) {
                if (speedRatio >= highSpeedRatio) {
                    waitTime = 4 * safeTime / 9;
                } else if (speedRatio >= midSpeedRatio) {
                    waitTime = 3 * safeTime / 7;
                } else { // use minSpeedRatio
                    waitTime = 2 * safeTime / 5;
                }
            }
        }
        return waitTime * 1000;
    }

    /**
     * With a positive wait time, it hands the network to the background scheduler and leaves
     * playback mode, then waits in 3 s slices. It stops on cancel, at the deadline, or once cached
     * data falls to the threshold, and then restores both. Without one, it waits a single slice.
     * Each slice is bounded, so obtainBlock is retried at least every 3 s even without a notify
     * from evictBefore.
     */
    private void waitForFreeSpace(AliYkStatsDataSource dataSource) {
        long cachedBytesFrom = getCachedBytesFrom(readPosition.get());
        long waitFreeTime = calcWaitTime(dataSource, cachedBytesFrom);
        if (waitFreeTime > 0) {
            OttLog.error("AliYkMemorySourceManager", "waitFreeTime --> :[ " + waitFreeTime + " ]");
            CacheScheduler.getInstance().resume();
            Mp4CacheManager.getInstance().setPlaybackMode(false);
            long startTime = System.currentTimeMillis();
            boolean isCancel = false;
            while (!isCancel) {
                isCancel = cancelRequest.get() || cancelAll.get() ? true : false;
                if (isCancel) {
                    break;
                }
                long endTime = System.currentTimeMillis();
                if (endTime - startTime > waitFreeTime) {
                    break;
                }
                cachedBytesFrom = getCachedBytesFrom(readPosition.get());
                if (cachedBytesFrom > waitThresholdSec) {
                    try {
                        blockAvailable.set(false);
                        synchronized (blockAvailable) {
                            blockAvailable.wait(3000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            Mp4CacheManager.getInstance().setPlaybackMode(true);
            CacheScheduler.getInstance().pause();
            OttLog.error("AliYkMemorySourceManager", "waitFreeTime --> :[ " + waitFreeTime + " ] end");
        } else {
            try {
                blockAvailable.set(false);
                synchronized (blockAvailable) {
                    blockAvailable.wait(3000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any failure reading the cache counts as 0 cached bytes.
     */
    private long getCachedBytesFrom(long position) {
        long cachedBytesFrom = 0;
        try {
            cachedBytesFrom = this.cache.getAvailableFrom(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cachedBytesFrom;
    }

    /**
     * Each forwarding loop iterates listenerCount entries, which release resets to 0 on the worker
     * thread.
     */
    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        for (int i = 0; i < listenerCount; i++) {
            listeners.get(i).onTransferInitializing(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        for (int i = 0; i < listenerCount; i++) {
            listeners.get(i).onTransferStart(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        for (int i = 0; i < listenerCount; i++) {
            listeners.get(i).onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
        }
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        for (int i = 0; i < listenerCount; i++) {
            listeners.get(i).onTransferEnd(source, dataSpec, isNetwork);
        }
    }

    /**
     * Maps block index to chunk. cacheStart and cacheEnd are the cached byte window, with -1
     * meaning empty. Block changes hold this object's lock, and cacheEnd is also the monitor that
     * waitForEnd sleeps on.
     */
    public class BlockCache {
        private final SparseArray<ByteChunk> blocks = new SparseArray<>(1024);
        private final AtomicLong cacheStart = new AtomicLong(-1);
        private final AtomicLong cacheEnd = new AtomicLong(-1);
        private final int blockSize = ProxyErrorReporter.getInstance().getBlockSize();
        /**
         * cacheEnd stays put until this is known, then never exceeds it.
         */
        private volatile long fileLength = -1;

        /**
         * Resets the window and drops the blocks without returning them to the pool. clearBlocks
         * must run first.
         */
        public void clear() {
            synchronized (this) {
                cacheStart.set(-1);
                cacheEnd.set(-1);
                fileLength = -1;
                blocks.clear();
            }
        }

        /**
         * Returns the bytes from position to cacheEnd when position is inside the window and its
         * own block exists, and 0 otherwise. A position of -1 is read as 0. Blocks after the first
         * are not checked.
         */
        public long getAvailableFrom(long position) {
            position = position == -1 ? 0 : position;
            if (position < cacheStart.get() || position >= cacheEnd.get()) {
                return 0;
            }
            int blockIndex = (int) (position / blockSize);
            ByteChunk chunk = null;
            synchronized (this) {
                chunk = blocks.get(blockIndex);
            }
            if (chunk == null) {
                return 0;
            }
            return cacheEnd.get() - position;
        }

        /**
         * Copies up to count bytes, capped at cacheEnd, across consecutive blocks, and returns the
         * number copied. It stops early at a missing block or a copy returning nothing. For
         * example, from 60000 in 65536-byte blocks, once block 0's offset reaches 65536 the loop
         * continues in block 1 at offset 0.
         */
        public long readInto(byte[] outBytes, int outOff, long position, long count) {
            if (position >= cacheStart.get()) {
                synchronized (this) {
                    long length = position + count;
                    length = length >= cacheEnd.get() ? cacheEnd.get() : length;
                    long availableLength = length - position;
                    // An end behind position (a cleared cache refilling before its length is
                    // known) leaves nothing to copy.
                    int availableCount = (int) Math.max(0, Math.min(availableLength, count));
                    int blockIndex = (int) (position / blockSize);
                    int blockOffset = (int) (position % blockSize);
                    int offset = outOff;
                    ByteChunk blockLoop = null;
                    int readBlockLength = -1;
                    long readDataLength = 0;
                    do {
                        blockLoop = blocks.get(blockIndex);
                        if (blockLoop == null) {
                            OttLog.error("AliYkMemorySourceManager", "blockSparseArray find empty loop block exception");
                            break;
                        }
                        readBlockLength = blockLoop.copyTo(outBytes, offset, blockOffset, availableCount);
                        if (readBlockLength > 0) {
                            readDataLength += readBlockLength;
                            availableCount -= readBlockLength;
                            offset += readBlockLength;
                            blockOffset += readBlockLength;
                            if (blockOffset >= blockSize) {
                                blockIndex++;
                                blockOffset = 0;
                            }
                        } else {
                            OttLog.error("AliYkMemorySourceManager", "blockSparseArray read block exception");
                            break;
                        }
                    } while (availableCount > 0);
                    // A short read is only logged. The caller gets the smaller count.
                    if (readDataLength != availableLength) {
                        OttLog.error("AliYkMemorySourceManager", "blockSparseArray readDataLength != availabelLength");
                    }
                    return readDataLength;
                }
            }
            return 0;
        }

        /**
         * Stores a block and returns the chunk it replaced. Each call advances cacheEnd by one
         * blockSize whatever the index, so the window is right only while blocks arrive in
         * ascending consecutive order, as downloadBlocks puts them. Example: cacheStart 131072 and
         * cacheEnd -1 give 196608, or 150000 if fileLength is 150000.
         */
        public ByteChunk putBlock(int index, ByteChunk block) {
            synchronized (this) {
                ByteChunk oldBlock = null;
                if (index < 0 || block == null) {
                    return oldBlock;
                }
                oldBlock = blocks.get(index);
                blocks.remove(index);

                if (blocks.size() >= 1024) {
                    OttLog.error("AliYkMemorySourceManager", "blockSparseArray.size() >= [ 1024 ]");
                }
                this.blocks.put(index, block);
                if (cacheStart.get() == -1) {
                    this.cacheStart.set((long) blockSize * index);
                }
                // After a window reset cacheEnd is behind the new start. Older blocks are recycled
                // so the window starts from this block.
                if (this.cacheEnd.get() < this.cacheStart.get()) { //defend cache miss
                    cacheEnd.set(-1);
                    evictBefore(this.cacheStart.get());
                }

                synchronized (cacheEnd) {
                    long offset = cacheEnd.get() == -1 ? this.cacheStart.get() + blockSize : this.cacheEnd.get() + blockSize;
                    // With fileLength unknown, cacheEnd does not move, but waiters are still
                    // notified and recheck.
                    if (-1 != fileLength) {
                        if (offset > this.fileLength) {
                            cacheEnd.set(fileLength);
                        } else {
                            cacheEnd.set(offset);
                        }
                    }
                    this.cacheEnd.notifyAll();
                }
                return oldBlock;
            }
        }

        /**
         * Deletes one block and moves cacheStart to the next index if present, else to the lowest
         * remaining index. Example: removing 3 with 4 present sets cacheStart to 4 * blockSize.
         * When no blocks remain, both bounds become -1.
         */
        public ByteChunk removeBlock(int index) {
            synchronized (this) {
                ByteChunk removeBlock = this.blocks.get(index);
                if (removeBlock != null) {
                    this.blocks.delete(index);
                }

                if (blocks.get(index + 1) != null) {
                    long startPosition = (long) (index + 1) * blockSize;
                    this.cacheStart.set(startPosition);
                } else {
                    int currentMinIndex = Integer.MAX_VALUE;
                    int size = blocks.size();
                    for (int i = 0; i < size; i++) {
                        int keyAt = blocks.keyAt(i);
                        keyAt = keyAt < currentMinIndex ? keyAt : currentMinIndex;
                        currentMinIndex = keyAt;
                    }
                    if (currentMinIndex != Integer.MAX_VALUE) {
                        long currentStartPosition = (long) currentMinIndex * blockSize;
                        cacheStart.set(currentStartPosition);
                        OttLog.error("AliYkMemorySourceManager", "min currentStartPosition:-->[" + cacheStart.get());
                    } else if (size == 0) {
                        cacheStart.set(-1);
                        cacheEnd.set(-1);
                    }
                }
                return removeBlock;
            }
        }

        /**
         * Recycles every block starting before position, from the lowest index up. It always works
         * at slot 0 because SparseArray keeps keys ascending. Example: blockSize 65536 and
         * position 200000 drop blocks 0–3 and keep block 4 at 262144. Positions up to one block
         * are ignored, and cacheStart and cacheEnd are not updated.
         */
        void evictBefore(long position) {
            if (position <= blockSize) {
                return;
            }
            synchronized (this) {
                int size = blocks.size();
                for (int i = 0; i < size; i++) {
                    ByteChunk block = blocks.valueAt(0);
                    long startPosition = ((long) blocks.keyAt(0) * blockSize);
                    if (startPosition < position) {
                        blocks.removeAt(0);
                        ProxyErrorReporter.getInstance().recycleBlock(block);
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * Waits once, at most timeout ms, for putBlock to push cacheEnd past position, then
         * returns cacheEnd whether or not it moved. Per Object.wait, a timeout of 0 waits until
         * notified.
         */
        long waitForEnd(long position, long timeout) {
            synchronized (cacheEnd) {
                if (cacheEnd.get() <= position) {
                    try {
                        cacheEnd.wait(timeout);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return cacheEnd.get();
            }
        }

        /**
         * Returns every chunk to the pool. The window bounds and fileLength are left for clear to
         * reset.
         */
        void clearBlocks() {
            synchronized (this) {
                int size = blocks.size();
                for (int i = 0; i < size; i++) {
                    ByteChunk block = blocks.valueAt(0);
                    blocks.removeAt(0);
                    ProxyErrorReporter.getInstance().recycleBlock(block);
                }
            }
        }
    }
}
