/*
 * Serves a requested byte range from an in-memory reader obtained from the factory instance, and
 * opens an AliYkStatsDataSource HTTP source for bytes that memory does not hold. open() sizes the
 * range and picks the starting mode. Each read() first rechecks how much memory data is ready,
 * reads from memory when it can, and otherwise reads from HTTP, reopening it at the current
 * position after a memory-to-HTTP switch. The memoryAvailable, httpAvailable, switching and
 * httpMode fields carry this state between calls, and every method that touches them holds the
 * instance monitor. Reads are optionally copied to a FileDataSink and an MD5 digest, and a
 * playback-state hold is sent to Mp4CacheManager for the first seconds after open.
 */
package com.calbetra.mp4proxy;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.calbetra.m3u8Proxy.TaskExecutor;
import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;
import com.youku.shuttleproxy.mp4cache.upstream.TransferListener;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryDataSource implements AliYkDataSourceExtend, DataSource {
    private static final String TAG = "AliYkMemoryDataSource";

    /**
     * Process-wide count of sources currently open: incremented in open() and decremented in
     * close().
     */
    private static AtomicLong openCount = new AtomicLong(0);
    /**
     * Opens whose media key already had cached bytes; divided by requestCount to log the hit rate.
     */
    private static AtomicLong hitCount = new AtomicLong(0);
    /**
     * Incremented on every open() call, before the already-opened check, so repeated opens still
     * count as requests.
     */
    private static AtomicLong requestCount = new AtomicLong(0);
    private FileDataSink fileSink;
    private MemoryDataSourceFactory.MemorySourceInstance sourceFactory;
    private MessageDigest digest;
    private Map<String, String> info = new ConcurrentHashMap<>();
    private Map<String, List<String>> responseHeaders = new HashMap<>();
    private DataSpec dataSpec;
    private MemoryDataSourceFactory.MemorySourceInstance.SourceReader memoryReader = null;
    private DataSpec httpSpec;
    private AliYkStatsDataSource httpSource;
    /**
     * Bytes still expected from this range; set by open(), reduced by each read() and returned by
     * available().
     */
    private long availableBytes = 0;
    /**
     * Total media length, -1 while unknown; filled from the memory reader, or from the HTTP source
     * when memory gave none.
     */
    private long contentLength = -1;
    /**
     * Bytes readable from the memory reader starting at readPosition; shrinks as memory reads
     * consume it.
     */
    private long memoryAvailable = 0;
    private long httpAvailable = 0;

    private long readPosition = 0;
    /**
     * Bytes left in the requested range, or a non-positive value for an open-ended request;
     * reduced after each read only when positive.
     */
    private long rangeLength = -1;
    private String mediaKey = null;

    private TransferListener transferListener;

    /**
     * When true, the next read that gets no memory data closes any HTTP source and reopens it at
     * readPosition instead of continuing the old stream.
     */
    private boolean switching = false;
    /**
     * True while data comes from HTTP; the memory reader is then seeked along so it can report
     * when memory covers the current position again.
     */
    private boolean httpMode = false;
    private TransferStatsListener bandwidthMeter = new TransferStatsListener();

    private boolean cacheToFile = false;
    private boolean opened = false;
    private boolean md5Enabled = false;

    /**
     * Guards the playback hold so that exactly one of close() or the delayed task in holdCache
     * releases it.
     */
    private final AtomicBoolean holdLock = new AtomicBoolean(false);

    /**
     * Time of the first read after open, used for the MD5 cost log; -1 until then.
     */
    private long startTime = -1;

    public MemoryDataSource(MemoryDataSourceFactory.MemorySourceInstance sourceFactory) {
        this.sourceFactory = sourceFactory;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
        if (httpSource != null) {
            httpSource.addTransferListener(transferListener);
        }
        sourceFactory.getCache().addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long ts = System.currentTimeMillis();
        CacheScheduler.getInstance().setCurrentUrl(dataSpec.uri.toString());
        CacheScheduler.getInstance().onSourceOpened();
        Mp4CacheManager.getInstance().getDownloadTracker().track(dataSpec.uri.toString());
        requestCount.addAndGet(1); //统计总的请求个数
        startTime = -1;
        synchronized (this) {
            if (opened) {
                return 0L;
            }
            // Tells the cache manager playback is active; holdCache releases this after 5 seconds
            // unless close() does it first.
            holdCache(TimeUnit.SECONDS.toMillis(5));
            try {
                if (md5Enabled) {
                    digest = MessageDigest.getInstance("MD5");
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            OttLog.error(TAG, "XKAGEXX open:[" + openCount.addAndGet(1) + "]");
            bandwidthMeter.onTransferInitializing(null, dataSpec, false);

            this.dataSpec = dataSpec;
            OttLog.error(TAG, String.format(Locale.getDefault(), "open start:[%d] request:[%d] ",
                    dataSpec.absoluteStreamPosition, dataSpec.length));
            boolean isDataEnough = sourceFactory.ensureMediaInfo();
            //先从本地列表读取数据
            memoryReader = sourceFactory.createReader(dataSpec);
            contentLength = memoryReader.getContentLength();
            readPosition = memoryReader.getPosition();
            rangeLength = memoryReader.getRequestLength();
            mediaKey = dataSpec.key;
            // A missing or empty key falls back to one derived from the URI, so the hit check and
            // HTTP specs use the same key.
            if (mediaKey == null || mediaKey.isEmpty()) {
                mediaKey = C.getMediaKey(dataSpec.uri.toString());
            }
            long cachingBytes = 0;
            cachingBytes = Mp4CacheManager.getInstance().getCachedLength(mediaKey);
            if (cachingBytes > 0) {
                hitCount.addAndGet(1);//统计总的请求命中个数
            }
            OttLog.error(TAG, String.format(Locale.getDefault(),
                    "KHitRate:[%.2f%%] Hit:[%d/%d] cache:[%dKB] speed:[%dKB/s] key:[%s]",
                    hitCount.get() * 100.0F / requestCount.get(), hitCount.get(),
                    requestCount.get(), cachingBytes / 1024, AliYkStatsDataSource.getBandwidthEstimate() / 1024, mediaKey));

            // Used here to wait up to 1.5 s for memory data; silent mode keeps the switch to HTTP
            // mode from happening during open. The counters are then reset and recomputed directly
            // below.
            refreshMemoryAvailable(true, 1500);
            memoryAvailable = 0;
            httpAvailable = 0;
            // Memory bytes are trusted only when the reader knows the content length; otherwise
            // the whole range goes to HTTP.
            if (contentLength > 0) {
                memoryAvailable = memoryReader.available();
                if (memoryAvailable <= 0) {
                    memoryAvailable = 0;
                }
            } else {
                OttLog.error(TAG, "mContentLength <= 0 from memory!!!");
            }

            // First byte the memory reader cannot supply, where any HTTP request starts.
            long cachePos = readPosition + memoryAvailable;
            bandwidthMeter.setMemoryCacheSize(memoryAvailable);
            //完整缓存或从当前位置可以完整读取到所需数据
            if (isDataEnough && (memoryReader.remainingInCache() >= 0)
                    && contentLength > 0 && rangeLength > 0) {
                switching = true;
                long needLength = rangeLength - memoryAvailable;
                if (needLength > 0) {
                    httpSpec = new DataSpec(dataSpec.uri, cachePos, needLength, mediaKey);
                }
                availableBytes = rangeLength;
                OttLog.error(TAG, String.format(Locale.getDefault(),
                        "open memory start:[%d] request:[%d] content:[%d]"
                                + " width mMemoryAvailableLength:[%d] mHttpAvailableLength:[%s]"
                                + " cost:[%d]",
                        readPosition, availableBytes, contentLength, memoryAvailable,
                        httpAvailable,
                        System.currentTimeMillis() - ts));
                bandwidthMeter.onTransferStart(null, dataSpec, false);
                // Only ranges starting at byte 0 are copied to the file sink.
                if (cacheToFile && dataSpec.absoluteStreamPosition == 0) {
                    DataSpec cachingSpec = new DataSpec(dataSpec.uri, 0, availableBytes, null);
                    fileSink = new FileDataSink();
                    fileSink.open(cachingSpec);
                }
                opened = true;
                return rangeLength;
            } else {
                //如果没有获取所需数据，则初始化http请求对象
                if (memoryAvailable < rangeLength || rangeLength <= 0) {
                    long length = memoryAvailable > 0 && rangeLength > 0 ? rangeLength - memoryAvailable : -1;
                    httpSpec = new DataSpec(dataSpec.uri, cachePos, length, mediaKey);
                }
                if (httpSpec != null) {
                    httpSource = new AliYkStatsDataSource();
                    httpSource.addTransferListener(bandwidthMeter);
                    httpSource.setLogTag("AliYkMemoryDataSource init context");
                    try {
                        httpAvailable = httpSource.open(httpSpec);
                    } catch (IOException e) {
                        // Marks the source open so close() performs the full cleanup, including
                        // the playback hold and reader release, before the error is rethrown.
                        opened = true;
                        try {
                            close();
                        } catch (IOException ignored) {
                        }
                        throw e;
                    }
                    if (contentLength == -1) {
                        contentLength = httpSource.getContentLength();
                    }
                    switching = false;
                }

                availableBytes = memoryAvailable + httpAvailable;
                OttLog.error(TAG, String.format(Locale.getDefault(), "open start:[%d] request:[%d] content:[%d]"
                                + " width mMemoryAvailableLength:[%d] mHttpAvailableLength:[%s]"
                                + " costMs:[%d]",
                        readPosition, availableBytes, contentLength, memoryAvailable,
                        httpAvailable, System.currentTimeMillis() - ts));
                bandwidthMeter.onTransferStart(null, dataSpec, false);
                if (cacheToFile && dataSpec.absoluteStreamPosition == 0) {
                    DataSpec cachingSpec = new DataSpec(dataSpec.uri, 0, availableBytes, null);
                    fileSink = new FileDataSink();
                    fileSink.open(cachingSpec);
                }
                opened = true;
                // This path always starts in HTTP mode, so read() keeps seeking the memory reader
                // and can switch back once memory data appears.
                httpMode = true;
                return availableBytes;
            }
        }
    }

    /**
     * Replaces the HTTP source with one starting at the given position; on open failure httpSource
     * is left null, which read() turns into an IOException. Retry and timeout counts of the old
     * source go to the stats first.
     */
    private void resetHttpSource(String uri, long absoluteStreamPosition, long length) {
        OttLog.error(TAG, String.format(Locale.getDefault(), "resetHttpDataSource Read from memory error, switch to http data source!!!"));
        httpSpec = new DataSpec(Uri.parse(uri), absoluteStreamPosition, length, mediaKey);
        if (httpSource != null) {
            try {
                httpSource.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bandwidthMeter.addRetry(httpSource.getReconnectCount());
            bandwidthMeter.addReadTimeout(httpSource.getReadTimeoutCount());
            httpSource = null;
        }
        httpSource = new AliYkStatsDataSource();
        httpSource.addTransferListener(bandwidthMeter);
        httpSource.setLogTag("AliYkMemoryDataSource reset context");
        try {
            httpAvailable = httpSource.open(httpSpec);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                httpSource.close();
            } catch (IOException ignored) {
            }
            httpSource = null;
        }
    }

    private void refreshMemoryAvailable(boolean slient, long waitMillis) {
        // In HTTP mode, any memory data at the current position switches back to memory and
        // replaces memoryAvailable with that amount.
        if (httpMode) {
            long cur = memoryReader.available();
            if (cur > 0) {
                httpMode = false;
                memoryAvailable = cur;
                OttLog.error(TAG, "mSourceReader get MAX_DISTANCE_SWITCH data with:[" + cur + " ] at readPostion:[" + readPosition + " ]!!!");
                return;
            }
        } else {
            long cur = memoryReader.available();
            // Blocks up to waitMillis only when no memory data was known and none has appeared
            // since.
            if (memoryAvailable <= 0 && cur <= memoryAvailable) {
                memoryReader.getAvailableBytes(waitMillis);
                cur = memoryReader.available();
            }
            // Growth in memory data moves the difference from the HTTP count to the memory count;
            // for example memoryAvailable 200 rising to 500 adds 300 to memory and subtracts 300
            // from httpAvailable.
            if (cur > memoryAvailable) {
                long add = cur - memoryAvailable;
                memoryAvailable = memoryAvailable + add;
                httpAvailable = httpAvailable - add;
                switching = true;
            }
            // During reads, an empty memory reader switches to HTTP and flags switching so HTTP is
            // reopened at readPosition.
            if (cur <= 0 && !slient) {
                httpMode = true;
                switching = true;
                OttLog.error(TAG, "mSourceReader reach low memory data!!!");
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        synchronized (this) {
            if (!opened) {
                return C.RESULT_END_OF_INPUT;
            }
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }

            int readCount = 0;
            long needAvailable = length;
            long ts = System.currentTimeMillis();
            // Waits up to 4 s for memory data before deciding whether to read from memory or HTTP.
            refreshMemoryAvailable(false, 4000);
            long takes = System.currentTimeMillis() - ts;
            if (takes > 500) {
                OttLog.error(TAG, "refreshMemoryDataAvailable costMs=[" + takes + " ]");
            }

            if (memoryAvailable > 0) {
                long realNeed = Math.min(needAvailable, memoryAvailable);
                readCount = (int) memoryReader.read(buffer, offset, (int) realNeed);
                if (readPosition < 10000) {
                    OttLog.error(TAG, String.format(Locale.getDefault(), "read availabel:[%d] offset:[%d] need:[%d] return:[%d]",
                            memoryAvailable, offset, length, readCount));
                }
                // Left at the memory request size when memory returned 0, so the HTTP read below
                // asks for at most that many bytes.
                needAvailable = realNeed - readCount;
                memoryAvailable = memoryAvailable - readCount;
                if (readCount > 0) {
                    bandwidthMeter.onBytesTransferred(null, dataSpec, false, readCount);
                }
            }

            // Memory claimed data but delivered none, so force a fresh HTTP source at the current
            // position.
            if (memoryAvailable > 0 && readCount == 0) {
                switching = true;
                OttLog.error(TAG, "Reach reset condition!!!");
            }
            if (readCount <= 0) {
                if (switching) {
                    // Reopens from readPosition for rangeLength, which by now holds only the
                    // remainder of the range.
                    resetHttpSource(dataSpec.uri.toString(), readPosition, rangeLength);
                    if (httpSource == null) {
                        throw new IOException("Failed to open http source at " + readPosition);
                    }
                    memoryAvailable = 0;
                    httpMode = true;
                    switching = false;
                }
                readCount = httpSource.read(buffer, offset, (int) needAvailable);
                if (readPosition < 10000) {
                    OttLog.error(TAG, String.format(Locale.getDefault(),
                            "read http available:[%d] offset:[%d] need:[%d] return:[%d]",
                            httpAvailable, offset + readCount, needAvailable, readCount));
                }
                if (readCount == C.RESULT_END_OF_INPUT) {
                    return readCount;
                }
            } else {
                // A successful memory read makes any open HTTP stream stale, so it is closed and
                // its retry count recorded.
                if (httpSource != null) {
                    try {
                        httpSource.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bandwidthMeter.addRetry(httpSource.getReconnectCount());
                    httpSource = null;
                }
            }

            availableBytes = availableBytes - readCount;
            readPosition = readPosition + readCount;
            if (httpMode) {
                // Keeps the memory reader at the same position as HTTP reads so
                // refreshMemoryAvailable can detect when memory catches up.
                memoryReader.seek(readPosition);
            }

            if (rangeLength > 0) {
                rangeLength = rangeLength - readCount;
            }

            // The sink and digest receive exactly the bytes just returned, buffer[offset,
            // offset+readCount).
            if (cacheToFile && fileSink != null) {
                fileSink.write(buffer, offset, readCount);
            }
            if (md5Enabled && digest != null) {
                digest.update(buffer, offset, readCount);
            }
            return readCount;
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        return dataSpec.uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (opened) {
                synchronized (holdLock) {
                    if (holdLock.get()) {
                        Mp4CacheManager.getInstance().updatePlaybackState(false, true);
                        holdLock.set(false);
                    }
                }
                OttLog.error(TAG, "XKAGEXX close:[" + openCount.addAndGet(-1) + "]");
                if (memoryReader != null) {
                    sourceFactory.releaseReader(memoryReader);
                    memoryReader = null;
                }
                if (transferListener != null) {
                    sourceFactory.getCache().removeTransferListener(transferListener);
                }
                IOException closeError = null;
                if (httpSource != null) {
                    try {
                        httpSource.close();
                    } catch (IOException e) {
                        closeError = e;
                    }
                    bandwidthMeter.addRetry(httpSource.getReconnectCount());
                    bandwidthMeter.addReadTimeout(httpSource.getReadTimeoutCount());
                    httpSource = null;
                }
                bandwidthMeter.onTransferEnd(null, dataSpec, false);

                if (cacheToFile && fileSink != null) {
                    fileSink.close();
                }
                if (md5Enabled && digest != null) {
                    long readBytes = readPosition - dataSpec.absoluteStreamPosition;
                    long costMs = System.currentTimeMillis() - startTime;
                    // Scales the cost to 1536 KB of data: reading 3 MiB in 2000 ms gives 1572864 *
                    // 2000 / 3145728 = 1000 ms.
                    long avgCostMs = 1536 * 1024 * costMs / readBytes;
                    OttLog.error(TAG, String.format(Locale.getDefault(), "KKAGEMD5 url:[%s] requestStart:[%d] requestLength:[%d]"
                                    + "readLength:[%d] md5:[%s] costMs:[%d] avgPre1500KCostMs:[%d]",
                            dataSpec.uri.toString(), dataSpec.absoluteStreamPosition,
                            dataSpec.length, readBytes,
                            C.toHexString(digest.digest()), costMs, avgCostMs));
                }
                opened = false;
                CacheScheduler.getInstance().onSourceClosed();
                if (closeError != null) {
                    throw closeError;
                }
            }
        }
    }

    @Override
    public long available() throws IOException {
        // Remaining-bytes counter kept by open() and read(), not a live query of either source.
        return availableBytes;
    }

    @Override
    public Map<String, String> getInfo() {
        synchronized (this) {
            // The map is created at construction and is not filled by this class.
            return info != null ? info : null;
        }
    }

    @Override
    public void checkException() throws IOException {

    }

    @Override
    public boolean isSlowly() {
        return false;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public TransferStatsListener getBandwidthMeter() {
        return this.bandwidthMeter;
    }

    /**
     * The timeout only decides whether the release task is scheduled; the task itself always
     * sleeps 5000 ms before releasing.
     */
    private void holdCache(long timeout) {
        holdLock.set(true);
        Mp4CacheManager.getInstance().updatePlaybackState(true, true);
        if (timeout > 0) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Checked under holdLock so a release already done by close() is not repeated.
                    synchronized (holdLock) {
                        if (holdLock.get()) {
                            Mp4CacheManager.getInstance().updatePlaybackState(false, true);
                            holdLock.set(false);
                        }
                    }
                }
            });
        }
    }
}
