package com.selvanix.music.util;

import java.util.Locale;

public class TimeFormatter {
    /**
     * Milliseconds as "mm:ss"; negative times show as 00:00.
     */
    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(long millis) {
        return format(millis);
    }

    public static String formatTime(long millis) {
        return format(millis);
    }
}
