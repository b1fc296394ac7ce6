package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: one segment of a stream of a video-info answer, read from its JSON. */
public class Segs {
    public String fileid;
    public long size;
    public long total_milliseconds_video;
    public long total_milliseconds_audio;
    public String cdn_url;
    public String rtmp_url;
    public int ad;
    public String[] cdn_backup;
}
