package com.youku.playerservice.data;

/**
 * The quality and language of a cached copy of a video, and whether its subtitles show.
 */
public class CacheInfo {
    private int mQuality = -1;
    private String mLang;
    private boolean mEnableSubtitle;

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public void setLang(String lang) {
        mLang = lang;
    }

    public boolean isEnableSubtitle() {
        return mEnableSubtitle;
    }
}
