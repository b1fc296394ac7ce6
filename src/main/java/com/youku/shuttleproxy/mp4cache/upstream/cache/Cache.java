package com.youku.shuttleproxy.mp4cache.upstream.cache;

import java.io.File;
import java.util.Set;

/**
 * A disk cache of resources by key, each held as spans of bytes.
 */
public interface Cache {
    Set<String> getKeys();

    /**
     * The bytes that all cached spans take.
     */
    long getCacheSpace();

    /**
     * The length of the whole resource, or LENGTH_UNSET when it is not known.
     */
    long getContentLength(String key);

    void setContentLength(String key, long length);

    /**
     * From position, up to length bytes: the length of the cached run that starts there, or, when
     * position is not cached, minus the length of the hole up to the next cached span.
     */
    long getCachedLength(String key, long position, long length);

    /**
     * The cached span that holds position, or else a hole span that the caller may fill and must
     * release; null when another writer holds the key.
     */
    CacheSpan startReadWriteNonBlocking(String key, long position);

    /**
     * As startReadWriteNonBlocking, but waits while another writer holds the key.
     */
    CacheSpan startReadWrite(String key, long position) throws InterruptedException;

    /**
     * A file for up to length bytes of key from position, made room for by eviction.
     */
    File startFile(String key, long position, long length);

    void commitFile(File file);

    void releaseHoleSpan(CacheSpan holeSpan);

    void removeSpan(CacheSpan span);

    void removeResource(String key);
}
