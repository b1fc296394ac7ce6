package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the anti-leech values reported with a play of a video-info answer, read from its JSON. */
public class UtAntiTheaftBean {
    public String ccode;
    public String ckey;
    public String ckeyErrorMsg;
    public String clientid;
    public String psid;
    public String title;
    public String uid;
    public String upsClientNetip;
    public String utid;
    public String vip;
    public boolean isCkeyError;
}
