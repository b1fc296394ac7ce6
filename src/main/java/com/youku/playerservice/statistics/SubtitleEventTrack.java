package com.youku.playerservice.statistics;

import com.youku.playerservice.data.SdkVideoInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Subtitle use in a video view.
 */
public class SubtitleEventTrack {
    private final Track mTrack;

    public SubtitleEventTrack(Track track) {
        mTrack = track;
    }

    public void commit(SdkVideoInfo videoInfo) {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("vvId", mTrack.getVVId());
        dimensions.put("vid", videoInfo != null ? videoInfo.getVid() : null);
        mTrack.onMonitorPoint("subtitle", dimensions, new HashMap<String, Double>());
    }
}
