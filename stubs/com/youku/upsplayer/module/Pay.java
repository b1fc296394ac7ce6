package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the pay section of a video-info answer, read from its JSON. */
public class Pay {
    public String can_play;
    public String price;
    public String duration;
}
