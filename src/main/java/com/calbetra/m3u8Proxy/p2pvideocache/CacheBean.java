package com.calbetra.m3u8Proxy.p2pvideocache;

/**
 * One row of the p2pcache or p2pPush table; every column is text.
 */
public class CacheBean {
    public String videoId;
    public String vvCount;
    public String cdnSize;
    public String p2pSize;
    public String tsCount;
    public String quality;
    public String m3u8Url;
    public String isPublish;
    public String isDownFinish;
    public String isExist;
    public String isPrepush;
    public String dataInfo;
    public String sceneInfo;
    public String h265;
    public String reserve1;
    public String reserve2;
    public String date;

    @Override
    public String toString() {
        return "CacheBean{videoId=" + videoId + ", vvCount=" + vvCount + ", cdnSize=" + cdnSize + ", p2pSize=" + p2pSize
                + ", tsCount=" + tsCount + ", quality=" + quality + ", m3u8Url=" + m3u8Url + ", isPublish=" + isPublish
                + ", isDownFinish=" + isDownFinish + ", isExist=" + isExist + ", isPrepush=" + isPrepush
                + ", dataInfo=" + dataInfo + ", sceneInfo=" + sceneInfo + ", h265=" + h265 + ", reserve1=" + reserve1
                + ", reserve2=" + reserve2 + ", date=" + date + "}";
    }
}
