package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: a segment of a clip before or after the video of a video-info answer, read from its JSON. */
public class PreVideoSegs {
    public String cdn_url;
    public String rtmp_url;
    public int total_milliseconds_video;
}
