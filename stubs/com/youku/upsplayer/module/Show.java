package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the show section of a video-info answer, read from its JSON. */
public class Show {
    public String[] showkind;
    public String title;
    public String show_thumburl;
    public String show_thumburl_big_jpg;
    public String show_vthumburl_big_jpg;
    public int stage;
    public boolean exclusive;
    public String copyright;
    public String encodeid;
    public int video_pay;
    public int video_type;
    public int show_icon;
}
