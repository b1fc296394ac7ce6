package com.youku.upsplayer.request;

/**
 * Stand-in for the video-info client SDK: how to connect, in milliseconds, and as whom.
 */
public class NetworkParameter {
    public int connect_timeout;
    public int read_timeout;
    public String cookie;
    public String userAgent;
}
