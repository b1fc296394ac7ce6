package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the first slices of a stream of a video-info answer, read from its JSON. */
public class FirstSlice {
    public String firstSlice;
    public String openingSlice;
    public String langCode;
    public int openingSliceDur;
}
