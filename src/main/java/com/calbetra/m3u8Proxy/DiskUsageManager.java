/*
 * Process-wide singleton that holds one PreloadDiskUsage, sized by AppContext.preloadDiskSize, and
 * passes file touches to it. IO failures are printed, not thrown.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.file.DiskUsage;
import com.calbetra.m3u8Proxy.file.PreloadDiskUsage;

import java.io.File;
import java.io.IOException;

public class DiskUsageManager {

    private DiskUsage diskUsage;

    private static class InstanceHolder {
        /**
         * The holder class builds the instance on the first getInstance call.
         * AppContext.preloadDiskSize must be set before that call.
         */
        private static DiskUsageManager instance = new DiskUsageManager();
    }

    public static DiskUsageManager getInstance() {
        return InstanceHolder.instance;
    }

    private DiskUsageManager() {
        initDiskUsage();
    }

    private void initDiskUsage() {
        diskUsage = new PreloadDiskUsage(AppContext.preloadDiskSize);
    }

    public void touchFile(File file) {
        if (file != null) {
            try {
                diskUsage.touch(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
