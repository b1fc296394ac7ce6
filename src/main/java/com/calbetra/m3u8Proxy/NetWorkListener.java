package com.calbetra.m3u8Proxy;

import java.util.Map;

/**
 * Status callbacks from the proxy to the app.
 */
public interface NetWorkListener {
    void onNetSpeedStatus(int currIndex, int lastTs, int fileSpeed, int netSpeed, int avgSpeed, int prevSpeed);

    void onDuration(double time);

    void onNetException(ErrorCode preCode, String url, Exception ex, int speed, String errTs, int sucCnt, int period,
                        int status, int preStatus, int retry, int totalRetry, int duration, String host, Map<String, String> extra);

    void onM3u8Info(ErrorCode preCode, String url, boolean isSuc, String source, int duration, Map<String, String> extra);

    void onTsInfo(ErrorCode preCode, String url, Map<String, String> extra);

    void onRunningStatus(ErrorCode preCode, String url, Map<String, String> extra);

    void onBackupInfo(ErrorCode preCode, String url, Map<String, String> extra);
}
