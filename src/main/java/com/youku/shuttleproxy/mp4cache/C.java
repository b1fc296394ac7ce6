package com.youku.shuttleproxy.mp4cache;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Constants of the MP4 cache layer, and the helpers that derive a media key and an average
 * bitrate from an MP4 URL.
 */
public final class C {
    public static final int RESULT_END_OF_INPUT = -1;
    public static final long LENGTH_UNSET = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final float PERCENTAGE_UNSET = -1f;
    public static final int PRIORITY_PLAYBACK = 0;
    public static final int PRIORITY_DOWNLOAD = PRIORITY_PLAYBACK - 1000;

    private C() {
    }

    /**
     * The key of a media file in the cache: its path and query without the host, so that the
     * same file on two CDN hosts shares one cache entry.
     */
    public static String getMediaKey(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        if (path == null) {
            return url;
        }
        return query == null ? path : path + "?" + query;
    }

    /**
     * Average bytes per second of a file: its length divided by the seconds in its "duration="
     * query value. Returns -1 when the URL carries no duration.
     */
    public static long getMediaAvgBitrate(String url, long contentLength) {
        if (url == null || contentLength <= 0) {
            return -1;
        }
        int start = url.indexOf("duration=");
        if (start < 0) {
            return -1;
        }
        start += "duration=".length();
        int end = url.indexOf('&', start);
        try {
            double seconds = Double.parseDouble(url.substring(start, end < 0 ? url.length() : end));
            return seconds > 0 ? (long) (contentLength / seconds) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Whether host is a literal IPv4 or IPv6 address rather than a name.
     */
    public static boolean isIP(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        if (host.indexOf(':') >= 0) {
            return host.matches("[0-9a-fA-F:.\\[\\]]+");
        }
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
