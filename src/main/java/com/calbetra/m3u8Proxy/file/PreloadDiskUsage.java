/*
 * Decides whether a preload cache entry is kept by comparing its path with the file last given to
 * setCurrentFile. Entries are rejected once totalSize exceeds maxSize. Below that, .ts segments
 * are kept unless they share the current vid and have an older ups_ts. .m3u8 playlists are kept
 * for the same vid when not older, or for another vid when their ups_ts age lies inside
 * AppContext.preloadExpireSeconds. Pairs of different types are kept.
 */
package com.calbetra.m3u8Proxy.file;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;

public class PreloadDiskUsage extends BaseDiskUsage {
    private static String logTag = "PreloadTotalSizeLruDiskUsage";
    /**
     * Cap on totalSize. A negative value becomes 0 in the constructor, and then any positive total
     * rejects every file.
     */
    private final long maxSize;
    private File currentFile;//访问文件的时候更新,访问某个文件后,其它文件要适配下它的环境,保持同一个。

    public PreloadDiskUsage( long maxSize) {
        if (maxSize < 0) {
            maxSize = 0;
        }
        this.maxSize = maxSize;
    }

    @Override
    protected boolean accept(File file, long totalSize, int fileNum) {
        // The do-while(false) works as a breakable block. Each break leaves retValue as last set,
        // which is false unless a keep path set it.
        boolean retValue = false;
        do {
            // The test is strictly greater, so a total equal to maxSize still goes on to the type
            // checks.
            if (totalSize > maxSize) {
                break;
            }
            if (file == null) {
                break;
            }
            String filePath = file.getAbsolutePath();
            if (TextUtils.isEmpty(filePath)) {
                break;
            }
            if (currentFile == null) {
                break;
            }
            String currentFilePath = currentFile.getAbsolutePath();
            if (TextUtils.isEmpty(currentFilePath)) {
                break;
            }
            OttLog.debug(logTag, "accept filePath : " + filePath + " current filePath:" + currentFilePath);

            try {
                //判断当前文件和存储文件类型是否一致.
                if (!filePath.endsWith(".m3u8") || !currentFilePath.endsWith(".m3u8")) {
                    if (filePath.endsWith(".ts") && currentFilePath.endsWith(".ts")) {
                        //分片文件
                        String currentFileVid = CommonUtils.extractParam(currentFilePath, "vid=", "|", true);
                        String timestamp = CommonUtils.extractParam(currentFilePath, "ups_ts=", "|", true);

                        long currentUps_ts = CommonUtils.parseLongOrDefault(timestamp, 0);
                        String vid = CommonUtils.extractParam(filePath, "vid=", "|", true);
                        timestamp = CommonUtils.extractParam(filePath, "ups_ts=", "|", true);
                        long ups_ts = CommonUtils.parseLongOrDefault(timestamp, 0);
                        //当前vid是相同vid,看下时间关系
                        if (!TextUtils.isEmpty(currentFileVid) && currentFileVid.equals(vid)) {
                            if (ups_ts < currentUps_ts) {
                                retValue = false;
                                OttLog.debug(logTag, "accept ts false, same vid");
                                break;
                            }
                            retValue = true;
                            OttLog.debug(logTag, "accept ts true, same vid");
                            break;
                        } else if (!TextUtils.isEmpty(currentFileVid)) {
                            retValue = true;
                            OttLog.debug(logTag, "accept ts true, not same vid");
                        }
                    } else {
                        // The types differ, for example a playlist checked against a current
                        // segment, so the file is kept.
                        retValue = true;
                        OttLog.debug(logTag, "accept ts true, not same type file");
                    }
                    break;
                }
                String currentFileVid = CommonUtils.extractParam(currentFilePath, "vid=", "|", true);
                String timestamp = CommonUtils.extractParam(currentFilePath, "ups_ts=", "|", true);
                long currentUps_ts = CommonUtils.parseLongOrDefault(timestamp, 0);
                String vid = CommonUtils.extractParam(filePath, "vid=", "|", true);
                timestamp = CommonUtils.extractParam(filePath, "ups_ts=", "|", true);
                long ups_ts = CommonUtils.parseLongOrDefault(timestamp, 0);
                // When both are playlists, the vid match also needs both timestamps to be positive
                // before their order is compared.
                if (!TextUtils.isEmpty(currentFileVid) && currentFileVid.equals(vid) && currentUps_ts > 0 && ups_ts > 0) {
                    if (ups_ts < currentUps_ts) {
                        retValue = false;
                        OttLog.debug(logTag, "accept m3u8 false, same vid");
                        break;
                    }
                    retValue = true;
                    OttLog.debug(logTag, "accept m3u8 true, same vid");
                    break;
                } else if (!TextUtils.isEmpty(currentFileVid) && ups_ts > 0) {
                    // ups_ts is compared as Unix seconds. Example: now 10000 and ups_ts 9400 give
                    // an age of 600. With preloadExpireSeconds 1800 the file is kept; with 500 it
                    // is not.
                    long currentTime = System.currentTimeMillis() / 1000;
                    long tmp = currentTime - ups_ts;
                    //时间差不在有效期内则不保留
                    if (tmp <= 0 || tmp >= AppContext.preloadExpireSeconds) {
                        retValue = false;
                        OttLog.debug(logTag, "accept m3u8 false, not same vid");
                        break;
                    } else {
                        // The window itself must be positive and under six hours (21600 seconds).
                        // Otherwise no playlist from another vid is kept.
                        if (AppContext.preloadExpireSeconds <= 0 || AppContext.preloadExpireSeconds >= 6 * 60 * 60) {
                            retValue = false;
                            OttLog.debug(logTag, "accept m3u8 false, not same vid");
                            break;
                        }
                        retValue = true;
                        OttLog.debug(logTag, "accept m3u8 true, not same vid");
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception leaves retValue false, because each assignment is followed at once
                // by a break.
                e.printStackTrace();
            }
        } while (false);
        return retValue;
    }

    @Override
    protected void setCurrentFile(File file) {
        if (currentFile != null) {
            currentFile = null;
        }
        // Every accept call compares against this file. Until it is set, accept returns false.
        currentFile = file;
    }
}
