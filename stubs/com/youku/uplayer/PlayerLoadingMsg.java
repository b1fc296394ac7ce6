package com.youku.uplayer;

import android.net.Uri;

/**
 * Stand-in for the native player's loading report: the file id of a play URL is its last path
 * segment.
 */
public class PlayerLoadingMsg {
    public static String getFileId(String url) {
        return url == null ? null : Uri.parse(url).getLastPathSegment();
    }
}
