package com.youku.upsplayer.data;

/**
 * Stand-in for the video-info client SDK: when a request started and its answer arrived.
 */
public class UpsTimeTraceBean {
    public long requestStart;
    public long responseEnd;
}
