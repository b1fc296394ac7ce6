package com.youku.upsplayer.data;

import com.youku.upsplayer.module.UtAntiTheaftBean;

/**
 * Stand-in for the video-info client SDK: how one request went, with the raw answer.
 */
public class ConnectStat {
    public boolean connect_success;
    public int response_code;
    public String errMsg;
    public String rawUpsData;
    public UtAntiTheaftBean utMsg;
    public UpsTimeTraceBean mUpsTimeTraceBean;
}
