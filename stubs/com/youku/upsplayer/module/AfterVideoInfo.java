package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the clip after the video of a video-info answer, read from its JSON. */
public class AfterVideoInfo {
    public AfterStream[] stream;
    public static class AfterStream {
        public String stream_type;
        public PreVideoSegs[] segs;
    }
}
