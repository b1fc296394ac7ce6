package com.youku.playerservice.statistics;

import android.os.SystemClock;
import com.youku.playerservice.data.SdkVideoInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Seeks of one video view: where to, and how long each took.
 */
public class SeekChangeTrack {
    private final Track mTrack;
    private long mSeekStart;
    private int mTarget;

    public SeekChangeTrack(Track track) {
        mTrack = track;
    }

    public void onSeekTo(SdkVideoInfo videoInfo, int target) {
        mSeekStart = SystemClock.uptimeMillis();
        mTarget = target;
    }

    public void onSeekComplete(SdkVideoInfo videoInfo) {
        if (mSeekStart == 0) {
            return;
        }
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("vvId", mTrack.getVVId());
        Map<String, Double> measures = new HashMap<String, Double>();
        measures.put("seekCost", (double) (SystemClock.uptimeMillis() - mSeekStart));
        measures.put("seekTo", (double) mTarget);
        mSeekStart = 0;
        mTrack.onMonitorPoint("seek", dimensions, measures);
    }
}
