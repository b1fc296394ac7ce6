/*
 * Value key for cache entries: it joins video id, bitrate, definition and cache path with
 * underscores into one string, and bases equality and hashing on that string alone.
 */
package com.calbetra.ottsdkwrapper;

public class CacheKey {
    private String key = "";

    /**
     * A null part becomes the text null, so a null id and the id "null" give equal keys. Parts
     * that contain underscores can also collide: a_b,c and a,b_c join to the same prefix. For
     * example, v1, 800, hd and /c give v1_800_hd_/c.
     */
    public CacheKey(String videoId,String bitrate, String definition, String cachePath) {
        String mVideoId  = videoId == null ? "null" : videoId;
        String mBitrate  = bitrate == null ? "null" : bitrate;
        String mDefinition  = definition == null ? "null" : definition;
        String mCachePath  = cachePath == null ? "null" : cachePath;
        key = mVideoId + "_" + mBitrate + "_" + mDefinition + "_" + mCachePath;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof CacheKey) {
            CacheKey cacheKey = (CacheKey)object;
            result = this.key.equals(cacheKey.key);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
