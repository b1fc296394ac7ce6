package com.youku.playerservice.statistics;

import com.youku.playerservice.data.SdkVideoInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Abnormal playback the player detected in a video view.
 */
public class AbnormalDetectTrack {
    private final Track mTrack;

    public AbnormalDetectTrack(Track track) {
        mTrack = track;
    }

    public void commitAbnormalDetectStatistics(SdkVideoInfo videoInfo) {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("vvId", mTrack.getVVId());
        dimensions.put("vid", videoInfo != null ? videoInfo.getVid() : null);
        mTrack.onMonitorPoint("abnormalDetect", dimensions, new HashMap<String, Double>());
    }
}
