package com.calbetra.m3u8Proxy.playlist;

import java.util.List;

/**
 * A parsed playlist: the URL it came from, and the lines it was read from.
 */
public abstract class HlsPlaylist {
    public final String baseUri;
    protected final List<String> lines;

    protected HlsPlaylist(String baseUri, List<String> lines) {
        this.baseUri = baseUri;
        this.lines = lines;
    }

    public String getBaseUrl() {
        return baseUri;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public List<String> getLines() {
        return lines;
    }
}
