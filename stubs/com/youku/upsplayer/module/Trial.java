package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the trial section of a video-info answer, read from its JSON. */
public class Trial {
    public int look_ten_type;
    public String type;
    public String time;
    public String episodes;
    public String trial_str;
}
