package com.youku.shuttleproxy.mp4cache.upstream.cache;

import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.upstream.DataSink;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;
import com.youku.shuttleproxy.mp4cache.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes of a DataSpec into the cache, in span files of at most maxCacheFileSize bytes.
 */
public final class CacheDataSink implements DataSink {
    private final Cache cache;
    private final long maxCacheFileSize;
    private DataSpec dataSpec;
    private File file;
    private OutputStream outputStream;
    private long outputStreamBytesWritten;
    private long dataSpecBytesWritten;

    public CacheDataSink(Cache cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }

    @Override
    public void open(DataSpec dataSpec) throws IOException {
        if (dataSpec.length == C.LENGTH_UNSET && !dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_CACHING_UNKNOWN_LENGTH)) {
            this.dataSpec = null;
            return;
        }
        this.dataSpec = dataSpec;
        dataSpecBytesWritten = 0;
        openNextOutputStream();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (dataSpec == null) {
            return;
        }
        int written = 0;
        while (written < length) {
            if (outputStreamBytesWritten == maxCacheFileSize) {
                closeCurrentOutputStream();
                openNextOutputStream();
            }
            int toWrite = (int) Math.min(length - written, maxCacheFileSize - outputStreamBytesWritten);
            outputStream.write(buffer, offset + written, toWrite);
            written += toWrite;
            outputStreamBytesWritten += toWrite;
            dataSpecBytesWritten += toWrite;
        }
    }

    @Override
    public void close() throws IOException {
        if (dataSpec != null) {
            closeCurrentOutputStream();
            dataSpec = null;
        }
    }

    private void openNextOutputStream() throws IOException {
        long maxLength = dataSpec.length == C.LENGTH_UNSET
                ? maxCacheFileSize : Math.min(dataSpec.length - dataSpecBytesWritten, maxCacheFileSize);
        file = cache.startFile(dataSpec.key, dataSpec.absoluteStreamPosition + dataSpecBytesWritten, maxLength);
        outputStream = new BufferedOutputStream(new FileOutputStream(file));
        outputStreamBytesWritten = 0;
    }

    private void closeCurrentOutputStream() throws IOException {
        if (outputStream == null) {
            return;
        }
        boolean success = false;
        try {
            outputStream.flush();
            success = true;
        } finally {
            Util.closeQuietly(outputStream);
            outputStream = null;
            File fileToCommit = file;
            file = null;
            if (success) {
                cache.commitFile(fileToCommit);
            } else {
                fileToCommit.delete();
            }
        }
    }
}
