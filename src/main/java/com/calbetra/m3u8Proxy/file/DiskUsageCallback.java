package com.calbetra.m3u8Proxy.file;

import java.util.ArrayList;

/**
 * Told which cache entries a limit evicted, for which vid, and whether the eviction was asked for.
 */
public interface DiskUsageCallback {
    void notify(ArrayList<String> evicted, String vid, boolean manual);
}
