package com.calbetra.mp4proxy;

import java.io.IOException;
import java.util.Map;

/**
 * What the MP4 sources tell beside the bytes: how much the open range still holds, the length of
 * the whole file, and their transfer statistics.
 */
public interface AliYkDataSourceExtend {
    long available() throws IOException;

    Map<String, String> getInfo();

    void checkException() throws IOException;

    boolean isSlowly();

    long getContentLength();

    TransferStatsListener getBandwidthMeter();
}
