package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: a master playlist of a video-info answer, read from its JSON. */
public class Master {
    public String logo;
    public String language;
    public String h264;
    public String h265;
    public String subtitle;
}
