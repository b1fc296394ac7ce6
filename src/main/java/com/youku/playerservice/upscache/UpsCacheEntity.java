package com.youku.playerservice.upscache;

/**
 * One cached video-info response: the video, the request parameters it answered, and when it
 * expires.
 */
public class UpsCacheEntity {
    private final String mVid;
    private final String mParam;
    private final long mExpireTime;
    private boolean mCacheExpired;

    public UpsCacheEntity(String vid, String param, long expireTime) {
        mVid = vid;
        mParam = param;
        mExpireTime = expireTime;
    }

    public String getmVid() {
        return mVid;
    }

    public String getmParam() {
        return mParam;
    }

    public long getmExpireTime() {
        return mExpireTime;
    }

    public boolean isCacheExpired() {
        return mCacheExpired;
    }

    public void setCacheExpired(boolean cacheExpired) {
        mCacheExpired = cacheExpired;
    }
}
