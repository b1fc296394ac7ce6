package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the user section of a video-info answer, read from its JSON. */
public class User {
    public String vip;
    public String uid;
}
