/*
 * Feeds one TS segment to a reader, taking bytes from a disk cache file when the bound
 * TsMemoryFile names one and otherwise from its in-memory blocks while the download is still
 * filling them. A producer binds the file with attachTsFile or replaceTsFile and notifies;
 * available() and read() wait on this object's monitor, which cancel() and close() also notify.
 * The lock on this guards which TsMemoryFile is bound, and the lock on the TsMemoryFile guards
 * copying out of it. Reads throw ProxyTsReadException once the stream is closed, marked in error
 * or the server has stopped, and return -2 once the segment is fully read or recycled.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ProxyException.ProxyTsReadException;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * InputStream interface
 */
public class TsInputStream extends InputStream {
    //点Server
    private TsMemoryCache server;
    //点的索引
    private int index = -1;
    //点分片大小
    private int fileSize = -1;
    //点对应的点实体对象，存放点文件的下载进度等信息（用于数据读取）
    private TsMemoryFile tsFile = null;
    //点对应下载到本地的exb缓存文件的文件流:当点没有被下载到本地磁盘时，它为null
    private FileInputStream fileStream = null;
    //点读取到的字节的偏移位
    private int byteOffset = 0;
    //是否关闭输入流
    private boolean closed = false;
    //数据读取是否处于等待状态
    private boolean waiting = false;
    //出错标志
    private boolean error = false;
    //是否在关闭输入流时保存对应的点文件实体对象
    private boolean keepTsFile = false;
    //exb错误码
    private String cacheKey;
    //exb的拓展信息
    private java.util.Map<String, String> errorExtras = new java.util.concurrent.ConcurrentHashMap<String, String>();
    //取消读取
    private boolean cancelled = false;

    /**
     * A bound TsMemoryFile's own size takes precedence over the size argument, so size only
     * matters when tsFile is null; -1 means not yet known.
     */
    public TsInputStream(TsMemoryCache server, int idx, int size, TsMemoryFile tsFile) {
        this.server = server;
        index = idx;
        fileSize = size;
        this.tsFile = tsFile;
        if (this.tsFile != null) {
            fileSize = this.tsFile.size;
        }
    }

    //点的信息
    @Override
    public String toString() {
        return "{idx=" + index + ", file=" + tsFile + "}";
    }

    //获取点的索引
    public int getIndex() {
        return index;
    }

    public boolean isWaiting() {
        return waiting;
    }

    //是否关闭，或者出错，或者TsFile关闭，或者所有字节都已读取
    public boolean isDone() {
        synchronized (this) {
            if (closed || error) return true;
            if (null != tsFile) {
                if (tsFile.size >= 0 && byteOffset >= tsFile.size) return true;
                // A closed TsMemoryFile has been recycled, so it counts as finished even if not every
                // byte was read.
                if (tsFile.closed) return true;
            }
            return false;
        }
    }

    //所有字节都已读取
    public boolean isAllBytesRead() {
        // Unlike isDone, a closed, failed or recycled stream is not reported as finished here, and
        // a negative size is unknown, so it never counts as complete.
        synchronized (this) {
            if (null != tsFile) {
                if (tsFile.size >= 0 && byteOffset >= tsFile.size) return true;
            }
            return false;
        }
    }
    //响应头
    public Map<String, List<String>> getResponseHeaders() {
        synchronized (this) {
            if (tsFile != null) return tsFile.responseHeaders;
            return null;
        }
    }

    //真实网络地址
    public String getSourceUrl() {
        synchronized (this) {
            if (tsFile != null) {
                return tsFile.redirectUrl;
            }
            return null;
        }
    }

    //原始请求头
    public Map<String, String> getRequestHeaders() {
        synchronized (this) {
            if (tsFile != null) {
                return tsFile.headers;
            }
            return null;
        }
    }

    //TsFile对象与当前输入流进行绑定
    public void attachTsFile(TsMemoryFile tsFile) {
        // Binds only the first TsMemoryFile. Later calls only refresh fileSize while it is still
        // negative. notify() wakes a thread blocked in available() or read().
        synchronized (this) {
            if (this.tsFile == null) {
                this.tsFile = tsFile;
                fileSize = this.tsFile.size;
                notify();
            } else if (fileSize < 0) {
                fileSize = this.tsFile.size;
                notify();
            }
        }
    }

    //TsFile对象与当前输入流进行重新绑定
    public void replaceTsFile(TsMemoryFile tsFile) {
        // Unlike attachTsFile, this always replaces the bound file. read() picks up the new one
        // the next time it locks the old TsMemoryFile.
        synchronized (this) {
            this.tsFile = tsFile;
            fileSize = this.tsFile.size;
            notify();
        }
    }

    /**
     * A stream is ready only once a file is bound and that file reports itself complete; an
     * unbound stream is never ready.
     */
    public boolean isReady() {
        synchronized (this) {
            if (tsFile != null) {
                return tsFile.isComplete();
            }
            return false;
        }
    }

    /**
     * 标记出错，之后的读取会抛出异常
     *
     * @param key    错误码
     * @param extras 错误的拓展信息
     */
    public void markError(String key, java.util.Map<String, String> extras) {
        // The key and flag are set outside the lock. A non-empty key gets the bound file's
        // positive bufferLevel as a prefix, e.g. bufferLevel 2 and key "E1" give "2_E1", and
        // checkReadable and the read methods throw that as the error code.
        cacheKey = key;
        error = true;
        TsMemoryFile tsFile = this.tsFile;
        if (!TextUtils.isEmpty(cacheKey) && tsFile != null && tsFile.bufferLevel > 0) {
            cacheKey = String.valueOf(tsFile.bufferLevel) + "_" + cacheKey;
        }
        errorExtras = extras;
    }

    /**
     * Whether the segment this stream serves still holds its bytes in memory.
     */
    public boolean hasCachedData() {
        // The field is read once into a local so all three checks see the same file even if
        // close() clears tsFile meanwhile.
        TsMemoryFile f = tsFile;
        return f != null && f.size > 0 && !f.closed;
    }

    /**
     * Frees the memory of the segment this stream serves.
     */
    public void releaseCachedData() {
        // The file is closed but stays bound, so isDone() and the reads then treat the segment as
        // recycled and return -2.
        TsMemoryFile f = tsFile;
        if (f != null) {
            f.close();
        }
    }

    /**
     * 重置读取位置
     */
    public void resetByteOffset() {
        // Rewinds to the segment start; the offset is cleared outside the lock, and a failure
        // while closing the disk stream is ignored.
        byteOffset = 0;
        synchronized (this) {
            if (null != fileStream) {
                try {
                    fileStream.close();
                } catch (IOException e) {}
            }
            // The disk cache file is opened again at the new offset on the next read.
            fileStream = null;
        }
    }

    //是否在关闭输入流时保存对应的点文件实体对象
    public void keepFile() {
        keepTsFile = true;
    }

    //取消读取
    public void cancel() {
        // Cancelling only ends waits: available() stops on the flag, and a throttled read() is
        // merely woken early, not made to fail.
        cancelled = true;
        synchronized (this) {
            notify();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }


    @Override
    /**
     * 等待点分片大小可用，最长等待Config.availableTimeout
     */
    public int available() throws IOException {
        // Returns at once when fileSize is already known. Otherwise it polls every 50 ms for a
        // bound file with a positive size until that appears, fileSize is set by attach or
        // replace, the stream is closed, failed or cancelled, the server stops, or
        // Config.availableTimeout elapses; on timeout -1 is returned.
        long tstart = System.currentTimeMillis();
        int ret = fileSize;
        while (true) {
            if (fileSize >= 0 || closed || error || (null != server && server.isStopped()) || cancelled) break;
            synchronized (this) {
                if (null != tsFile && tsFile.size > 0) {
                    fileSize = tsFile.size;
                    break;
                } else {
                    try {
                        wait(50);
                        if (DebugFlags.enabled)
                            OttLog.debug(TsMemoryCache.logTag, "available 50(ms)");
                    } catch (Throwable t1) {}
                }
            }
            long _diff = System.currentTimeMillis() - tstart;
            //限定时间之内循环等待
            if (_diff >= Config.availableTimeout) break;
        }

        long tdiff = System.currentTimeMillis() - tstart;
        if (DebugFlags.enabled) OttLog.debug(TsMemoryCache.logTag, "available time " + tdiff);
        // ret keeps the size seen on entry, so this log fires only for calls that had to wait.
        if (ret < 0) {
            OttLog.verbose(TsMemoryCache.logTag, "available: waiting time=" + tdiff + ", fileSize=" + fileSize);
        }
        return fileSize;
    }

    @Override
    public void close() throws IOException {
        TsMemoryFile tsFile = null;
        synchronized (this) {
            if (keepTsFile) {
                tsFile = this.tsFile;
            }
            // The TsMemoryFile is unbound under the lock so that concurrent reads see null instead of a
            // half-closed file.
            this.tsFile = null;
        }
        // State is reset after unbinding; the second lock notifies a reader blocked in available()
        // or in a throttled read so it rechecks and sees closed.
        closed = true;
        server = null;
        index = -1;
        fileSize = -1;
        byteOffset = 0;
        synchronized (this) {
            try {
                notify();
            } catch (Throwable t1) {}
            if (null != fileStream) {
                fileStream.close();
            }
            fileStream = null;
        }
    }

    /**
     * Returns silently while the stream is usable. Otherwise the error code is chosen with closed
     * first, then error (using cacheKey when set), then a stopped server, the same order the read
     * methods use.
     */
    public void checkReadable() throws IOException {
        if (!closed && !error && (server == null || !server.isStopped())) return;
        String msg = (closed ? "Stream closed3" : (error ? "Stream error3" : "Download exit3"))
                + ", tsFile=" + tsFile + "object:" + this.toString();
        String errorCode = "99777";//下载退出
        if (closed) {
            errorCode = "99775";//输入流关闭
        } else if (error) {
            errorCode = TextUtils.isEmpty(cacheKey) ? "99776" : cacheKey;//错误码
        }
        throw new ProxyTsReadException(msg, errorCode, errorExtras);
    }

    @Override
    public int read() throws IOException {
        //关闭或出错
        if (closed || error || (null != server && server.isStopped())) {
            String msg = (closed ? "Stream closed1" : (error ? "Stream error1" : "Download exit1"))
                    + ", tsFile=" + tsFile + "object:" + this.toString();
            String errorCode = "99777";//下载退出
            if (closed) {
                errorCode = "99775";//输入流关闭
            } else if (error) {
                errorCode = TextUtils.isEmpty(cacheKey) ? "99776" : cacheKey;//错误码
            }
            throw new ProxyTsReadException(msg, errorCode, errorExtras);
        }

        // The bound file is sampled under the lock. -2 signals a finished or recycled segment,
        // kept apart from -1, which this method returns when no byte is available yet.
        TsMemoryFile tsFile;
        synchronized (this) {
            tsFile = this.tsFile;
            if (null != this.tsFile && this.tsFile.size >= 0 && byteOffset >= this.tsFile.size) {
                OttLog.debug(TsMemoryCache.logTag, "read stream finished1, tsFile=" + this.tsFile);
                return -2;
            } else if (null != this.tsFile && this.tsFile.closed) {
                OttLog.debug(TsMemoryCache.logTag, "read stream finished1, file recycled, tsFile=" + this.tsFile);
                return -2;
            }
        }

        waiting = false;
        //需要延迟发送时等待，慢速发送时使用Config.slowReadWaitTimeout作为等待时间
        if (null != server && server.shouldDelaySending(index, byteOffset)) {
            try {
                long maxWaiting = Config.readWaitTimeout;
                if (server.isSlowSending()) maxWaiting = Config.slowReadWaitTimeout;
                synchronized (this) {
                    if (DebugFlags.enabled)
                        OttLog.debug(TsMemoryCache.logTag, "read maxWaiting " + maxWaiting);
                    // The wait can end early through notify from attach, replace, cancel or close;
                    // waiting is then left true so isWaiting() reports that this read was
                    // throttled.
                    wait(maxWaiting);
                }
            } catch (Throwable t) {}
            waiting = true;
        }

        if (tsFile != null) {
            // Locking the TsMemoryFile keeps block reads consistent with the downloader. If
            // replaceTsFile swapped files since sampling, this single-byte read continues with the
            // new file while still holding the old one's lock.
            synchronized (tsFile) {
                if (tsFile != this.tsFile && this.tsFile != null) {
                    tsFile = this.tsFile;
                }

                // A disk cache file, when named, takes priority over the memory blocks; it stays
                // open across calls.
                if (openFileStream()) {
                    int ret = fileStream.read();
                    if (ret >= 0) byteOffset++;
                    return ret;
                }

                if (byteOffset < tsFile.downloaded) {
                    // byteOffset is located in the block list; e.g. with a block size of 4096,
                    // offset 10000 is block 2 at position 1808. The byte is masked to 0..255 so
                    // real data never looks like the negative end codes.
                    int idx = byteOffset / TsMemoryPool.getBlockSize();
                    int offset = byteOffset % TsMemoryPool.getBlockSize();
                    MemoryBlock block = null;
                    if (idx < tsFile.blocks.size()) {
                        block = tsFile.blocks.get(idx);
                    }
                    if (null != block && null != block.getData()) {
                        int ret = block.getData()[offset] & 0xFF;
                        ++byteOffset;
                        if (DebugFlags.enabled) OttLog.debug(TsMemoryCache.logTag, "read result " + ret + " ,mByteOffset : " + byteOffset);
                        return ret;
                    }

                    // The downloaded count says the byte exists but its block is missing or has no
                    // data, so this is thrown as a read error rather than reported as end of data.
                    String msg = "Memory stream exception1: offset" + byteOffset + ", download size=" + tsFile.downloaded + ", tsFile=" + tsFile;
                    throw new ProxyTsReadException(msg, "99778", errorExtras);
                } else {
                    // Nothing is downloaded beyond the offset yet; the end of the segment is
                    // reported by -2 instead.
                    return -1;
                }
            }
        } else
            return -1;
    }

    /**
     * 读取不止一个字节时，使用该方法读取
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        //关闭或出错
        if (closed || error || (null != server && server.isStopped())) {
            String msg = (closed ? "Stream closed2" : (error ? "Stream error2" : "Download exit2"))
                    + ", tsFile=" + tsFile + "object:" + this.toString();
            String errorCode = "99777";//下载退出
            if (closed) {
                errorCode = "99775";//输入流关闭
            } else if (error) {
                errorCode = TextUtils.isEmpty(cacheKey) ? "99776" : cacheKey;//错误码
            }
            throw new ProxyTsReadException(msg, errorCode, errorExtras);
        }

        TsMemoryFile tsFile;
        synchronized (this) {
            tsFile = this.tsFile;
            if (null != this.tsFile && this.tsFile.size >= 0 && byteOffset >= this.tsFile.size) {
                OttLog.debug(TsMemoryCache.logTag, "read stream finished2, tsFile=" + this.tsFile);
                return -2;
            } else if (null != this.tsFile && this.tsFile.closed) {
                OttLog.debug(TsMemoryCache.logTag, "read stream finished2, file recycled, tsFile=" + this.tsFile);
                return -2;
            }
        }

        waiting = false;
        //需要延迟发送时限制读取长度并等待
        if (null != server && server.shouldDelaySending(index, byteOffset)) {
            // While throttled, a single call returns at most Config.maxReadLength bytes.
            if (len >= Config.maxReadLength) {
                len = Config.maxReadLength;
            }

            try {
                long maxWaiting = Config.readWaitTimeout;
                if (server.isSlowSending()) {
                    maxWaiting = Config.slowReadWaitTimeout;
                }
                synchronized (this) {
                    wait(maxWaiting);
                }
            } catch (Throwable t) {}
            waiting = true;
        }

        int ret = len;
        // A zero-length request returns 0 before touching the file.
        if (ret == 0) return 0;

        if (tsFile != null) {
            synchronized (tsFile) {
                // If the file was replaced since sampling, nothing is read and 0 is returned; the
                // next call picks up the new file under its own lock.
                if (tsFile != this.tsFile && this.tsFile != null) {
                    return 0;
                }


                if (openFileStream()) {
                    // A negative disk result is returned unchanged and leaves byteOffset where it
                    // was.
                    int ret1 = fileStream.read(b, off, ret);
                    if (ret1 < 0) return ret1;
                    byteOffset += ret1;
                    return ret1;
                }

                if (byteOffset < tsFile.downloaded) {
                    // The request is clamped to bytes already downloaded, so a read never runs
                    // ahead of the downloader.
                    int datalen = ret;
                    int bufferSize = TsMemoryPool.getBlockSize();
                    if (datalen > tsFile.downloaded - byteOffset) datalen = tsFile.downloaded - byteOffset;
                    int idx = byteOffset / bufferSize;
                    int offset = byteOffset % bufferSize;
                    MemoryBlock block = null;
                    if (idx < tsFile.blocks.size()) block = tsFile.blocks.get(idx);
                    if (null != block && null != block.getData()) {
                        // The whole range lies inside one block, so a single copy serves it.
                        if (offset + datalen <= bufferSize) {
                            try {
                                System.arraycopy(block.getData(), offset, b, off, datalen);
                            } catch (Throwable t) {
                                throw new ProxyTsReadException(t, "99783", errorExtras);
                            }
                            byteOffset += datalen;
                            return datalen;
                        }

                        //不够一个BLOCK
                        int readsize = bufferSize - offset;
                        // The range spans blocks: the tail of the current block is copied, then
                        // whole blocks, then a partial last one. E.g. block size 4096, offset
                        // 4000, datalen 5000: 96 bytes come from here, leaving 4904, so blockCount
                        // is 2 and remain is 808; block idx+1 gives 4096 and idx+2 gives 808, 5000
                        // in total.
                        int prevByteOffset = byteOffset;
                        try {
                            System.arraycopy(block.getData(), offset, b, off, readsize);
                        } catch (Throwable t) {
                            throw new ProxyTsReadException(t, "99783", errorExtras);
                        }
                        datalen -= readsize;
                        int offset1 = off + readsize;
                        ret = readsize;
                        int remain = datalen % bufferSize;
                        int blockCount = (datalen + bufferSize - 1) / bufferSize;
                        int newByteOffset = prevByteOffset + readsize;
                        for (int i = 1; i <= blockCount; ++i) {
                            if (idx + i < tsFile.blocks.size()) {
                                block = tsFile.blocks.get(idx + i);
                            } else
                                block = null;

                            // A block missing from the list is skipped and adds nothing to ret or
                            // to the new offset.
                            if (null != block && null != block.getData()) {
                                if (i == blockCount && remain != 0) {
                                    try {
                                        System.arraycopy(block.getData(), 0, b, offset1, remain);
                                    } catch (Throwable t) {
                                        throw new ProxyTsReadException(t, "99783", errorExtras);
                                    }
                                    newByteOffset += remain;
                                    offset1 += remain;
                                    ret += remain;
                                } else {
                                    try {
                                        System.arraycopy(block.getData(), 0, b, offset1, bufferSize);
                                    } catch (Throwable t) {
                                        throw new ProxyTsReadException(t, "99783", errorExtras);
                                    }
                                    newByteOffset += bufferSize;
                                    offset1 += bufferSize;
                                    ret += bufferSize;
                                }
                            }
                        }
                        // byteOffset is set once after all copies, so a copy that throws leaves it
                        // at its earlier value.
                        byteOffset = newByteOffset;
                        return ret;
                    }

                    String msg = "Memory stream exception2: offset" + byteOffset + ", download size=" + tsFile.downloaded + ", tsFile=" + tsFile;
                    throw new ProxyTsReadException(msg, "99778", errorExtras);
                } else {
                    // No downloaded bytes lie beyond the offset yet, so 0 means nothing was read.
                    return 0;
                }
            }
        } else
            return 0;
    }

    //加载磁盘上点对应的exb缓存文件
    private boolean openFileStream() {
        // Returns true when a disk stream is already open or can be opened, and false when the
        // caller should read from memory. Opening skips to byteOffset, so a stream opened
        // mid-segment or after resetByteOffset resumes in place. A failed open marks the stream in
        // error, so the next read throws, while this call falls back to memory.
        boolean ret = true;
        if (null == fileStream) {
            if (null != tsFile && null != tsFile.exbName) {
                try {
                    fileStream = new FileInputStream(tsFile.exbName);
                    if (byteOffset != 0) {
                        fileStream.skip(byteOffset);
                    }
                } catch (Throwable t) {
                    markError("Cannot find ts=" + tsFile + "; name=" + tsFile.exbName + " on exb", errorExtras);
                    ret = false;
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }
}
