package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the fee section of a video-info answer, read from its JSON. */
public class Fee {
    public String[] paid_type;
}
