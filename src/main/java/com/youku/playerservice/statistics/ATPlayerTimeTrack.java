package com.youku.playerservice.statistics;

import android.os.SystemClock;

/**
 * When the last play was asked for, on the uptime clock.
 */
public class ATPlayerTimeTrack {
    public static volatile long sStartTime;

    public static void startATRecord() {
        sStartTime = SystemClock.uptimeMillis();
    }
}
