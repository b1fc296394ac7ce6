package com.youku.shuttleproxy.mp4cache.upstream.cache;

import java.io.File;

/**
 * A part of a cached resource: bytes held in a file, or a hole that is not cached yet. A hole's
 * length is LENGTH_UNSET when it runs to the end of the resource.
 */
public final class CacheSpan {
    public final String key;
    public final long position;
    public final long length;
    public final boolean isCached;
    public final File file;

    CacheSpan(String key, long position, long length, File file) {
        this.key = key;
        this.position = position;
        this.length = length;
        this.file = file;
        this.isCached = file != null;
    }
}
