package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: a stream's extra values of a video-info answer, read from its JSON. */
public class StreamExt {
    public String subtitle_lang;
    public String hls_subtitle;
    public String hls_logo;
    public String uri;
    public String copyright_key;
    public String chinaDrmExtInf;
    public int skipCnt;
}
