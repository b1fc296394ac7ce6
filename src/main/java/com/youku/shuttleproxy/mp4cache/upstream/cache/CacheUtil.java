package com.youku.shuttleproxy.mp4cache.upstream.cache;

public final class CacheUtil {
    private CacheUtil() {
    }

    /**
     * Removes every cached span of the resource and what the cache knows of it.
     */
    public static void remove(Cache cache, String key) {
        cache.removeResource(key);
    }
}
