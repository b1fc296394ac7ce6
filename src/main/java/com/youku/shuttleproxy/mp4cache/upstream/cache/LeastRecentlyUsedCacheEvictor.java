package com.youku.shuttleproxy.mp4cache.upstream.cache;

import java.util.LinkedHashSet;

/**
 * Keeps the cache under maxBytes by removing the spans used least recently.
 */
public final class LeastRecentlyUsedCacheEvictor {
    private final long maxBytes;
    /**
     * Least recently used first.
     */
    private final LinkedHashSet<CacheSpan> spans = new LinkedHashSet<>();
    private long currentSize;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    void onStartFile(Cache cache, long length) {
        evict(cache, length);
    }

    void onSpanAdded(Cache cache, CacheSpan span) {
        spans.add(span);
        currentSize += span.length;
        evict(cache, 0);
    }

    void onSpanRemoved(CacheSpan span) {
        if (spans.remove(span)) {
            currentSize -= span.length;
        }
    }

    void onSpanTouched(CacheSpan span) {
        if (spans.remove(span)) {
            spans.add(span);
        }
    }

    private void evict(Cache cache, long requiredSpace) {
        while (currentSize + requiredSpace > maxBytes && !spans.isEmpty()) {
            cache.removeSpan(spans.iterator().next());
        }
    }
}
