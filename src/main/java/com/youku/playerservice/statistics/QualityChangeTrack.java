package com.youku.playerservice.statistics;

import android.os.SystemClock;
import com.youku.playerservice.data.SdkVideoInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Quality switches of one video view: from, to, how, and whether and how fast each finished.
 */
public class QualityChangeTrack {
    private final Track mTrack;
    private long mChangeStart;
    private int mMode;
    private int mFrom;
    private int mTo;
    private int mPosition;

    public QualityChangeTrack(Track track) {
        mTrack = track;
    }

    public void onChangeVideoQualityStart(int mode, int from, int to, SdkVideoInfo videoInfo) {
        mChangeStart = SystemClock.uptimeMillis();
        mMode = mode;
        mFrom = from;
        mTo = to;
    }

    public void onCurrentPositionUpdate(int position, int duration) {
        mPosition = position;
    }

    /**
     * Reports an open switch as done or failed; without an open switch nothing is reported.
     */
    public void onChangeVideoQualityFinish(boolean auto, boolean success, SdkVideoInfo videoInfo) {
        if (mChangeStart == 0) {
            return;
        }
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("vvId", mTrack.getVVId());
        dimensions.put("mode", String.valueOf(mMode));
        dimensions.put("from", String.valueOf(mFrom));
        dimensions.put("to", String.valueOf(mTo));
        dimensions.put("success", success ? "1" : "0");
        Map<String, Double> measures = new HashMap<String, Double>();
        measures.put("changeCost", (double) (SystemClock.uptimeMillis() - mChangeStart));
        measures.put("position", (double) mPosition);
        mChangeStart = 0;
        mTrack.onMonitorPoint("qualityChange", dimensions, measures);
    }
}
