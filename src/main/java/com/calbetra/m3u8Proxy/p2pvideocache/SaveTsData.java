package com.calbetra.m3u8Proxy.p2pvideocache;

import com.calbetra.m3u8Proxy.TsMemoryFile;

/**
 * Saves the segments of the video being played into the P2P cache, with its playlist file.
 */
public interface SaveTsData {
    boolean isInit();

    void clear();

    void saveM3U8ToLocal();

    void deleteM3U8File();

    boolean saveTs(TsMemoryFile tsFile);
}
