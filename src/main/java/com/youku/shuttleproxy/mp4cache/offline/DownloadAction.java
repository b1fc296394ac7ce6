package com.youku.shuttleproxy.mp4cache.offline;

import android.net.Uri;

/**
 * Asks the DownloadManager to put length bytes from the start of uri (all of it when length is
 * LENGTH_UNSET) into the cache under customCacheKey.
 */
public final class DownloadAction {
    public final Uri uri;
    public final String customCacheKey;
    public final long length;

    public DownloadAction(Uri uri, String customCacheKey, long length) {
        this.uri = uri;
        this.customCacheKey = customCacheKey;
        this.length = length;
    }
}
