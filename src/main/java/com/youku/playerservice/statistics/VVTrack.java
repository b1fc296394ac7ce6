package com.youku.playerservice.statistics;

import android.os.SystemClock;

import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.SdkVideoInfo;

/**
 * One video view's play time and counts: how long it played (start to pause, added up), how often
 * its quality was switched, its peak CPU use, and whether an ad played before it.
 */
public class VVTrack {
    /**
     * When the user asked for the player screen; 0 when nobody says.
     */
    public static long navStartTime;

    public long upsStartTime;

    private long mPlayStart;
    private long mPlayedTime;
    private int mSwitchCounts;
    private int mCpuUsage;
    private int mIsADPlayFromCache;
    private boolean mAdPlayed;
    private int mSerialNo;
    private int mVideoCount;

    public void start(SdkVideoInfo videoInfo) {
        if (mPlayStart == 0) {
            mPlayStart = SystemClock.uptimeMillis();
        }
    }

    public void pause() {
        if (mPlayStart != 0) {
            mPlayedTime += SystemClock.uptimeMillis() - mPlayStart;
            mPlayStart = 0;
        }
    }

    /**
     * Milliseconds played so far.
     */
    public long getPlayedTime() {
        return mPlayedTime + (mPlayStart != 0 ? SystemClock.uptimeMillis() - mPlayStart : 0);
    }

    public void addSwitchCounts() {
        mSwitchCounts++;
    }

    public int getSwitchCounts() {
        return mSwitchCounts;
    }

    public void onCpuUsage(int usage) {
        mCpuUsage = Math.max(mCpuUsage, usage);
    }

    public void setIsADPlayFromCache(int fromCache) {
        mIsADPlayFromCache = fromCache;
    }

    public void onAdStart(SdkVideoInfo videoInfo) {
        mAdPlayed = true;
    }

    public void setPrepareInfo(int serialNo, int videoCount, Object videoSource, long prepareTime) {
        mSerialNo = serialNo;
        mVideoCount = videoCount;
    }

    /**
     * "m3u8", "mp4" or "" after the play address.
     */
    public String getFileFormat(SdkVideoInfo videoInfo) {
        String url = getUrl(videoInfo);
        if (url == null) {
            return "";
        }
        return url.contains(".m3u8") ? "m3u8" : url.contains(".mp4") ? "mp4" : "";
    }

    /**
     * The address the video plays from: its direct URL, or its stream's m3u8.
     */
    public String getUrl(SdkVideoInfo videoInfo) {
        if (videoInfo == null) {
            return null;
        }
        if (videoInfo.getDirectUrl() != null) {
            return videoInfo.getDirectUrl();
        }
        BitStream stream = videoInfo.getCurrentBitStream();
        return stream != null ? stream.getM3u8Url() : null;
    }
}
