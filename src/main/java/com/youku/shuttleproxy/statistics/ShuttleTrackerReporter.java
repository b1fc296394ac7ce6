package com.youku.shuttleproxy.statistics;

import com.calbetra.m3u8Proxy.ErrorCode;

import java.util.Map;

/**
 * Hands the proxy's callbacks to the tracker of their kind: playlist requests, segments, and MP4
 * videos.
 */
public class ShuttleTrackerReporter {
    private final ShuttleRequestTracker requestTracker = new ShuttleRequestTracker();
    private final ShuttleTsTracker tsTracker = new ShuttleTsTracker();

    private static final class Holder {
        private static final ShuttleTrackerReporter INSTANCE = new ShuttleTrackerReporter();
    }

    public static ShuttleTrackerReporter shuttleTrackerReporter() {
        return Holder.INSTANCE;
    }

    public synchronized void reportShuttleRequestStatus(ErrorCode errorCode, String uniqueId, Map<String, String> pkData) {
        requestTracker.putValue(errorCode, uniqueId, pkData);
    }

    public synchronized void reportShuttleTsStatus(ErrorCode errorCode, String uniqueId, Map<String, String> pkData) {
        tsTracker.putValue(errorCode, uniqueId, pkData);
    }

    public synchronized void reportShuttleVideoStatus(String videoProxyUrl, int status, Map<String, String> pkData) {
        requestTracker.shuttleVideoTracker.reportShuttleVPM(videoProxyUrl, status, pkData);
    }
}
