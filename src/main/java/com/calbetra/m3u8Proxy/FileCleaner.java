/*
 * Keeps one lazily built disk usage tracker, sized from AppContext.diskCacheSize, and lets callers
 * mark a cached file as just used.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.file.DiskUsage;
import com.calbetra.m3u8Proxy.file.PreloadDiskUsage;

import java.io.File;
import java.io.IOException;

/**
 * Marks cached files as used through the disk usage tracker.
 */
public class FileCleaner {

    private DiskUsage diskUsage;


    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call, and
     * the JVM does this once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static FileCleaner INSTANCE = new FileCleaner();
    }

    public static FileCleaner getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private FileCleaner() {
        initDiskUsage();
    }

    private void initDiskUsage() {
        diskUsage = new PreloadDiskUsage(AppContext.diskCacheSize);
    }

    /**
     * A null file is ignored. An IOException from the tracker is printed and not rethrown, so
     * callers never learn that a touch failed.
     */
    public void touchFile(File file) {
        if (null != file) {
            try {
                diskUsage.touch(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
