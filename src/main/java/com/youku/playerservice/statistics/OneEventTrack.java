package com.youku.playerservice.statistics;

import com.youku.playerservice.data.SdkVideoInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * One-off player events of a video view, each reported with its type.
 */
public class OneEventTrack {
    private final Track mTrack;

    public OneEventTrack(Track track) {
        mTrack = track;
    }

    public void commitOneEventStatistics(String type, SdkVideoInfo videoInfo) {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("vvId", mTrack.getVVId());
        dimensions.put("vid", videoInfo != null ? videoInfo.getVid() : null);
        dimensions.put("eventType", type);
        mTrack.onMonitorPoint("oneEvent", dimensions, new HashMap<String, Double>());
    }
}
