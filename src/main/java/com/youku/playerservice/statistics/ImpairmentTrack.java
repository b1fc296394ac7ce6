package com.youku.playerservice.statistics;

import android.os.SystemClock;
import com.youku.playerservice.data.SdkVideoInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Stalls of one video view: each loading from its start to its end, counted and reported with
 * what ended it.
 */
public class ImpairmentTrack {
    private final Track mTrack;
    private long mLoadingStart;
    private String mLoadingType;
    private int mCount;
    private int mDroppedFrames;

    public ImpairmentTrack(Track track) {
        mTrack = track;
    }

    public void onPlayLoadingStart(SdkVideoInfo videoInfo, String type, int arg1, int arg2, Object obj) {
        mLoadingStart = SystemClock.uptimeMillis();
        mLoadingType = type;
    }

    /**
     * Ends an open loading with its cause ("videostart", "waiting", "seek", "tune"...); without an
     * open loading nothing is reported.
     */
    public void onPlayLoadingEnd(SdkVideoInfo videoInfo, String endType, int arg1, int arg2, Object obj) {
        if (mLoadingStart == 0) {
            return;
        }
        mCount++;
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("vvId", mTrack.getVVId());
        dimensions.put("loadingType", mLoadingType);
        dimensions.put("endType", endType);
        Map<String, Double> measures = new HashMap<String, Double>();
        measures.put("impairmentDuration", (double) (SystemClock.uptimeMillis() - mLoadingStart));
        measures.put("impairmentIndex", (double) mCount);
        mLoadingStart = 0;
        mTrack.onMonitorPoint("impairment", dimensions, measures);
    }

    public void onDropVideoFrames(int count) {
        mDroppedFrames += count;
    }

    public double getImpairmentFrequency() {
        return mCount;
    }
}
