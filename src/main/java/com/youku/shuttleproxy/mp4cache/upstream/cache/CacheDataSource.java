package com.youku.shuttleproxy.mp4cache.upstream.cache;

import android.net.Uri;

import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.upstream.DataSink;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;
import com.youku.shuttleproxy.mp4cache.upstream.StatsDataSource;
import com.youku.shuttleproxy.mp4cache.upstream.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads through the cache: cached spans come from their files, holes from upstream while the
 * sink writes them into the cache. When another reader is filling the same resource, holes are
 * read from upstream without caching.
 */
public final class CacheDataSource implements DataSource {
    /**
     * A part that another reader is filling is waited for, rather than read from upstream
     * without caching.
     */
    public static final int FLAG_BLOCK_ON_CACHE = 1;
    /**
     * A failed cache read falls back to upstream for the rest of the request.
     */
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    public interface EventListener {
        void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead);
    }

    private final Cache cache;
    private final DataSource upstreamDataSource;
    private final DataSource cacheReadDataSource;
    private final DataSink cacheWriteDataSink;
    private final boolean blockOnCache;
    private final boolean ignoreCacheOnError;
    private final EventListener eventListener;

    private Uri uri;
    private String key;
    private long readPosition;
    private long bytesRemaining;
    private DataSource currentDataSource;
    private DataSpec currentDataSpec;
    private DataSink currentSink;
    private CacheSpan lockedSpan;
    private boolean seenCacheError;
    private long totalCachedBytesRead;

    public CacheDataSource(Cache cache, DataSource upstreamDataSource, DataSource cacheReadDataSource,
                           DataSink cacheWriteDataSink, int flags, EventListener eventListener) {
        this.cache = cache;
        this.upstreamDataSource = upstreamDataSource;
        this.cacheReadDataSource = cacheReadDataSource;
        this.cacheWriteDataSink = cacheWriteDataSink;
        this.blockOnCache = (flags & FLAG_BLOCK_ON_CACHE) != 0;
        this.ignoreCacheOnError = (flags & FLAG_IGNORE_CACHE_ON_ERROR) != 0;
        this.eventListener = eventListener;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        cacheReadDataSource.addTransferListener(transferListener);
        upstreamDataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        key = dataSpec.key != null ? dataSpec.key : C.getMediaKey(uri.toString());
        readPosition = dataSpec.absoluteStreamPosition;
        seenCacheError = false;
        totalCachedBytesRead = 0;
        bytesRemaining = dataSpec.length;
        clampToContentLength(cache.getContentLength(key));
        if (bytesRemaining != 0) {
            openNextSource();
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        boolean fromCache = currentDataSource == cacheReadDataSource;
        int read;
        try {
            read = currentDataSource.read(buffer, offset,
                    bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining));
        } catch (IOException e) {
            if (!fromCache || !ignoreCacheOnError) {
                throw e;
            }
            seenCacheError = true;
            closeCurrentSource();
            openNextSource();
            return read(buffer, offset, readLength);
        }
        if (read != C.RESULT_END_OF_INPUT) {
            if (fromCache) {
                totalCachedBytesRead += read;
            }
            writeToCache(buffer, offset, read);
            readPosition += read;
            if (bytesRemaining != C.LENGTH_UNSET) {
                bytesRemaining -= read;
            }
            return read;
        }
        if (!fromCache && currentDataSpec.length == C.LENGTH_UNSET) {
            // An open-ended upstream read ended: the resource ends here.
            cache.setContentLength(key, readPosition);
            bytesRemaining = 0;
            closeCurrentSource();
            return C.RESULT_END_OF_INPUT;
        }
        closeCurrentSource();
        openNextSource();
        return read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return currentDataSource == upstreamDataSource
                ? upstreamDataSource.getResponseHeaders() : Collections.<String, List<String>>emptyMap();
    }

    @Override
    public void close() throws IOException {
        uri = null;
        if (eventListener != null && totalCachedBytesRead > 0) {
            eventListener.onCachedBytesRead(cache.getCacheSpace(), totalCachedBytesRead);
            totalCachedBytesRead = 0;
        }
        closeCurrentSource();
    }

    private void openNextSource() throws IOException {
        CacheSpan span;
        try {
            span = seenCacheError ? null
                    : blockOnCache ? cache.startReadWrite(key, readPosition) : cache.startReadWriteNonBlocking(key, readPosition);
        } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException();
        }
        if (span != null && span.isCached) {
            long filePosition = readPosition - span.position;
            long length = span.length - filePosition;
            if (bytesRemaining != C.LENGTH_UNSET) {
                length = Math.min(length, bytesRemaining);
            }
            currentDataSpec = new DataSpec(Uri.fromFile(span.file), filePosition, length, key);
            currentDataSource = cacheReadDataSource;
            try {
                cacheReadDataSource.open(currentDataSpec);
            } catch (IOException e) {
                if (!ignoreCacheOnError) {
                    throw e;
                }
                seenCacheError = true;
                closeCurrentSource();
                openNextSource();
            }
            return;
        }
        long length = bytesRemaining;
        if (span != null) {
            lockedSpan = span;
            if (span.length != C.LENGTH_UNSET) {
                length = length == C.LENGTH_UNSET ? span.length : Math.min(length, span.length);
            }
        }
        currentDataSpec = new DataSpec(uri, readPosition, length, key, DataSpec.FLAG_ALLOW_CACHING_UNKNOWN_LENGTH);
        currentDataSource = upstreamDataSource;
        try {
            long resolvedLength = upstreamDataSource.open(currentDataSpec);
            long contentLength = length == C.LENGTH_UNSET && resolvedLength != C.LENGTH_UNSET
                    ? readPosition + resolvedLength
                    : StatsDataSource.totalFromContentRange(upstreamDataSource.getResponseHeaders());
            if (contentLength != C.LENGTH_UNSET) {
                cache.setContentLength(key, contentLength);
                clampToContentLength(contentLength);
            }
            if (lockedSpan != null && cacheWriteDataSink != null) {
                currentSink = cacheWriteDataSink;
                currentSink.open(currentDataSpec);
            }
        } catch (IOException e) {
            closeCurrentSource();
            throw e;
        }
    }

    /**
     * No more is left than the resource holds past the read position.
     */
    private void clampToContentLength(long contentLength) {
        if (contentLength != C.LENGTH_UNSET) {
            long left = Math.max(0, contentLength - readPosition);
            bytesRemaining = bytesRemaining == C.LENGTH_UNSET ? left : Math.min(bytesRemaining, left);
        }
    }

    private void writeToCache(byte[] buffer, int offset, int length) {
        if (currentSink == null) {
            return;
        }
        try {
            currentSink.write(buffer, offset, length);
        } catch (IOException e) {
            // The cache can't take more: go on reading without writing.
            closeSink();
        }
    }

    private void closeSink() {
        if (currentSink != null) {
            try {
                currentSink.close();
            } catch (IOException ignored) {
            }
            currentSink = null;
        }
    }

    private void closeCurrentSource() throws IOException {
        if (currentDataSource == null) {
            return;
        }
        try {
            currentDataSource.close();
        } finally {
            currentDataSource = null;
            closeSink();
            if (lockedSpan != null) {
                cache.releaseHoleSpan(lockedSpan);
                lockedSpan = null;
            }
        }
    }
}
