/*
 * Wraps one of two DataSource implementations, chosen once in the constructor, and forwards every
 * DataSource and AliYkDataSourceExtend call to it while adding open and read timing. The memory
 * path is taken only when the error reporter has counted at least one error and the spec's uri is
 * listed as playing in PlayingUrlRegistry. Otherwise a fresh AliYkStatsDataSource is used. Calls
 * must go open, read, close: reads before open or after close return 0, and close logs the timing
 * gathered since open.
 */
package com.calbetra.mp4proxy;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;
import com.youku.shuttleproxy.mp4cache.upstream.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 优酷混合DataSource，首先判断uri是否播放中：
 * 1、如果正在播放，则通过MemoryDataSource读取
 * 2、如果不是播放，则用AliYkStatsDataSource类代理，统计读取耗时
 */
public class AliYkMixMemoryStatsDataSource implements AliYkDataSourceExtend, DataSource {

    /**
     * Both fields hold the same object seen through its two interfaces; extendSource serves the
     * extension methods.
     */
    private AliYkDataSourceExtend extendSource;
    private DataSource source;
    /**
     * Set only by a successful open with a non-null source and cleared by close; it gates read and
     * close and stops a second open from reopening the source.
     */
    private boolean opened = false;

    private long openTime = -1;
    private long firstReadTime = -1;
    private long readSpendMs = 0;
    /**
     * Milliseconds from the first read to the last read that kept the running byte total at or
     * under 1572864.
     */
    private long pre1500KCostMs = 0;
    private long bytesRead = 0;
    private DataSpec dataSpec;

    public AliYkMixMemoryStatsDataSource(@NonNull DataSpec dataSpec) {
        if(useMemorySource(dataSpec)) {
            OttLog.error("KKAGE", "AliYkMixMemoryStatsDataSource -->play start:[" +
                    dataSpec.absoluteStreamPosition + "]" + " length:[ " + dataSpec.length +" ]"
                    + " AliYkMemoryDataSource [ "+ dataSpec.uri.toString() +" ]");
            MemoryDataSource dataSource = MemoryDataSourceFactory.getInstance().open(dataSpec);
            source = dataSource;
            extendSource = dataSource;
        } else {
            OttLog.error("KKAGE", "AliYkMixMemoryStatsDataSource -->preload start:[" +
                    dataSpec.absoluteStreamPosition + "]" + " length:[ " + dataSpec.length +" ]"
                    + " AliYkStatsDataSource [ "+ dataSpec.uri +" ]");
            AliYkStatsDataSource dataSource = new AliYkStatsDataSource();
            source = dataSource;
            extendSource = dataSource;
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        if(source != null) {
            source.addTransferListener(transferListener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long size = -1;
        // A call while already opened skips everything and returns -1, the initial size, without
        // touching the source.
        if(!opened) {
            this.dataSpec = dataSpec;
            openTime = System.currentTimeMillis();
            firstReadTime = -1;
            bytesRead = 0;
            if(source != null) {
                size = source.open(dataSpec);
                opened = true;
            } else {
                // With no source the size is 0 and opened stays false, so later reads and close do
                // nothing.
                size = 0;
            }
            // Cleared together with bytesRead and firstReadTime so totals from an earlier open and
            // close cycle on this object are not carried over.
            readSpendMs = 0;
            OttLog.error("KKAliYkMixMemoryStatsDataSource", "AliYkMixMemoryStatsDataSource open:[ "
                    + (System.currentTimeMillis() - openTime) + " ]");
        }
        return size;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int readSize = 0;
        if(opened) {
            long s = System.currentTimeMillis();
            // Only the first read after open stamps firstReadTime; it is the base for
            // pre1500KCostMs and for the costMs logged by close.
            if(firstReadTime == -1) {
                firstReadTime = System.currentTimeMillis();
            }
            if(source != null) {
                readSize = source.read(buffer, offset, readLength);
            }
            bytesRead += readSize;
            // 1572864 is 1536 * 1024. Example: a read of 1048576 bytes sets the value, and a
            // second of 1048576 brings the total to 2097152, so it is no longer updated.
            if(bytesRead <= 1572864) {
                pre1500KCostMs = System.currentTimeMillis() - firstReadTime;
            }
            // Only time spent inside the wrapped read adds up here, so readSpendMs leaves out the
            // gaps between calls that the costMs in the close log includes.
            readSpendMs += (System.currentTimeMillis() - s);
        }
        return readSize;
    }

    @Nullable
    @Override
    public Uri getUri() {
        if(source != null) {
            return source.getUri();
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        if(source != null) {
            return source.getResponseHeaders();
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        if(opened) {
            if(source != null) {
                source.close();
            }
            opened = false;
            // The logged readLength is this byte count, not a kilobyte figure.
            long readKb = bytesRead;
            long closeTime = System.currentTimeMillis();
            OttLog.error("KKAliYkMixMemoryStatsDataSource",
                    String.format(Locale.getDefault(),"url:[%s] requestStart:[%d] requestLength:[%d]" +
                            "readLength:[%d] costMs:[%d] pre1500KCostMs:[%d] readSpendInMs:[%d]",
                            dataSpec.uri.toString(),
                            dataSpec.absoluteStreamPosition,
                            dataSpec.length,
                            readKb, (closeTime - firstReadTime), pre1500KCostMs,readSpendMs));
        }
    }

    @Override
    public long available() throws IOException {
        // Each extension call falls back to a neutral value when no source exists: 0 available,
        // null info, no exception, not slow, length -1, null meter.
        if(extendSource != null) {
            return extendSource.available();
        }
        return 0;
    }

    @Override
    public Map<String, String> getInfo() {
        if(extendSource != null) {
            return extendSource.getInfo();
        }
        return null;
    }

    @Override
    public void checkException() throws IOException {
        if(extendSource != null) {
            extendSource.checkException();
        }
    }

    @Override
    public boolean isSlowly() {
        if(extendSource != null) {
            return extendSource.isSlowly();
        }
        return false;
    }

    @Override
    public long getContentLength() {
        if(extendSource != null) {
            return extendSource.getContentLength();
        }
        return -1;
    }

    @Override
    public TransferStatsListener getBandwidthMeter() {
        if(extendSource != null) {
            return extendSource.getBandwidthMeter();
        }
        return null;
    }

    /**
     * The memory path needs the memory block pool set up and the uri registered as playing. A
     * null uri always goes to the stats path.
     */
    private boolean useMemorySource(@NonNull DataSpec dataSpec) {
        // The memory path needs both a non-zero error count in ProxyErrorReporter and the uri
        // string listed as playing; with no errors counted, every spec goes to the stats path.
        if(ProxyErrorReporter.getInstance().getErrorCount() > 0){
            String url = null;
            if(dataSpec.uri != null) {
                url = dataSpec.uri.toString();
            }
            if(url != null) {
                return PlayingUrlRegistry.getInstance().isPlaying(url);
            }
        }
        return false;
    }

}
