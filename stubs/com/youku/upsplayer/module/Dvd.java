package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the episode section of a video-info answer, read from its JSON. */
public class Dvd {
    public String head;
    public String tail;
    public AudioLang[] audiolang;
    public static class AudioLang {
        public String langcode;
        public String vid;
    }
}
