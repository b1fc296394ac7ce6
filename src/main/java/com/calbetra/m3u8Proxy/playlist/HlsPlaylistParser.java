package com.calbetra.m3u8Proxy.playlist;

import android.net.Uri;

import com.calbetra.m3u8Proxy.upstream.Format;
import com.calbetra.m3u8Proxy.upstream.ParserException;
import com.calbetra.m3u8Proxy.upstream.UnrecognizedInputFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an HLS playlist (RFC 8216): a master playlist when it lists variant streams, a media
 * playlist otherwise.
 */
public class HlsPlaylistParser {
    private static final Pattern ATTR_URI = Pattern.compile("URI=\"([^\"]*)\"");
    private static final Pattern ATTR_METHOD = Pattern.compile("METHOD=([A-Z0-9-]+)");
    private static final Pattern ATTR_ECM = Pattern.compile("ECM=\"?([^\",]*)\"?");

    /**
     * psid names the request the playlist came from, id the proxy key it is read for, and
     * seekMs the position playback starts at (-1 for none); none of them change the result.
     */
    public HlsPlaylist parse(Uri uri, InputStream in, String psid, int id, int seekMs) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            String head = lines.isEmpty() ? "" : lines.get(0);
            throw new UnrecognizedInputFormatException("Input does not start with the #EXTM3U header: "
                    + head.substring(0, Math.min(head.length(), 200)));
        }
        String base = uri.toString();
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                return parseMaster(base, lines);
            }
        }
        return parseMedia(base, lines);
    }

    private static MasterPlaylist parseMaster(String base, List<String> lines) throws ParserException {
        List<MasterPlaylist.Variant> variants = new ArrayList<>();
        List<MasterPlaylist.Variant> renditions = new ArrayList<>();
        List<MasterPlaylist.Variant> alternates = new ArrayList<>();
        List<Format> extra = new ArrayList<>();
        Format header = null;
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                if (i + 1 >= lines.size() || lines.get(i + 1).startsWith("#")) {
                    throw new ParserException("#EXT-X-STREAM-INF without a URL: " + line);
                }
                variants.add(new MasterPlaylist.Variant(lines.get(++i), new Format(line)));
            } else if (line.startsWith("#EXT-X-MEDIA")) {
                renditions.add(new MasterPlaylist.Variant(attr(ATTR_URI, line), new Format(line)));
            } else if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                alternates.add(new MasterPlaylist.Variant(attr(ATTR_URI, line), new Format(line)));
            } else if (line.startsWith("#EXT-X-VERSION") || line.startsWith("#EXT-X-INDEPENDENT-SEGMENTS")) {
                if (header == null) {
                    header = new Format(line);
                } else {
                    extra.add(new Format(line));
                }
            } else if (line.startsWith("#EXT")) {
                extra.add(new Format(line));
            }
        }
        return new MasterPlaylist(base, lines, variants, renditions, alternates, extra, header);
    }

    private static HlsMediaPlaylist parseMedia(String base, List<String> lines) throws ParserException {
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        int mediaSequence = 0;
        int targetDuration = 0;
        int version = 0;
        boolean hasEndTag = false;
        String keyLine = null;
        String drmInfo = null;
        String drmEcm = null;
        float duration = -1;
        float startTime = 0;
        int discontinuitySequence = 0;
        boolean discontinuity = false;
        try {
            for (int i = 1; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring("#EXTINF:".length());
                    int comma = value.indexOf(',');
                    duration = Float.parseFloat(comma < 0 ? value : value.substring(0, comma));
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    mediaSequence = Integer.parseInt(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()));
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetDuration = Integer.parseInt(line.substring("#EXT-X-TARGETDURATION:".length()));
                } else if (line.startsWith("#EXT-X-VERSION:")) {
                    version = Integer.parseInt(line.substring("#EXT-X-VERSION:".length()));
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    hasEndTag = true;
                } else if (line.startsWith("#EXT-X-DISCONTINUITY") && !line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE")) {
                    discontinuity = true;
                    discontinuitySequence++;
                } else if (line.startsWith("#EXT-X-KEY:")) {
                    String method = attr(ATTR_METHOD, line);
                    keyLine = "NONE".equals(method) ? null : line;
                    if (keyLine != null && drmInfo == null) {
                        drmInfo = attr(ATTR_URI, line);
                        drmEcm = attr(ATTR_ECM, line);
                    }
                } else if (!line.startsWith("#")) {
                    if (duration < 0) {
                        throw new ParserException("Segment without #EXTINF: " + line);
                    }
                    segments.add(new HlsMediaPlaylist.Segment(line, duration, startTime, mediaSequence + segments.size(),
                            discontinuitySequence, discontinuity, keyLine));
                    startTime += duration;
                    duration = -1;
                    discontinuity = false;
                }
            }
        } catch (NumberFormatException e) {
            throw new ParserException("Bad number in playlist: " + e.getMessage());
        }
        return new HlsMediaPlaylist(base, lines, segments, mediaSequence, targetDuration, version, hasEndTag, drmInfo, drmEcm);
    }

    private static String attr(Pattern p, String line) {
        Matcher m = p.matcher(line);
        return m.find() ? m.group(1) : null;
    }
}
