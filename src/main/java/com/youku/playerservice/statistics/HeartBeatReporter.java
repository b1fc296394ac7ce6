package com.youku.playerservice.statistics;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a heartbeat of a video view for each minute of video it plays through.
 */
public class HeartBeatReporter {
    private static final int INTERVAL = 60 * 1000;

    private int mNextBeat = INTERVAL;

    public HeartBeatReporter(Track track) {
    }

    public void OnCurrentPositionChangeListener(int position, Track track) {
        if (position >= mNextBeat) {
            mNextBeat = (position / INTERVAL + 1) * INTERVAL;
            Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("vvId", track.getVVId());
            Map<String, Double> measures = new HashMap<String, Double>();
            measures.put("position", (double) position);
            measures.put("playedTime", (double) track.mVVTrack.getPlayedTime());
            track.onMonitorPoint("heartbeat", dimensions, measures);
        }
    }
}
