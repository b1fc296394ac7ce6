/*
 * Buffers one TS segment in memory and serves it as an InputStream while a background task
 * downloads it. The constructor starts readStreamToBuffer on TaskExecutor. That method reads from
 * a P2P source or an HTTP response, packs the bytes into 32 KB BufferChunks keyed by their byte
 * offset in the segment, and wakes a reader waiting on that offset. Each read looks up the chunk
 * covering readPosition and waits up to 1000 ms on waitLock for it to arrive. startSupply can
 * start a second download from the cached byte count that feeds the same chunk list; a chunk is
 * skipped if a held chunk already covers its start offset. closed and endReached stop both
 * download loops.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class TsMemoryHighStream extends InputStream {
    private final byte[] singleByte = new byte[1];
    /**
     * Size in bytes of each chunk and of the read array, 32768 as set in the static block; supply
     * offsets are rounded down to a multiple of it.
     */
    private static int bufferSize;
    /**
     * Offset in the segment of the next byte handed to a caller; only read and read(byte[], ...)
     * move it, and only by bytes actually copied.
     */
    int readPosition;
    private String logTag;
    private HttpNetTool.RequestWrapper httpWrapper;
    private IP2p.ITsData p2pData;
    private TsMemoryCache downloadTask;
    private TsMemoryFile tsInfo;
    private int startOffset;
    private boolean p2pMode;
    /**
     * Chunks in the order they were added, not sorted by offset; findChunk scans all of them and
     * drops any that lie wholly before the requested offset.
     */
    LinkedList<BufferChunk> chunks;
    /**
     * Offset a reader is blocked on, set under waitLock so that a newly added chunk can tell
     * whether it covers that offset.
     */
    private int waitIndex;
    private Object waitLock;
    /**
     * Set when the last byte of the segment has been buffered, or on close; both download loops
     * exit when they see it.
     */
    private boolean endReached;
    private boolean closed;
    /**
     * Bytes received so far by the main download, counted per read rather than per chunk and
     * starting at the resumed count; startSupply compares it with lastOffset and tsInfo.size.
     */
    private int downloadOffset;
    /**
     * Snapshot of downloadOffset taken by startSupply before its wait, so any growth during the
     * wait shows the main download is progressing.
     */
    private int lastOffset;
    /**
     * The main download notifies this lock after each read that passes lastOffset, which cuts
     * short startSupply's 128 ms wait.
     */
    private Object notifyLock;
    /**
     * When true and tsInfo.downloaded is positive, the main download numbers its chunks from that
     * cached byte count instead of from 0.
     */
    private boolean resumeFromCache;


    static {
        bufferSize = 32 * 1024;
    }

    public TsMemoryHighStream(TsMemoryCache down, HttpNetTool.RequestWrapper httpWrapper, IP2p.ITsData p2pData, int startOffset, TsMemoryFile info, boolean p2pMode, boolean resumeFromCache) {
        logTag = "TsMemoryHighStream";
        downloadTask = null;
        this.p2pMode = false;
        this.httpWrapper = null;
        this.p2pData = null;
        this.startOffset = 0;
        chunks = new LinkedList<BufferChunk>();
        waitIndex = 0;
        waitLock = new Object();
        endReached = false;
        closed = false;
        downloadOffset = 0;
        lastOffset = 0;
        notifyLock = new Object();
        this.resumeFromCache = false;
        readPosition = 0;

        this.closed = false;
        this.endReached = false;
        this.chunks.clear();
        this.downloadTask = down;
        this.httpWrapper = httpWrapper;
        this.p2pData = p2pData;
        this.startOffset = startOffset;
        this.p2pMode = p2pMode;
        this.tsInfo = info;
        this.resumeFromCache = resumeFromCache;
        // Launched last, after every field is assigned, because readStreamToBuffer reads p2pMode,
        // both sources, tsInfo and startOffset.
        startDownloadThread();
    }

    /**
     * Runs readStreamToBuffer on TaskExecutor. An IOException from it, or a failure to submit the
     * task, is only printed, and whatever chunks were buffered stay in place.
     */
    private void startDownloadThread() {
        try {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        readStreamToBuffer();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides on a worker thread whether a second download of this segment is worth starting. When
     * computeBuffer exceeds ProxyConfig.supplyBufferThreshold, it waits up to 128 ms for the main
     * download to advance. It returns without supplying if the segment is complete, or if the time
     * to finish at the average speed leaves more than 200 to spare against the buffer. In every
     * other case it calls downloadTsSupply, unless downloadOffset already equals tsInfo.size.
     */
    public void startSupply(final String url, final boolean isLive, final String vid, final String def, final boolean usedns) {
        try {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        long buffer = downloadTask.computeBuffer();
                        long position = 0;
                        if (buffer > ProxyConfig.supplyBufferThreshold) {
                            lastOffset = downloadOffset;
                            try {
                                synchronized (notifyLock) {
                                    // Ended early by the main download's notify after a read;
                                    // otherwise it times out after 128 ms, and any exception from
                                    // the wait is ignored.
                                    notifyLock.wait(128L);
                                }
                            } catch (Exception ignored) {
                            }

                            if (downloadOffset > lastOffset) {
                                if (downloadOffset == tsInfo.size) {
                                    OttLog.debug(logTag, "readContentToStreamSupply: index:" + tsInfo.index + ", triggerSupplyCount=" + tsInfo.seekCount + " download finish");
                                    return;
                                } else {
                                    long nowLoadoffset = downloadOffset;
                                    long fileSize = tsInfo.size - nowLoadoffset;
                                    long useTime = System.currentTimeMillis() - tsInfo.startTime;
                                    if (useTime > 0) {
                                        // Bytes per millisecond since tsInfo.startTime, using
                                        // integer division. Example: 1,000,000 bytes after 2000 ms
                                        // gives 500, and 500,000 bytes left gives needTime 1000. A
                                        // buffer of 1500 then leaves 500, which is above 200, so
                                        // the task returns without supplying.
                                        long historySpeed = nowLoadoffset / useTime; //下载历史平均速度
                                        long downSize = nowLoadoffset - lastOffset; // ms中下载size
                                        // historySpeed is 0 when fewer bytes than milliseconds
                                        // have passed; then, as with zero elapsed time, position
                                        // falls back to calcBufferedOffset.
                                        if (historySpeed > 0) {
                                            long needTime = fileSize / historySpeed;
                                            if (buffer - needTime > 200) {
                                                OttLog.debug(logTag, "readContentToStreamSupply: index:" + tsInfo.index + ", triggerSupplyCount=" + tsInfo.seekCount +
                                                        ", buffer=" + buffer + ", needTime=" + needTime + ", notDownBuf=" + fileSize + ", historySpeed=" + historySpeed + ", downSize=" +
                                                        downSize + ", useTime=" + useTime + ", needsupply false");
                                                return;
                                            } else {
                                                position = calcSupplyOffset(historySpeed);
                                            }
                                        } else {
                                            position = calcBufferedOffset();
                                        }
                                    } else {
                                        position = calcBufferedOffset();
                                    }
                                }
                            } else if (lastOffset == tsInfo.size) {
                                OttLog.debug(logTag, "readContentToStreamSupply: index:" + tsInfo.index
                                        + ", triggerSupplyCount=" + tsInfo.seekCount
                                        + ", isLive=" + isLive
                                        + ", videoId=" + vid
                                        + ", videoQua=" + def
                                        + ", useHttpDsn=" + usedns + ", download finish");
                                return;
                            } else {
                                position = calcBufferedOffset();
                            }

                        } else {
                            position = calcBufferedOffset();
                        }
                        OttLog.debug(logTag, "readContentToStreamSupply: index:" + tsInfo.index + ", triggerSupplyCount=" + tsInfo.seekCount + ", buffer=" + buffer +
                                ", realDownOffset=" + position + ", isLive=" + isLive + ", needsupply=" + (downloadOffset < tsInfo.size) +
                                ", videoId=" + vid + ", videoQua=" + def + ", useHttpDsn=" + usedns + ", downUrl=" + url);
                        // A segment already fully read by the main download needs no supply.
                        if (downloadOffset != tsInfo.size) {
                            downloadTsSupply(url, isLive, vid, def, usedns, tsInfo.seekCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds downloadOffset down to a multiple of bufferSize. Example: 100000 minus 100000 % 32768
     * (1696) gives 98304.
     */
    private long calcBufferedOffset() {
        long res = downloadOffset;
        res -= (res % bufferSize);
        return res;
    }

    /**
     * Projects downloadOffset forward by bps times tsInfo.endTime capped at 300, then rounds down
     * to a multiple of bufferSize. Example: bps 500, endTime 1000 and downloadOffset 100000 give
     * 500*300+100000 = 250000, aligned to 229376.
     */
    private long calcSupplyOffset(long bps) {
        long t = (tsInfo.endTime <= 300) ? tsInfo.endTime : 300;

        bps *= t;
        bps += downloadOffset;

        long pos = bps;
        pos -= (pos % bufferSize);
        return pos;
    }

    /**
     * Main download loop. It uses P2pTsInputStream from startOffset when p2pMode is set and
     * p2pData exists, otherwise the HTTP response, and returns at once if neither fits or tsInfo
     * is null. Reads fill the shared data array until it holds bufferSize bytes or the source
     * ends; the batch is then stored as one chunk at offset downloaded. The loop stops when
     * checkIndexAllowed rejects the index, on close, at the segment end, at end of stream, or on
     * the first exception of any kind.
     */
    private void readStreamToBuffer() throws IOException {
        BufferedInputStream bin;
        if (p2pMode && (p2pData != null) && (tsInfo != null)) {
            bin = new BufferedInputStream(new P2pTsInputStream(p2pData, startOffset));
        } else if (httpWrapper != null && !p2pMode && tsInfo != null) {
            bin = new BufferedInputStream(HttpNetTool.getInputStream(httpWrapper), bufferSize);
        } else {
            OttLog.debug(logTag, "readStreamToBuffer enter faild");
            return;
        }

        byte[] data = new byte[bufferSize];
        int contentLength = tsInfo.size;
        int downloaded = 0;
        // Resumes only if asked to and the cache holds bytes. Chunk offsets then start at
        // tsInfo.downloaded; in this method startOffset only positions the P2P stream.
        if (tsInfo.downloaded > 0 && resumeFromCache) {
            downloaded = tsInfo.downloaded;
        }
        downloadOffset = downloaded;

        int timeout = 0;
        int restCount = 0;
        while (downloadTask.checkIndexAllowed(tsInfo.index) && !closed) {
            try {
                if (endReached || closed) {
                    break;
                }

                // Reads into the free tail of data, so partial reads accumulate; restCount is how
                // much of data is already filled.
                int readCount = bin.read(data, restCount, bufferSize - restCount);

                if (readCount >= 0) {
                    // Counted on every read so that startSupply sees progress before a full chunk
                    // is stored.
                    downloadOffset += readCount;
                    if (downloadOffset > lastOffset) {
                        synchronized (notifyLock) {
                            notifyLock.notify();
                        }
                    }
                    restCount += readCount;
                    // Keeps filling until 32 KB are gathered. A read of 0 bytes does not continue,
                    // so what has been gathered is handed on as a shorter chunk, and an empty
                    // batch adds nothing. Example: reads of 20000 and 12768 bytes fill 32768 and
                    // produce one chunk.
                    if (restCount < bufferSize && readCount > 0) {
                        if (DebugFlags.debug) {
                        }
                        continue;
                    }
                    readCount = restCount;
                    restCount = 0;
                } else {
                    // mark eof
                    if (restCount > 0) {
                        readCount = restCount;
                        restCount = 0;
                    } else {
                        readCount = -1;
                    }
                }

                if (DebugFlags.debug) {
                }

                if (readCount > 0) {
                    // A chunk that ends exactly at tsInfo.size marks the end before it is added.
                    if ((downloaded + readCount) == tsInfo.size) {
                        endReached = true;
                    }
                    // addByteBuffer copies len bytes into the new chunk, which is why data can be
                    // reused for the next batch. ByteBuffer.wrap starts at position 0, so the copy
                    // takes the batch from its start.
                    addByteBuffer(ByteBuffer.wrap(data), downloaded, readCount);
                    downloaded += readCount;
                    if (downloaded == tsInfo.size) {
                        endReached = true;
                        break;
                    } else if (tsInfo.downloaded == tsInfo.size) {
                        endReached = true;
                        break;
                    } else {
                        continue;
                    }
                }

                if (readCount < 0) {
                    break;
                }
            } catch (Exception e) {
                timeout++;
                OttLog.verbose(logTag, "readStreamToBuffer: tsIndex(" + tsInfo.index + "); read count=" + downloaded
                        + "; timeout count=" + timeout);
                break;
            }

        }

        if (bin != null) {
            try {
                CommonUtils.closeQuietly(bin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        OttLog.verbose(logTag, "readStreamToBuffer: tsIndex(" + tsInfo.index + ") startOffset=" + startOffset
                + ", readCount=" + downloaded + "; contentLength=" + contentLength + ", finish:" + (downloaded == contentLength));
    }

    /**
     * Uses the same batching as readStreamToBuffer for a supply stream whose first byte sits at
     * startoffset, but does not touch downloadOffset. A chunk is dropped by addByteBuffer when a
     * held chunk already covers its start offset. A startoffset of 0 or below numbers chunks from
     * 0.
     */
    private void readStreamToBufferSupply(BufferedInputStream btout, int startoffset, int param) throws IOException {
        String str = logTag + " " + param;

        byte[] data = new byte[bufferSize];
        int contentLength = tsInfo.size;
        int downloaded = 0;
        int timeout = 0;
        int restCount = 0;
        if (startoffset > 0) {
            downloaded = startoffset;
        }

        while (downloadTask.checkIndexAllowed(tsInfo.index) && !closed) {
            try {
                if (endReached || closed) {
                    break;
                }

                int readCount = btout.read(data, restCount, bufferSize - restCount);

                if (readCount >= 0) {
                    restCount += readCount;
                    if (restCount < bufferSize && readCount > 0) {
                        if (DebugFlags.debug) {
                        }
                        continue;
                    }
                    readCount = restCount;
                    restCount = 0;
                } else {
                    // mark eof
                    if (restCount > 0) {
                        readCount = restCount;
                        restCount = 0;
                    } else {
                        readCount = -1;
                    }
                }

                if (DebugFlags.debug) {
                }

                if (readCount > 0) {
                    if ((downloaded + readCount) == tsInfo.size) {
                        endReached = true;
                    }
                    addByteBuffer(ByteBuffer.wrap(data), downloaded, readCount);
                    downloaded += readCount;
                    if (downloaded == tsInfo.size) {
                        endReached = true;
                        break;
                    } else if (tsInfo.downloaded == tsInfo.size) {
                        endReached = true;
                        break;
                    } else {
                        continue;
                    }
                }

                if (readCount < 0) {
                    break;
                }
            } catch (SocketTimeoutException e) {
                timeout++;
                OttLog.verbose(str, "readStreamToBufferSupply: tsIndex(" + tsInfo.index + "); read count=" + downloaded
                        + "; timeout count=" + timeout);
                if (timeout >= ProxyConfig.maxReadTimeoutCount) {
                    throw e;
                }
                continue;
            }
        }

        if (btout != null) {
            try {
                CommonUtils.closeQuietly(btout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        OttLog.verbose(str, "readStreamToBufferSupply: tsIndex(" + tsInfo.index + ") startOffset=" + startoffset
                + ", readCount=" + downloaded + "; contentLength=" + contentLength + ", finish:" + (downloaded == contentLength));
    }

    /**
     * Records the wanted offset in waitIndex and sleeps on waitLock for at most timeout ms. The
     * bounded wait matters: a chunk added between the caller's findChunk and this wait sends no
     * wake-up, and the next findChunk picks it up after the timeout.
     */
    private void waitForData(int timeout, int index) {
        try {
            synchronized (waitLock) {
                waitIndex = index;
                waitLock.wait(timeout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wakes every waiter when the chunk spanning offset to offset+length-1 covers waitIndex.
     * Example: a chunk of 32768 bytes at 65536 wakes a reader waiting for 70000 but not one
     * waiting for 98304.
     */
    private void notifyIfWaiting(int offset, int length) {
        try {
            synchronized (waitLock) {
                if (waitIndex >= offset && waitIndex < (offset + length)) {
                    waitLock.notifyAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from both download loops under this object's lock. The chunk is stored only when no
     * existing chunk covers its start offset; otherwise it is logged and discarded.
     */
    public synchronized int addByteBuffer(ByteBuffer buff, int offset, int len) {
        int flag = 0;
        if (!containsOffset(offset)) {
            BufferChunk bc = new BufferChunk(buff, offset, len);
            chunks.add(bc);
            if (waitIndex >= offset && waitIndex < (offset + len)) {
                notifyIfWaiting(offset, len);
            }
        } else {
            OttLog.verbose(logTag, "addByteBuffer: tsIndex(" + tsInfo.index + ")  contentLength=" + tsInfo.size
                    + "; mbegin=" + offset + ", size=" + len + ", is exist");
        }
        return flag;
    }


    /**
     * Returns the chunk covering offset, or null. While scanning, it removes chunks that end at or
     * before offset, which is how consumed data is freed; chunks starting after offset are kept.
     * The found chunk's buffer is advanced so its next byte is the one at offset. Example: a chunk
     * at 65536 with 32768 remaining, asked for 70000, skips 4464 bytes and is left at 70000 with
     * 28304 remaining.
     */
    public synchronized BufferChunk findChunk(int offset) {
        BufferChunk target = null;
        Iterator<BufferChunk> iter = chunks.iterator();
        while (iter.hasNext()) {
            BufferChunk bc = iter.next();
            if (bc.offset > offset) {
                continue;
            }

            if (offset < (bc.offset + bc.remaining)) {
                target = bc;
                break;
            } else {
                iter.remove();
            }
        }

        if (target != null) {
            int seek = offset - target.offset;
            if (seek > 0) {
                target.buffer.position(target.buffer.position() + seek);
            }
            target.remaining = target.buffer.remaining();
            target.offset += seek;
        }

        return target;
    }

    /**
     * Applies the same coverage test as findChunk without removing or moving anything. Only the
     * start offset is tested, so a chunk that overlaps an existing one at a later byte is still
     * added.
     */
    private synchronized boolean containsOffset(int offset) {
        boolean offsetIn = false;
        for (BufferChunk bc : chunks) {
            if (bc.offset > offset) {
                continue;
            }

            if (offset < (bc.offset + bc.remaining)) {
                offsetIn = true;
                break;
            }
        }

        return offsetIn;
    }

    /**
     * Copies up to dstRem bytes from the chunk covering begin. Returns the count copied, 0 when no
     * chunk covers begin even after the optional wait, and -1 for an empty chunk or any exception.
     * When the whole rest of a chunk is copied, its offset and remaining are left unchanged; the
     * next findChunk at begin+remaining then sees the chunk as passed and removes it.
     */
    private int readFromChunks(byte[] buf, int dstOffset, int dstRem, int begin, int timeout) {
        int len;

        try {
            BufferChunk src = findChunk(begin);
            if (src == null && timeout > 0) {
                waitForData(timeout, begin);
                src = findChunk(begin);
            }

            if (src != null) {
                int remaining = src.remaining;
                if (remaining > 0) {
                    if (dstRem < remaining) {
                        src.buffer.get(buf, dstOffset, dstRem);
                        src.remaining = src.buffer.remaining();
                        src.offset += dstRem;
                        len = dstRem;
                    } else {
                        src.buffer.get(buf, dstOffset, remaining);
                        len = remaining;
                    }
                } else {
                    len = -1;
                }
            } else {
                len = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            len = -1;
        }

        return len;
    }

    /**
     * Tries without waiting first, then once more with a wait of timeout ms if nothing was copied
     * or an error occurred.
     */
    private int readWithWait(byte[] b, int dstOffset, int dstRem, int read, int timeout) {
        int len = readFromChunks(b, dstOffset, dstRem, read, 0);
        if (len <= 0) {
            len = readFromChunks(b, dstOffset, dstRem, read, timeout);
        }

        return len;
    }

    @Override
    public void close() throws IOException {
        // Both flags stop the download loops at their next check, and closed also ends the retry
        // loop in read(). Chunks are cleared under this object's lock, the same lock addByteBuffer
        // and findChunk hold.
        endReached = true;
        closed = true;
        synchronized (this) {
            this.chunks.clear();
        }
    }

    /**
     * Shuts down the same way as close, plus a log line with the segment index.
     */
    public void forceClose() {
        endReached = true;
        closed = true;
        synchronized (this) {
            this.chunks.clear();
        }
        OttLog.debug(logTag, "forceClose tsIndex=" + tsInfo.index);
    }

    /**
     * Waits until a byte arrives, and yields -1 once the stream is closed, the segment end is
     * reached or a read fails. `readPosition` advances only when a byte was copied.
     */
    @Override
    public int read() {
        int b = -1;
        int c = 0;
        // Keeps retrying 1000 ms waits while nothing is copied; a -1 from readWithWait also ends
        // the loop.
        while (c == 0 && !closed && readPosition < tsInfo.size) {
            c = readWithWait(singleByte, 0, 1, readPosition, 1000);
        }
        if (c > 0) {
            readPosition += c;
            b = singleByte[0] & 0xFF;
        }
        return b;
    }

    /**
     * Returns 0 when nothing arrives within 1000 ms, and -1 on a read error or past the segment's
     * end. The position moves only by bytes actually copied.
     */
    @Override
    public int read(byte[] b, int dstOffset, int dstRem) throws IOException {
        if (readPosition >= tsInfo.size) {
            return -1;
        }
        int len = readWithWait(b, dstOffset, dstRem, readPosition, 1000);
        if (len > 0) {
            readPosition += len;
        }

        return len;
    }

    /**
     * Runs a second download of the segment from tsInfo.downloaded rounded down to a multiple of
     * bufferSize. For VOD with vid and def set and p2pMode off, it first tries the P2P source for
     * the mapped index, if every P2P switch, the domain and the buffer against
     * ProxyConfig.p2pBufferThreshold allow it. It keeps that source only if its size matches
     * tsInfo.size; otherwise it opens an HTTP Range request from the aligned offset. It returns
     * without reading if url or tsInfo is null, the request fails, or the index is no longer
     * allowed.
     */
    private void downloadTsSupply(String url, boolean isLive, String vid, String def, boolean usedns, final int param) {
        if (tsInfo == null || url == null) {
            return;
        }
        String str = logTag + " " + param;

        HttpNetTool.RequestWrapper privateP2pWrapper = null;
        IP2p.ITsData privateP2pTsData = null;
        BufferedInputStream privateP2pInputStream = null;

        boolean isPp2p = false;
        // URLs containing either marker are never sent to P2P.
        if (url != null && (url.indexOf("ccode=0902&") > 0 || url.indexOf("/ad/") > 0)) {
            isPp2p = true;
        }

        boolean isCurP2p = false;
        if (!isLive && vid != null && def != null && !p2pMode) {
            boolean isp2p = ProxyP2pUtil.isP2pEnabled();

            boolean isHostp2p = ProxyP2pUtil.isHostP2pEnabled();

            if (P2PCacheUtils.isCloseByUtdid()) {
                isp2p = false;
            }

            boolean isCurP2pOpen = false;
            if (!ProxyP2pUtil.isP2pClosed()) {
                isCurP2pOpen = true;
            }

            boolean isP2pDomain = false;

            if (isp2p && isHostp2p && ProxyP2pUtil.isP2pDomain()) {
                isP2pDomain = true;
            }

            long bf = downloadTask.computeBuffer();

            // 非P2P模式，并且含有P2P功能
            // 不是广告
            // 当前默认走P2P
            // 是P2P域名
            // buffer充足
            if (!p2pMode && isp2p && isHostp2p && !isPp2p && isCurP2pOpen && isP2pDomain && (bf > ProxyConfig.p2pBufferThreshold)) {
                int realVodIndex = downloadTask.getRealPp2pIndex(tsInfo.index);
                // The token joins vid, def, a digest of the URL's base name and the mapped index,
                // and is passed to getTsData.
                String token = vid
                        + "_" + def + "_"
                        + CommonUtils.digest(P2PCacheUtils.extractBaseName(url))
                        + "_" + realVodIndex;

                privateP2pTsData = P2pWrapper.getInstance().getTsData(realVodIndex, token); // 获取m3u8位对应的ts数据，但不知道文件真实大小
                OttLog.verbose(str, "downloadTsSupply: realVodIndex(" + realVodIndex + ")  privateP2pTsData=" + privateP2pTsData);
                if (privateP2pTsData != null) { // 通过判断文件大小,如果文件大小一致,说明是同一个视频
                    // A size of 0 or less, or one that differs from tsInfo.size, drops the P2P
                    // source, and HTTP is used instead.
                    int len = privateP2pTsData.getTsSize(500);
                    if (len > 0 && len == tsInfo.size) {
                        isCurP2p = true;
                    } else {
                        privateP2pTsData = null;
                    }
                    OttLog.verbose(str, "downloadTsSupply: tsIndex" + tsInfo.index + ", contentLenght=" + len
                            + ", mFileSize=" + tsInfo.size + ", dataFromP2p=" + isCurP2p + ", privateP2pTsData=" + privateP2pTsData);
                }
            }
        }

        int startOffset = tsInfo.downloaded;
        // Example: 70000 cached bytes give 70000 - 4464 = 65536, so supply chunks start on the
        // same 32 KB boundaries as a main download from 0.
        int alignedOffset = startOffset - (startOffset % bufferSize);
        if (alignedOffset < 0) {
            alignedOffset = 0;
        }

        if (!isCurP2p) {
            // httpNetworking(true) is matched by httpNetworking(false) on each HTTP exit below;
            // the P2P path calls neither.
            ProxyPreload.httpNetworking(true);
            Map<String, String> headers = new HashMap();
            headers.put("Range", "bytes=" + alignedOffset + "-");

            String httpUrl = url;
            // The listener stores the resolved IP in tsInfo.redirectUrl and reports
            // tsInfo.retryCount as the request index; it never cancels.
            HttpNetTool.netToolListener listener = new HttpNetTool.netToolListener() {
                @Override
                public void onIpObtain(String ip) {
                    OttLog.debug(logTag + " " + param, "downloadTsSupply: index(" + tsInfo.index + ") onIpObtain=" + ip);
                    tsInfo.redirectUrl = ip;
                }

                @Override
                public boolean isCancel() {
                    return false;
                }

                @Override
                public int getRequestIndex() {
                    return tsInfo.retryCount;
                }

                @Override
                public String getValueByKey(String key) {
                    return "true";
                }
            };
            privateP2pWrapper = HttpNetTool.request(httpUrl, addNoCacheHeaders(headers), listener, usedns);
            if (privateP2pWrapper == null) {
                OttLog.verbose(str, "downloadTsSupply: tsIndex" + tsInfo.index + ", mWrapper is return null");
                ProxyPreload.httpNetworking(false);
                return;
            }
        }

        if (!isCurP2p && !HttpNetTool.isResponseOk(privateP2pWrapper)) {
            try {
                HttpNetTool.disconnect(privateP2pWrapper);
            } catch (Exception ignored) {
            }
            OttLog.debug(str, "downloadTsSupply: index:" + tsInfo.index + ", dataFromP2p=" +
                    isCurP2p + " http code is not 200ok");
            ProxyPreload.httpNetworking(false);
            return;
        } else {
            if (isCurP2p) {
                privateP2pInputStream = new BufferedInputStream(new P2pTsInputStream(privateP2pTsData, alignedOffset));
            } else {
                privateP2pInputStream = new BufferedInputStream(HttpNetTool.getInputStream(privateP2pWrapper), bufferSize);
            }

            // The index may have been disallowed while connecting; then the stream and connection
            // are closed without reading.
            if (!downloadTask.checkIndexAllowed(tsInfo.index)) {
                CommonUtils.closeQuietly(privateP2pInputStream);
                if (privateP2pWrapper != null) {
                    try {
                        HttpNetTool.disconnect(privateP2pWrapper);
                    } catch (Exception ignored) {
                    }
                    ProxyPreload.httpNetworking(false);
                }
            } else {
                try {
                    readStreamToBufferSupply(privateP2pInputStream, alignedOffset, param);
                } catch (IOException e) {
                    // An IOException, including a rethrown read timeout, only closes the stream;
                    // the HTTP connection is still disconnected below.
                    e.printStackTrace();
                    CommonUtils.closeQuietly(privateP2pInputStream);
                }
                if (privateP2pWrapper != null) {
                    try {
                        HttpNetTool.disconnect(privateP2pWrapper);
                    } catch (Exception ignored) {
                    }
                    ProxyPreload.httpNetworking(false);
                }
            }
        }
        return;
    }

    /**
     * Adds no-cache headers and Connection: close to the given map and returns that same map.
     */
    private Map<String, String> addNoCacheHeaders(Map<String, String> headers) {
        headers.put("Cache-Control", "no-cache,no-store");
        headers.put("Pragma", "no-cache");
        headers.put("Connection", "close");
        return headers;
    }

    /**
     * Copy of one batch together with its segment offset. offset and remaining track the next
     * unread byte as findChunk and readFromChunks move the buffer; length and data keep the
     * original size and bytes.
     */
    class BufferChunk {
        public ByteBuffer buffer;
        public byte[] data;
        public int length;
        public int offset;
        public int remaining;

        public BufferChunk(ByteBuffer buff, int mbegin, int len) {
            offset = mbegin;
            length = len;
            data = new byte[length];
            // Copies from buff's current position, so the caller's array can be reused right
            // after.
            buff.get(data, 0, length);
            buffer = ByteBuffer.wrap(data);
            remaining = buffer.remaining();
        }
    }
}
