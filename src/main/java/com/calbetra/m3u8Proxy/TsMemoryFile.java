/*
 * Holds one TS segment in memory as an ordered list of pool blocks, filled by writeData and read
 * back sequentially by readData. writeData appends at the downloaded count, taking fresh blocks
 * from TsMemoryPool and waiting on the owning TsMemoryCache, or on itself when there is no owner,
 * while none are free; it stops once the file is closed or checkIndex no longer accepts its index.
 * close hands the file to the owner's cache and then returns the blocks to the pool, deferring
 * that while paused, and saveToExb moves the bytes into ExtendedBufferStore and frees the blocks.
 * Block list, downloaded, closed and paused are changed under this object's monitor.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.ProxyException.ProxyTsReadException;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class TsMemoryFile {
    /**
     * Byte i of the segment lives in block i / blockSize at offset i % blockSize; writeData fills
     * only the last block and appends another once it is full.
     */
    public ArrayList<MemoryBlock> blocks = new ArrayList<>();
    public String contentType = null;
    public boolean aborted = false;
    /**
     * Consulted by checkIndex only when there is no owner: writes then count only for this index.
     */
    public int allowedIndex = 0;
    public boolean flushed = false;
    public boolean loading = false;
    public Map<String, String> headers = new ConcurrentHashMap<>();
    public boolean failed = false;
    public int retryCount = 0;
    public int index = -1;
    /**
     * Stays -1 until set; isComplete needs it positive and equal to downloaded.
     */
    public int size = -1;
    public int pending = 0;
    /**
     * Bytes written so far, which is both the next write position and the limit for readData; set
     * to -1 once the blocks are released after close, so reads then return 0.
     */
    public int downloaded = 0;
    public int errorCode = 0;
    public int priority = 0;
    public int speed = 0;
    public int hits = 0;
    public int lastError = 0;
    public long lastAccess = 0;
    public String label = "";
    public int bufferLevel = 0;
    public boolean prefetched = false;
    public boolean closed = false;
    public boolean paused = false;
    /**
     * Total time writeData has spent waiting for a block; without an owner it stops waiting once
     * this reaches 3000 ms.
     */
    public long waitMillis = 0;
    public String sourceUrl = null;
    public long startTime;
    public Map<String, List<String>> responseHeaders = null;
    public String redirectUrl = null;
    public String etag = null;
    public int realIndex = -1;
    public boolean reusable = false;
    public String exbName = null;
    public boolean cancelled = false;
    public boolean written = false;
    public boolean endOfStream = false;
    public int seekCount = 0;
    public long startOffset = 0;
    public long bytesWritten = 0;
    public long endTime = 0;
    // The download's report: its error code, figures and where the bytes came from.
    public String errorExtra = null;
    public Map<String, String> stats = null;
    public String deviceId = "";
    public int downloadCost = 0;
    public long connectCost = 0;
    public int pp2pBytes = 0;
    public int pcdnBytes = 0;
    /**
     * Position of the next readData; it only moves forward.
     */
    private int readOffset = 0;
    /**
     * May be null, in which case allowedIndex and short self-waits take the owner's place.
     */
    private final TsMemoryCache owner;

    public TsMemoryFile(TsMemoryCache _mgr, int _index) {
        this.owner = _mgr;
        this.index = _index;
        this.realIndex = _index;
    }

    @Override
    public String toString() {
        return "[ts index=" + this.index + ", size=" + this.size + ", down=" + this.downloaded + " ,realIndex=" + this.realIndex + "]";
    }

    /**
     * A size of 0 or -1 never counts as complete, even with nothing left to download.
     */
    public boolean isComplete() {
        return this.size > 0 && this.size == this.downloaded;
    }

    /**
     * Asks the owner whether this write, tagged with index, still belongs to this file; without an
     * owner only allowedIndex matches.
     */
    private boolean checkIndex(int index) {
        if (this.owner != null) {
            return this.owner.matchesRequest(this, index);
        }
        return this.allowedIndex == index;
    }

    /**
     * Appends size bytes from data starting at start and returns how many were stored, or -1 when
     * the arguments fall outside data. The count can be short when the file closes, the index
     * stops matching, or no block is obtained; offset is only passed on to TsMemoryPool.acquire.
     */
    public int writeData(int offset, byte[] data, int start, int size, int index) {
        int writeCount;
        if (data != null && start >= 0 && size >= 0 && start + size <= data.length) {
            writeCount = 0;
            int len = size;
            int copyOffset = start;
            // Work on a local cursor and publish it to downloaded only when stopping, so readData
            // never sees bytes that are not yet copied.
            int writeIndex = this.downloaded;
            while (len > 0 && !this.closed) {
                // Room left in the last block; with a block size of 1000 and three blocks holding
                // 2500 bytes, free is 500.
                int free = (this.blocks.size() * TsMemoryPool.getBlockSize()) - writeIndex;
                MemoryBlock block;
                if (free == 0) {
                    // the last block is full: wait until the pool hands out a new one
                    long startTime = System.currentTimeMillis();
                    block = null;
                    while (true) {
                        if (checkIndex(index) && !this.closed) {
                            block = TsMemoryPool.acquire(offset);
                            if (block == null) {
                                if (this.owner != null) {
                                    // First let the owner try to free memory; if it cannot, or a
                                    // second acquire still finds none, wait up to a second on the
                                    // owner's monitor, add the time to waitMillis and try again.
                                    if (!this.owner.findMoreAvailableMemory() || (block = TsMemoryPool.acquire(offset)) == null) {
                                        synchronized (this.owner) {
                                            try {
                                                this.owner.wait(1000L);
                                            } catch (Throwable th) {
                                            }
                                        }
                                        long endTime = System.currentTimeMillis();
                                        this.waitMillis = endTime - startTime + this.waitMillis;
                                        startTime = endTime;
                                        continue;
                                    }
                                } else {
                                    // Without an owner, retry every 50 ms until 3000 ms of waiting
                                    // have built up across calls, then fall through with no block.
                                    if (this.waitMillis < 3000L) {
                                        OttLog.debug("TsMemoryFile", "ERROR!!! No memory for prealod first TS");
                                        synchronized (this) {
                                            try {
                                                wait(50L);
                                            } catch (Throwable th) {
                                            }
                                        }
                                        long endTime = System.currentTimeMillis();
                                        this.waitMillis = endTime - startTime + this.waitMillis;
                                        startTime = endTime;
                                        continue;
                                    }
                                    OttLog.debug("TsMemoryFile", "ERROR!!! No available memory for prealod first TS");
                                }
                            }
                        }
                        // No block: record the bytes already written if the write still counts,
                        // and return the partial count.
                        if (block == null) {
                            if (checkIndex(index) && !this.closed) {
                                synchronized (this) {
                                    this.downloaded = writeIndex;
                                }
                            }
                            return writeCount;
                        }
                        // Recheck after acquiring, since the file may have closed or the index
                        // moved while waiting; a block that can no longer be used goes straight
                        // back to the pool.
                        if (!this.closed && checkIndex(index)) {
                            synchronized (this) {
                                this.blocks.add(block);
                            }
                            free = TsMemoryPool.getBlockSize();
                            break;
                        }
                        TsMemoryPool.release(block);
                        return writeCount;
                    }
                } else {
                    synchronized (this) {
                        if (this.closed) {
                            break;
                        }
                        block = this.blocks.get(this.blocks.size() - 1);
                    }
                }
                // Continuing the example, writeIndex 2500 gives offset 500 in the third block; a
                // new block always starts at offset 0.
                int blockOffset = writeIndex % TsMemoryPool.getBlockSize();
                // Copy the smaller of what is left to write and the room in this block.
                int writeLen = free;
                if (len <= free) {
                    writeLen = len;
                }
                // Checking closed under the same lock that close uses keeps the copy from landing
                // in a block after close has taken it for release.
                synchronized (this) {
                    if (this.closed) {
                        break;
                    }
                    System.arraycopy(data, copyOffset, block.getData(), blockOffset, writeLen);
                }
                writeCount += writeLen;
                copyOffset += writeLen;
                len -= writeLen;
                writeIndex += writeLen;
            }
            synchronized (this) {
                if (!this.closed) {
                    this.downloaded = writeIndex;
                }
            }
        } else {
            writeCount = -1;
        }
        return writeCount;
    }

    /**
     * Returns false when a name is already recorded or the store returns null. On success the
     * returned name is kept and every block goes back to the pool, so the bytes then live only in
     * the store; downloaded is left unchanged.
     */
    public boolean saveToExb(int saveIndex) {
        synchronized (this) {
            if (this.exbName != null) {
                OttLog.info("TsMemoryFile", "already saved to exb, name=" + this.exbName);
                return false;
            }
        }
        // Called outside the lock with this file, while its blocks are still in place.
        String saveFile = ExtendedBufferStore.saveSegment(saveIndex, this);
        if (saveFile != null) {
            ArrayList<MemoryBlock> blocks2 = new ArrayList<>();
            synchronized (this) {
                this.exbName = saveFile;
                blocks2.addAll(this.blocks);
                this.blocks.clear();
            }
            int leng = blocks2.size();
            for (int i = 0; i < leng; i++) {
                TsMemoryPool.release(blocks2.get(i));
            }
        }
        return saveFile != null;
    }

    /**
     * Only the first call goes further; later calls return at once.
     */
    public void close() {
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.closed = true;
        }
        if (this.owner != null) {
            // The owner receives the file before any block is released, while its bytes are still
            // readable.
            this.owner.saveTsToCache(this);
        }
        ArrayList<MemoryBlock> releaseList;
        synchronized (this) {
            // If paused, keep the blocks and unpause in 10 seconds; setPaused(false) on a closed
            // file then releases them the same way.
            if (!this.paused) {
                releaseList = new ArrayList<>();
                releaseList.addAll(this.blocks);
                this.blocks.clear();
                this.downloaded = -1;
            } else {
                // still paused: unpause later so the blocks get released then
                TaskExecutor.schedule(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        TsMemoryFile.this.setPaused(false);
                        return null;
                    }
                }, 10L, TimeUnit.SECONDS);
                releaseList = null;
            }
        }
        if (releaseList != null) {
            // Blocks are returned to the pool outside the lock, after being detached from the list
            // under it.
            int leng = releaseList.size();
            for (int i = 0; i < leng; i++) {
                TsMemoryPool.release(releaseList.get(i));
            }
            releaseList.clear();
        }
        if (this.owner != null) {
            // The owner is told last, after the blocks are released or their release is scheduled.
            this.owner.onTsFinished(this);
        }
    }

    /**
     * Does nothing when the flag is unchanged. Unpausing a closed file releases its blocks as
     * close would; any other change only records the flag.
     */
    public void setPaused(boolean pause) {
        ArrayList<MemoryBlock> releaseList;
        synchronized (this) {
            if (this.paused == pause) {
                return;
            }
            this.paused = pause;
            if (!pause && this.closed) {
                releaseList = new ArrayList<>();
                releaseList.addAll(this.blocks);
                this.blocks.clear();
                this.downloaded = -1;
            } else {
                releaseList = null;
            }
            if (releaseList == null) {
                return;
            }
        }
        int leng = releaseList.size();
        for (int i = 0; i < leng; i++) {
            TsMemoryPool.release(releaseList.get(i));
        }
        releaseList.clear();
    }

    /**
     * Copies up to readSize bytes from readOffset, capped at downloaded, into data at off, and
     * advances readOffset by what was copied. Returns 0 when readSize is 0, data is null or
     * nothing new is written; throws ProxyTsReadException when the start block is missing or a
     * copy fails.
     */
    public int readData(byte[] data, int off, int readSize) throws IOException {
        int rd = 0;
        if (readSize != 0 && data != null) {
            synchronized (this) {
                if (this.readOffset < this.downloaded) {
                    int blockSize = TsMemoryPool.getBlockSize();
                    // With downloaded 2500, readOffset 2000 and readSize 1000, rd becomes 500.
                    if (readSize > this.downloaded - this.readOffset) {
                        rd = this.downloaded - this.readOffset;
                    } else {
                        rd = readSize;
                    }
                    // With a block size of 1000, readOffset 2300 starts in block 2 at remainder
                    // 300.
                    int startBlock = this.readOffset / blockSize;
                    int remainder = this.readOffset % blockSize;
                    if (startBlock < this.blocks.size()) {
                        MemoryBlock block = this.blocks.get(startBlock);
                        if (block != null && block.getData() != null) {
                            // The whole range fits in the start block: one copy and done.
                            if (remainder + rd <= blockSize) {
                                try {
                                    System.arraycopy(block.getData(), remainder, data, off, rd);
                                } catch (Throwable e) {
                                    throw new ProxyTsReadException(e, "99783", this.headers);
                                }
                                this.readOffset += rd;
                                return rd;
                            }
                            // the requested range spans several blocks
                            int copyOffset = blockSize - remainder;
                            int current = this.readOffset;
                            try {
                                System.arraycopy(block.getData(), remainder, data, off, copyOffset);
                            } catch (Throwable e) {
                                throw new ProxyTsReadException(e, "99783", this.headers);
                            }
                            current += copyOffset;
                            int dataOffset = off + copyOffset;
                            int restLength = rd - copyOffset;
                            // With rd 2500 and copyOffset 700, restLength is 1800, so two more
                            // blocks are read: a full 1000 and a last 800. When restLength is a
                            // multiple of the block size, lastLength is 0 and the last block is
                            // copied whole.
                            int lastLength = restLength % blockSize;
                            int readBlock = (restLength + blockSize - 1) / blockSize;
                            int readLen = copyOffset;
                            for (int i = 1; i <= readBlock; i++) {
                                // Blocks missing from the list or without data are skipped, so
                                // readLen and readOffset grow only by the bytes actually copied.
                                if (startBlock + i < this.blocks.size()) {
                                    MemoryBlock next = this.blocks.get(startBlock + i);
                                    if (next != null && next.getData() != null) {
                                        int copyLen;
                                        if (i == readBlock && lastLength != 0) {
                                            copyLen = lastLength;
                                        } else {
                                            copyLen = blockSize;
                                        }
                                        try {
                                            System.arraycopy(next.getData(), 0, data, dataOffset, copyLen);
                                            current += copyLen;
                                            dataOffset += copyLen;
                                            readLen += copyLen;
                                        } catch (Throwable e) {
                                            throw new ProxyTsReadException(e, "99783", this.headers);
                                        }
                                    }
                                }
                            }
                            this.readOffset = current;
                            return readLen;
                        }
                    }
                    // Reached when the start block is beyond the list or has no data although
                    // downloaded says bytes exist, for example after saveToExb has released the
                    // blocks.
                    throw new ProxyTsReadException("Memory stream exception2: offset" + this.readOffset + ", download size=" + this.downloaded, "99778", this.headers);
                }
            }
        }
        return rd;
    }
}
