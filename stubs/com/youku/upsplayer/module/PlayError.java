package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the error section of a video-info answer, read from its JSON. */
public class PlayError {
    public int code;
    public String note;
}
