package com.youku.shuttleproxy.mp4cache.offline;

import com.youku.shuttleproxy.mp4cache.upstream.DataSink;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;
import com.youku.shuttleproxy.mp4cache.upstream.FileDataSource;
import com.youku.shuttleproxy.mp4cache.upstream.cache.Cache;
import com.youku.shuttleproxy.mp4cache.upstream.cache.CacheDataSink;
import com.youku.shuttleproxy.mp4cache.upstream.cache.CacheDataSource;
import com.youku.shuttleproxy.mp4cache.util.PriorityTaskManager;

/**
 * What a download needs: the cache, the upstream, and the priority manager that pauses it.
 * Null read and write factories stand for a file reader and a cache sink of 2 MiB files.
 */
public final class DownloaderConstructorHelper {
    private static final long DEFAULT_MAX_CACHE_FILE_SIZE = 2 * 1024 * 1024;

    private final Cache cache;
    private final DataSource.Factory upstreamFactory;
    private final DataSource.Factory cacheReadDataSourceFactory;
    private final DataSink.Factory cacheWriteDataSinkFactory;
    private final PriorityTaskManager priorityTaskManager;

    public DownloaderConstructorHelper(Cache cache, DataSource.Factory upstreamFactory,
                                       DataSource.Factory cacheReadDataSourceFactory,
                                       DataSink.Factory cacheWriteDataSinkFactory,
                                       PriorityTaskManager priorityTaskManager) {
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
        this.cacheReadDataSourceFactory = cacheReadDataSourceFactory;
        this.cacheWriteDataSinkFactory = cacheWriteDataSinkFactory;
        this.priorityTaskManager = priorityTaskManager != null ? priorityTaskManager : new PriorityTaskManager();
    }

    public Cache getCache() {
        return cache;
    }

    public PriorityTaskManager getPriorityTaskManager() {
        return priorityTaskManager;
    }

    CacheDataSource buildCacheDataSource() {
        return new CacheDataSource(cache, upstreamFactory.createDataSource(),
                cacheReadDataSourceFactory != null ? cacheReadDataSourceFactory.createDataSource() : new FileDataSource(),
                cacheWriteDataSinkFactory != null ? cacheWriteDataSinkFactory.createDataSink()
                        : new CacheDataSink(cache, DEFAULT_MAX_CACHE_FILE_SIZE),
                CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
    }
}
