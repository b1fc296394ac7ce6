package com.youku.playerservice.statistics;

import com.youku.playerservice.data.SdkVideoInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * The detail of abnormal playback in a video view.
 */
public class PlayAbnormalDetailTrack {
    private final Track mTrack;

    public PlayAbnormalDetailTrack(Track track) {
        mTrack = track;
    }

    public void commit(SdkVideoInfo videoInfo) {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("vvId", mTrack.getVVId());
        dimensions.put("vid", videoInfo != null ? videoInfo.getVid() : null);
        mTrack.onMonitorPoint("abnormalDetail", dimensions, new HashMap<String, Double>());
    }
}
