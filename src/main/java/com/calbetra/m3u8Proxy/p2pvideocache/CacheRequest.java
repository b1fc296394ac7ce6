package com.calbetra.m3u8Proxy.p2pvideocache;

/**
 * One video of a hot or push list: which video and stream, how hot it is, and why it is listed.
 */
public class CacheRequest {
    public String videoId;
    public long vvCount;
    public String quality;
    public String type;
    public String url;
    public String dataInfo;
    public String sceneInfo;
    public String h265;
    public String prepush;
    public String tsRegion;

    @Override
    public String toString() {
        return "{videoId=" + videoId + ", vvCount=" + vvCount + ", quality=" + quality + ", type=" + type
                + ", prepush=" + prepush + ", tsRegion=" + tsRegion + "}";
    }
}
