/*
 * Applies a plain size limit to the cache. A directory is kept only while the running total is
 * below maxSize, and a download stops once the measured size plus the pending bytes would reach
 * that limit. Each eviction report passes the callback the vid parsed from the file last given to
 * checkDiskFull.
 */
package com.calbetra.m3u8Proxy.file;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayDestroyDiskUsage extends DiskUsageCache {
    private static String logTag = "pp2pcache_P2PPlayDestroyLruDiskUsage";
    private File currentFile;
    private String currentVid;
    private DiskUsageCallback callback;
    private final long maxSize;

    /**
     * A negative limit becomes 0, under which every directory is rejected and every download is
     * stopped.
     */
    public PlayDestroyDiskUsage(DiskUsageCallback cb, long maxSize) {
        long size = 0;
        if (maxSize >= 0) {
            size = maxSize;
        }
        this.maxSize = size;
        this.callback = cb;
    }

    @Override
    protected boolean acceptFile(File file, long totalSize, int itemNum) {
        boolean accept;
        try {
            if (totalSize < this.maxSize) {
                accept = true;
                if (DebugFlags.DEBUG) {
                    OttLog.debug(logTag, "accept(true) totalSize < maxSize totalSize  : " + totalSize + " ,maxSize : " + this.maxSize);
                }
                return accept;
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error(logTag, "accept exception : " + e.getMessage());
        }
        accept = false;
        if (DebugFlags.DEBUG) {
            OttLog.debug(logTag, " default accept(false), totalSize  : " + totalSize + " ,maxSize : " + this.maxSize);
        }
        return accept;
    }

    @Override
    protected boolean isStopDownload2(List<File> evictAllDirs, long totalSize, long appendSize, int itemNum) {
        boolean stopDown;
        long nextTotalSize = totalSize + appendSize;
        try {
            if (nextTotalSize < this.maxSize) {
                stopDown = false;
                if (DebugFlags.DEBUG) {
                    OttLog.debug(logTag, "isStopDownload(false) totalSize  : " + totalSize + " ,maxSize : " + this.maxSize);
                }
                return stopDown;
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error(logTag, "isStopDownload exception : " + e.getMessage());
        }
        stopDown = true;
        if (DebugFlags.DEBUG) {
            OttLog.debug(logTag, "default isStopDownload(true), totalSize  : " + totalSize + " ,maxSize : " + this.maxSize);
        }
        return stopDown;
    }

    @Override
    protected void setCurrentFile(File file) {
        // The lock is the class object, so every instance shares it.
        synchronized (PlayDestroyDiskUsage.class) {
            if (this.currentFile != null) {
                this.currentFile = null;
            }
            this.currentFile = file;
        }
        // A null file clears currentFile but leaves the previous currentVid in place.
        if (file != null) {
            this.currentVid = P2PCacheUtils.parseFileNamePart(1, "vid", file.getName());
        }
    }

    @Override
    protected void notifyEvicted(ArrayList<String> dirForDel, boolean isManual) {
        if (this.callback != null) {
            this.callback.notify(dirForDel, this.currentVid, isManual);
        }
    }
}
