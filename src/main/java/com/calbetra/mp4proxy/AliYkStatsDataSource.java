/*
 * Opens an upstream source from the Mp4CacheManager factory, wrapped in a StatsDataSource whose
 * transfers feed a bandwidth meter shared by all instances and any listener added. open retries a
 * failed first connection after a pause, then makes one last attempt whose failure reaches the
 * caller. read repeats reads that return nothing, and on an exception reopens at the current byte
 * position through reopenOnError, which closes and reopens this same object. remaining,
 * currentPosition and reconnectCount are shared by open, read and reopenOnError, and open refuses
 * to run again until close clears opened.
 */
package com.calbetra.mp4proxy;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.upstream.BandwidthMeter;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;
import com.youku.shuttleproxy.mp4cache.upstream.DefaultBandwidthMeter;
import com.youku.shuttleproxy.mp4cache.upstream.StatsDataSource;
import com.youku.shuttleproxy.mp4cache.upstream.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 处理优酷的StatsDataSource类
 *
 * 功能：
 * 1、读取出错时重新建立连接，从当前位置继续读取；
 * 2、首次连接失败时会重试连接
 */
public class AliYkStatsDataSource implements AliYkDataSourceExtend, DataSource {

    private DataSpec currentSpec;//当前的回话句柄，含建立完整链接所需的信息
    private DataSource.Factory factory;
    private StatsDataSource statsSource;
    private DataSource dataSource;
    public Map<String, List<String>> responseHeaders = null;

    /**
     * Length returned by the last connection's open, or derived from contentLength when that
     * returned nothing; the retry loop also checks it when counting a failed attempt.
     */
    private long openLength = 0;
    private long remaining = 0;//剩余可读的字节数
    private long startPosition = 0;//建立链接时的起始位置
    private long currentPosition = 0;//当前读取位置
    public Map<String, String> info = new ConcurrentHashMap<>();
    private boolean slow = false;
    private long contentLength = -1;
    private boolean opened = false;
    private String key = null;
    private TransferListener listener = null;
    private int reconnectCount = 0;//网络错误，reset后重试次数
    private int readTimeoutCount = 0;//播放器普通timeout后重试的次数
    /**
     * They start at the Integer extremes so the first timed read sets both.
     */
    private long minReadMs = Integer.MAX_VALUE;
    private long maxReadMs = Integer.MIN_VALUE;
    /**
     * Returned as the bandwidth meter; besides transfer events from connections made in open's
     * retry loop, it counts retries from open and reopenOnError and read timeouts.
     */
    private TransferStatsListener errorCounter = new TransferStatsListener();
    private long avgBitrate = -1;//视频平均码率
    private String logTag;

    public AliYkStatsDataSource() {
        initFactory();
        // The default log tag is the hash code; setLogTag can replace it.
        logTag = "" + hashCode();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Kept so open can attach it to each StatsDataSource it later creates; a connection that
        // already exists gets it at once.
        listener = transferListener;
        if(statsSource != null) {
            statsSource.addTransferListener(transferListener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // The factory is fetched again in case the manager had none at construction; without one,
        // open returns 0 and the object stays unopened.
        initFactory();
        if(factory == null) {
            return 0;
        }
        // A second open before close is refused with 0; reopenOnError calls close first to get
        // past this check.
        if(opened) {
            OttLog.error("KKAGE", "AliYkStatsDataSource open twice !!!");
            return 0;
        }
        // open restarts reconnectCount at 0, and reopenOnError adds the earlier total back
        // afterwards.
        reconnectCount = 0;
        long s = System.currentTimeMillis();
        OttLog.error("KKAGE", "xxxxx AliYkStatsDataSource open");
        opened = true;
        key = dataSpec.key;
        // A missing or empty key is replaced by one derived from the uri, and that key is reused
        // by every retry and by reopenOnError.
        if(key == null || key.isEmpty()) {
            key = C.getMediaKey(dataSpec.uri.toString());
        }

        startPosition = 0;
        // position wins over absoluteStreamPosition when both are positive; if neither is, reading
        // starts at byte 0.
        if(dataSpec.position > 0) {
            startPosition = dataSpec.position;
        } else if(dataSpec.absoluteStreamPosition > 0) {
            startPosition = dataSpec.absoluteStreamPosition;
        }

        currentPosition = startPosition;

        currentSpec = new DataSpec(dataSpec.uri, startPosition,
                dataSpec.length, key);
        currentSpec.host = dataSpec.uri.getHost();

        final int maxRetry = 3;
        final int firstConnectMaxRetry = maxRetry;

        boolean exception;
        int error;
        int retryCount = 0;
        long connectStart = System.currentTimeMillis();
        //open之前先移除空的cache
        cacheKey(currentSpec);

        // Each attempt builds a fresh upstream and StatsDataSource. A failed attempt raises
        // retryCount in the catch and again below while openLength is not positive, so from 0 it
        // goes to 2, waits retryDelay(2) = 1000 ms, then goes to 4, which ends the loop: two tries
        // before the final attempt.
        while (retryCount <= firstConnectMaxRetry) {
            exception = false;
            error = 0;
            try {
                dataSource = factory.createDataSource();
                statsSource = new StatsDataSource(dataSource);
                statsSource.addTransferListener(sharedBandwidthMeter.getTransferListener());
                statsSource.addTransferListener(errorCounter);
                if(listener != null) {
                    statsSource.addTransferListener(listener);
                }
                connectStart = System.currentTimeMillis();
                openLength = statsSource.open(currentSpec);
            } catch (Exception e) {
                e.printStackTrace();
                retryCount ++;
                exception = true;
                error = -1;
            }
            long connectRetStart = System.currentTimeMillis();
            long connectSpend = connectRetStart - connectStart;
            if(exception && openLength <= 0) {
                retryCount ++;
                error = -1;
            }
            OttLog.error("KKAGE", String.format(Locale.getDefault(),
                    "StatsDataSource open url:[\n%s\n] costMs:[%d] exception:[%s] error:[%d] length:[%d]",
                    currentSpec.uri.toString(), connectSpend, (exception?"true":"false"), error, openLength));

            // Only exceptions set error, so an open that returns 0 or a negative length without
            // throwing still ends the loop as a success.
            if(error < 0) {
                statsSource.close();//非打开状态也可以关闭
                statsSource = null;
            } else {
                //OK!
                break;
            }
            if(retryCount > firstConnectMaxRetry) {
                break;
            }
            //重试
            try {
                Thread.sleep(retryDelay(retryCount));
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt flag is restored before the wait is turned into an
                // InterruptedIOException, which ends open without further retries.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            currentSpec = new DataSpec(dataSpec.uri, startPosition, dataSpec.length, key);
            OttLog.error("KKAGE", "First connect failed, retry next connection!!! [ "
                    +reconnectCount+" ]");
            reconnectCount ++;

            errorCounter.addRetry(1);
        }

        // Reached when every loop attempt failed. This attempt uses a null key and has no catch,
        // so its exception goes straight to the caller.
        if(statsSource == null) {
            //再次尝试错误就上报了
            dataSource = factory.createDataSource();
            statsSource = new StatsDataSource(dataSource);
            statsSource.addTransferListener(sharedBandwidthMeter.getTransferListener());
            statsSource.addTransferListener(listener);
            currentSpec = new DataSpec(dataSpec.uri, startPosition, dataSpec.length, null);
            openLength = statsSource.open(currentSpec);
            reconnectCount ++;
            errorCounter.addRetry(1);
            OttLog.error("KKAGE", "First connect failed, retry final connection!!! [ "
                    +reconnectCount+" ]");
        }

        // remaining is taken after the correction below; an unknown length leaves it at -1.
        // With remaining at 0, read returns 0.
        contentLength = statsSource.getContentLength();
        //确保文件长度正确情况下
        if(openLength <= 0 && contentLength > 0) {
            // Example: contentLength 10000000 with startPosition 4000000 gives openLength 6000000.
            openLength = contentLength - startPosition;
        }
        remaining = openLength > 0 ? openLength : -1;
        long openCostMs = System.currentTimeMillis() - s;;

        if(contentLength > 0) {
            avgBitrate = C.getMediaAvgBitrate(dataSpec.uri.toString(), contentLength);
        }

        OttLog.error("KKKAGE", String.format(Locale.getDefault(),
                "AliYkStatsDataSource[%s] open start:[%d] length:[%d] available:[%d] contentLength:[%d] costMs:[%d] pre6secDataSize:[%dKB]\n[%s]",
                logTag, dataSpec.absoluteStreamPosition, dataSpec.length, remaining, contentLength,
                openCostMs, avgBitrate * 6 / 1024, dataSpec.uri));

        // The returned length is the corrected one, or the raw open result when contentLength is
        // unknown.
        return openLength;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int readSize = 0;
        // Before open, or after close clears statsSource, read returns 0 at once.
        if(statsSource == null) {
            return readSize;
        }

        if(remaining == 0) {
            return readSize;
        }

        long readStart = System.currentTimeMillis();
        boolean readException = false;
        int retryCount = 0;

        try {
            // Up to four reads are made while they return 0 or less; the counter rises before the
            // loop test, so reaching the fourth read counts a read timeout whatever that read
            // returns.
            do {
                readException = false;
                readSize = statsSource.read(buffer, offset, length);
                if(++retryCount > 3) {
                    //出错重试后在出错，那么也应该直接返回
                    readTimeoutCount ++;
                    errorCounter.addReadTimeout(1);
                    break;
                }
            } while (readSize <= 0);
        } catch (Exception e) {
            e.printStackTrace();
            readException = true;
        }

        // Only a thrown exception leads to a reconnect; a read that just returned nothing four
        // times is passed back as it is.
        if(readSize <= 0 && readException) {
            //reopen
            long contentlength = -1;
            if(contentLength != -1) {
                // The new connection asks for the bytes left in the file, or -1 when the length is
                // unknown. Example: contentLength 5000 at currentPosition 3000 requests 2000 bytes
                // from 3000; with exactly 0 left no reconnect is made and readSize keeps its last
                // value.
                contentlength = (contentLength - currentPosition);
                if(contentlength == 0) {
                    OttLog.error("KKKAGE", "KKKKKSomthing is WRONG!!!");
                }
            }
            if (contentlength == -1 || contentlength > 0) {
                try {
                    reopenOnError(
                            currentSpec.uri.toString(), currentPosition,
                            contentlength);
                    // One read on the new connection; its result is not repeated, and any
                    // exception is rethrown to the caller.
                    readSize = statsSource.read(buffer, offset, length);
                } catch (Exception e) {
                    OttLog.error("KKKAGE", "resetHttpDataSource mCurrentPositon:[" + currentPosition
                            +"] contentLength:[ "+ contentlength + "]");
                    e.printStackTrace();
                    throw e;
                }
            }
        }

        // Only positive results move the position and the remaining count; with remaining at -1
        // for an unknown length it keeps falling and never reaches 0.
        if(readSize > 0) {
            remaining -= readSize;
            currentPosition += readSize;
        }
        long readSpend = System.currentTimeMillis() - readStart;
        if(readSpend > 300) {
            OttLog.error("KKAGE", String.format(Locale.getDefault(),
                    "[%s] read buffer cost:[%dms] offset:[%d] len:[%d] return:[%d] left:[%d] position:[%d]",
                    logTag, readSpend, offset, length, readSize, remaining, statsSource.getBytesRead()));
        }

        if(readSpend < minReadMs) {
            minReadMs = readSpend;
        }

        if(readSpend > maxReadMs) {
            maxReadMs = readSpend;
        }

        return readSize;
    }

    @Nullable
    @Override
    public Uri getUri() {
        if(statsSource == null) {
            return null;
        }
        return statsSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        if(statsSource == null) {
            return Collections.emptyMap();
        } else {
            //响应头为空时取上一次的响应头
            Map<String, List<String>> map = statsSource.getResponseHeaders();
            // Identity comparison: only the shared Collections.EMPTY_MAP instance falls back to
            // the last headers, not any other empty map.
            if(map == Collections.EMPTY_MAP) {
                map = statsSource.getLastResponseHeaders();
            }
            return map;
        }
    }

    @Override
    public void close() throws IOException {
        if(opened) {
            if(statsSource != null) {
                try {
                    // If close throws, statsSource stays set, but opened is still cleared below,
                    // so a later open is allowed.
                    statsSource.close();
                    statsSource = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            OttLog.error("KKKAGE", String.format(Locale.getDefault(),
                    "AliYkStatsDataSource:[%s] close with reconnect:[%d] readTimeout:[%d] minReadInMs:[%d] maxReadInMs:[%d]"
                    , logTag, reconnectCount, readTimeoutCount, minReadMs, maxReadMs));
            opened = false;
        }
    }

    @Override
    public long available() throws IOException {
        // This is the number of bytes still expected from the current connection, as reduced by
        // each read, or negative when the length is unknown.
        return remaining;
    }

    private void initFactory() {
        // Fetches the factory lazily, leaving it null if the manager returns none; open checks for
        // that.
        if(factory == null) {
            factory = Mp4CacheManager.getInstance().getDataSourceFactory();
        }
    }

    @Override
    public Map<String, String> getInfo() {
        synchronized (this) {
            // info is public and can be replaced, so the check covers a field set to null.
            if(info != null) {
                return info;
            }
            return null;
        }
    }

    @Override
    public void checkException() throws IOException {
        //无需检查
    }

    @Override
    public boolean isSlowly() {
        return slow;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public int getReadTimeoutCount() {
        return readTimeoutCount;
    }

    /**
     * Errors from close are only printed; a failed open is passed on, and read reports it, as it
     * does whatever the retried read then throws.
     */
    private void reopenOnError(String url, long currentPosition, long contentLength) throws IOException {
        OttLog.error("KKAGE", String.format(Locale.getDefault(),
                "[%s] Read error, switch to new data source!!!", logTag));
        // open takes this position as startPosition when it is above 0, and resets currentPosition
        // and remaining to the new connection.
        DataSpec dataSpec = new DataSpec(Uri.parse(url), currentPosition,
                contentLength, key);
        // open resets reconnectCount to 0, so the old total plus one is saved here and added back.
        // Example: with 2 before, count is 3; an open without retries leaves 0, and the sum is 3;
        // each retry inside open adds one more.
        int count = reconnectCount + 1;
        try {
            // close clears opened so that open does not refuse this call as a second open.
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            reconnectCount ++;
            errorCounter.addRetry(1);
            open(dataSpec);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        reconnectCount += count;
    }

    public void setLogTag(String tag) {
        // A null or empty tag keeps the current one.
        if(null != tag && !tag.isEmpty()) {
            logTag = tag;
        }
    }

    //////////////////////////// 带宽预测相关

    private static BandwidthMeter sharedBandwidthMeter = new DefaultBandwidthMeter.Builder(null)
            .setInitialBitrateEstimate(0).build();

    /**
     * @return 当前带宽，单位：Byte/s
     */
    public static long getBandwidthEstimate() {
        // The meter is static, so the estimate pools transfers from every instance; dividing by 8
        // turns bits per second into bytes, for example 8000000 into 1000000.
        long speed = sharedBandwidthMeter.getBitrateEstimate() / 8;
        return speed;
    }

    public long getAvgBitrate() {
        // Computed on demand when open had no positive contentLength; currentSpec must already be
        // set, which open does.
        if(avgBitrate <= 0) {
            avgBitrate = C.getMediaAvgBitrate(currentSpec.uri.toString(), contentLength);
        }
        return avgBitrate;
    }

    private int retryDelay(int retryCount) {
        // Example: retryCount 2 gives 1000 ms, and the 3000 ms cap is reached at 4.
        int delay = Math.min((retryCount - 1) * 1000, 3000);
        return delay;
    }

    private void cacheKey(DataSpec dataSpec) {
        try {
            // Removes the cached entry for the key when the cache reports no positive length for
            // it; any exception is printed and ignored so that open goes on.
            if(dataSpec != null && dataSpec.key != null) {
                long size = Mp4CacheManager.getInstance().getContentLength(dataSpec.key);
                if(size <= 0) {
                    Mp4CacheManager.getInstance().removeCache(dataSpec.key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public TransferStatsListener getBandwidthMeter() {
        return errorCounter;
    }
}
