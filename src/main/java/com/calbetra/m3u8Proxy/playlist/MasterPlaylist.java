package com.calbetra.m3u8Proxy.playlist;

import com.calbetra.m3u8Proxy.upstream.Format;

import java.util.List;

/**
 * A master playlist: its variant streams, renditions and other tags, each with the tag line it was
 * read from.
 */
public class MasterPlaylist extends HlsPlaylist {
    public final List<Variant> variants;
    public final List<Variant> renditions;
    public final List<Variant> alternateRenditions;
    public final List<Format> extraFormats;
    public final Format headerFormat;

    public MasterPlaylist(String baseUri, List<String> lines, List<Variant> variants, List<Variant> renditions,
                          List<Variant> alternateRenditions, List<Format> extraFormats, Format headerFormat) {
        super(baseUri, lines);
        this.variants = variants;
        this.renditions = renditions;
        this.alternateRenditions = alternateRenditions;
        this.extraFormats = extraFormats;
        this.headerFormat = headerFormat;
    }

    public static class Variant {
        public final String url;
        public final Format format;
        /**
         * The local proxy URL of this variant, once one is made.
         */
        public String proxyUrl;

        public Variant(String url, Format format) {
            this.url = url;
            this.format = format;
        }
    }
}
