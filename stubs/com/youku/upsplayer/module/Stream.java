package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: one stream of a video-info answer, read from its JSON. */
public class Stream {
    public String logo;
    public String stream_type;
    public String media_type;
    public int milliseconds_audio;
    public int milliseconds_video;
    public long size;
    public int width;
    public int height;
    public String m3u8_url;
    public String audio_lang;
    public StreamExt stream_ext;
    public Segs[] segs;
    public String drm_type;
    public String encryptR_server;
}
