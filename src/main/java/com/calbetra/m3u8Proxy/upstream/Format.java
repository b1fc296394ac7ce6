package com.calbetra.m3u8Proxy.upstream;

/**
 * One tag line of a master playlist, kept as it was read.
 */
public class Format {
    public final String tagLine;

    public Format(String tagLine) {
        this.tagLine = tagLine;
    }
}
