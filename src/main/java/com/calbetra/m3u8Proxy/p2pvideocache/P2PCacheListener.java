package com.calbetra.m3u8Proxy.p2pvideocache;

import java.util.ArrayList;
import java.util.List;

/**
 * Told what a hot-video download cached, and which cached videos a disk limit evicted.
 */
public interface P2PCacheListener {
    void onCache(String vid, String m3u8Url, List<String> fileNames, boolean isAllDownloadFinish, int count);

    void onEvent(ArrayList<String> params, String vid, boolean isStopDownload);
}
