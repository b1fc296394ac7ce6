/*
 * Caps a cache by how many files it holds, and rejects a zero or negative limit when it is
 * constructed.
 */
package com.calbetra.m3u8Proxy.file;

import java.io.File;

public class CountDiskUsage extends BaseDiskUsage {

    private final int maxCount;

    public CountDiskUsage(final int maxCount) {
        if (maxCount <= 0) {
            throw new IllegalArgumentException("Max count must be positive number!");
        }
        this.maxCount = maxCount;
    }

    @Override protected void setCurrentFile(File tagetFile) {
    }

    @Override protected boolean accept(final File file, final long totalSize, final int totalCount) {
        // The limit is inclusive: with maxCount 3, a running count of 3 is accepted and 4 is not.
        return totalCount <= maxCount;
    }
}
