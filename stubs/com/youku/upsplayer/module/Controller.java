package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the playback control section of a video-info answer, read from its JSON. */
public class Controller {
    public String is_phone_stream;
    public int stream_mode;
    public int startClarity;
}
