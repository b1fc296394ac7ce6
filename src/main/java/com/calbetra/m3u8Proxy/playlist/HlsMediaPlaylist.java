package com.calbetra.m3u8Proxy.playlist;

import android.net.Uri;

import java.util.List;

/**
 * A media playlist: its segments in order, and the tags the proxy writes back.
 */
public class HlsMediaPlaylist extends HlsPlaylist {
    public final List<Segment> segments;
    public final int mediaSequence;
    public final int targetDuration;
    public final int version;
    public final boolean hasEndTag;
    /**
     * Always true for a playlist that parsed: every segment has a duration and a URL.
     */
    public final boolean isValid;
    public final boolean isLoaded;
    /**
     * The URL this playlist was fetched from (a PCDN playlist has its own).
     */
    public final String sourceUrl;
    /**
     * The total duration in seconds.
     */
    public final float duration;
    /**
     * The DRM data of the stream's key tag, and its ECM attribute, when the stream carries them.
     */
    public final String drmInfo;
    public final String drmEcm;

    public HlsMediaPlaylist(String baseUri, List<String> lines, List<Segment> segments, int mediaSequence,
                            int targetDuration, int version, boolean hasEndTag, String drmInfo, String drmEcm) {
        super(baseUri, lines);
        this.segments = segments;
        this.mediaSequence = mediaSequence;
        this.targetDuration = targetDuration;
        this.version = version;
        this.hasEndTag = hasEndTag;
        this.isValid = true;
        this.isLoaded = !segments.isEmpty();
        this.sourceUrl = baseUri;
        float total = 0;
        for (Segment s : segments) {
            total += s.duration;
        }
        this.duration = total;
        this.drmInfo = drmInfo;
        this.drmEcm = drmEcm;
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public boolean isEmpty() {
        return segments.isEmpty();
    }

    public int getDiscontinuityCount() {
        return segments.isEmpty() ? 0 : segments.get(segments.size() - 1).discontinuitySequence;
    }

    /**
     * The first segment's URL, resolved against base.
     */
    public String getUrl(String base) {
        return segments.isEmpty() ? null : segments.get(0).getUrl(base);
    }

    public static class Segment {
        public final String url;
        /**
         * Duration and start time within the playlist, in seconds.
         */
        public final float duration;
        public final float startTime;
        /**
         * The segment's media sequence number.
         */
        public final int sequence;
        public final int discontinuitySequence;
        public final boolean discontinuity;
        /**
         * The #EXT-X-KEY line in force for this segment, or null.
         */
        public final String keyLine;

        public Segment(String url, float duration, float startTime, int sequence, int discontinuitySequence,
                       boolean discontinuity, String keyLine) {
            this.url = url;
            this.duration = duration;
            this.startTime = startTime;
            this.sequence = sequence;
            this.discontinuitySequence = discontinuitySequence;
            this.discontinuity = discontinuity;
            this.keyLine = keyLine;
        }

        public String getUrl(String base) {
            return resolveUrl(base);
        }

        public String resolveUrl(String base) {
            if (url == null || base == null || Uri.parse(url).getScheme() != null) {
                return url;
            }
            try {
                return new java.net.URL(new java.net.URL(base), url).toString();
            } catch (Exception e) {
                return url;
            }
        }
    }
}
