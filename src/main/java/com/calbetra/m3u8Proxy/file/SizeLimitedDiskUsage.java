package com.calbetra.m3u8Proxy.file;

import java.io.File;

/**
 * Keeps the newest files that fit in maxBytes.
 */
public class SizeLimitedDiskUsage extends BaseDiskUsage {
    private final long maxBytes;

    public SizeLimitedDiskUsage(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    protected boolean accept(File file, long totalSize, int totalCount) {
        return totalSize <= maxBytes;
    }

    @Override
    protected void setCurrentFile(File file) {
    }
}
