package com.youku.shuttleproxy.mp4cache.upstream;

import android.net.Uri;

/**
 * A range of a resource to read: from absoluteStreamPosition, length bytes (or to the end when
 * length is LENGTH_UNSET), cached under key.
 */
public final class DataSpec {
    /**
     * Lets a sink cache a request whose length is unknown.
     */
    public static final int FLAG_ALLOW_CACHING_UNKNOWN_LENGTH = 1 << 1;

    public final Uri uri;
    public final long absoluteStreamPosition;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;
    /**
     * The host the request is meant for, which may differ from the URI's when it holds an IP.
     */
    public String host;

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this(uri, absoluteStreamPosition, length, key, 0);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key, int flags) {
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = absoluteStreamPosition;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }

    public boolean isFlagSet(int flag) {
        return (flags & flag) == flag;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + absoluteStreamPosition + ", " + length + ", " + key + ", " + flags + "]";
    }
}
