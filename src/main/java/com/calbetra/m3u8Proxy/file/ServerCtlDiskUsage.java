/*
 * Applies a size limit to the cache, with a second check for videos in the push list once the
 * cache is over that limit. Directories and downloads that belong to pushed videos survive if the
 * pushed directories together still fit under maxSize. The push list is static and shared by all
 * instances: setPushList replaces it, and the constructor fills it from P2PCacheDao when it is
 * empty. Both checks copy currentFile and the push list while holding ServerCtlDiskUsage.class and
 * the list's own monitor, the same locks that setCurrentFile and setPushList take, and then work
 * only on the copies.
 */
package com.calbetra.m3u8Proxy.file;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.dao.P2PCacheDao;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.ProxyConfig;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ServerCtlDiskUsage extends DiskUsageCache {
    private static String logTag = "pp2pcache_P2PServerCtlLruDiskUsage";
    /**
     * Every access shown here is guarded by the list's own monitor.
     */
    private static ArrayList<String> pushList = new ArrayList();
    private File currentFile;
    private String currentVid;
    private DiskUsageCallback callback;
    private final long maxSize;

    /**
     * Replaces the contents in place, not the reference, so a copy taken by another thread holds
     * either the old list or the new one; vidList must not be null, because addAll throws on null.
     */
    public static void setPushList(ArrayList<String> vidList) {
        synchronized (pushList) {
            pushList.clear();
            pushList.addAll(vidList);
        }
    }

    /**
     * Loads only when the list is empty, so ids already set through setPushList are kept, and the
     * lock is held for the whole DAO query.
     */
    private void loadPushList() {
        synchronized (pushList) {
            if (pushList.size() <= 0) {
                P2PCacheUtils.refreshCacheDate();
                pushList.addAll(P2PCacheDao.getPrepushVideoIds(ProxyConfig.defaultValue));
            }
        }
    }

    /**
     * A negative limit becomes 0, and the shared push list is loaded only if it is empty at that
     * moment.
     */
    public ServerCtlDiskUsage(DiskUsageCallback cb, long maxSize) {
        long size = 0;
        if (maxSize >= 0) {
            size = maxSize;
        }
        this.maxSize = size;
        this.callback = cb;
        loadPushList();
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
            File currentFileTmp;
            ArrayList<String> pushListTemp;
            // Copies are taken under the class lock and the list's own monitor so the checks below
            // work on a stable snapshot while the list changes.
            synchronized (ServerCtlDiskUsage.class) {
                currentFileTmp = this.currentFile;
                synchronized (pushList) {
                    pushListTemp = new ArrayList(pushList);
                }
            }
            // Only checkDiskFull sets currentFile, so before that call every directory over the
            // limit is rejected and therefore deleted.
            if (currentFileTmp == null) {
                OttLog.error(logTag, "accept(false) currentFile is null.");
                return false;
            } else if (file == null) {
                OttLog.error(logTag, "accept(false) file is null.");
                return false;
            } else {
                accept = false;
                if (DebugFlags.DEBUG) {
                    OttLog.debug(logTag, "accept file : " + file.getName() + " ,file modify : " + file.lastModified() + " ,pushList:" + P2PCacheUtils.describeList(pushListTemp));
                }
                if (file.isDirectory()) {
                    // For directories, the vid is parsed from the directory name itself, at index
                    // 0.
                    String fileVidTmp = P2PCacheUtils.parseFileNamePart(0, "vid", file.getName());
                    if (!TextUtils.isEmpty(fileVidTmp)) {
                        if (P2PCacheUtils.containsKeyInList(fileVidTmp, pushListTemp)) {
                            accept = true;
                            if (DebugFlags.DEBUG) {
                                OttLog.debug(logTag, "accept(true) totalSize > maxSize totalSize  : " + totalSize + " ,maxSize : " + this.maxSize + " ,fileName : " + file.getName() + " ,pushVid");
                            }
                            // A TreeSet of File orders entries by path and drops duplicates.
                            Set<File> sameTimeDirList = new TreeSet<>();
                            File parentFile = file.getParentFile();
                            if (parentFile == null) {
                                OttLog.error(logTag, "accept(false) parentFile is null.");
                                return false;
                            }
                            // listFiles returns null when the parent cannot be listed; the loop
                            // then runs zero times, sameTimeSize stays 0, and the directory is
                            // kept under any positive limit.
                            File[] filesTmp = parentFile.listFiles();
                            int fileSize = 0;
                            if (filesTmp != null) {
                                fileSize = filesTmp.length;
                            }
                            for (int i = 0; i < fileSize; i++) {
                                if (filesTmp[i] != null && filesTmp[i].isDirectory()) {
                                    String vid = P2PCacheUtils.parseFileNamePart(0, "vid", filesTmp[i].getName());
                                    if (!TextUtils.isEmpty(vid) && P2PCacheUtils.containsKeyInList(vid, pushListTemp)) {
                                        sameTimeDirList.add(filesTmp[i]);
                                    }
                                }
                            }
                            if (DebugFlags.DEBUG) {
                                OttLog.debug(logTag, "accept file sameTimeDirList:" + P2PCacheUtils.describeList(new ArrayList(sameTimeDirList)));
                            }
                            Iterator<File> iterator = sameTimeDirList.iterator();
                            long sameTimeSize = 0;
                            while (iterator.hasNext()) {
                                File currentSameTimeDir = iterator.next();
                                if (currentSameTimeDir != null) {
                                    sameTimeSize += sumFileSizes(FileListing.listFiles(currentSameTimeDir));
                                }
                            }
                            if (DebugFlags.DEBUG) {
                                OttLog.debug(logTag, "accept(true) totalSize > maxSize totalSize  : " + totalSize + " ,maxSize : " + this.maxSize + " ,sameTimeSize : " + sameTimeSize);
                            }
                            // The sum includes this directory itself, and deleting non-pushed
                            // directories never lowers it, because only pushed siblings are
                            // counted.
                            if (sameTimeSize < this.maxSize) {
                                return true;
                            }
                        }
                    }
                }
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
    protected boolean isStopDownload2(List<File> list, long totalSize, long appendSize, int itemNum) {
        boolean stopDown;
        try {
            if (totalSize + appendSize < this.maxSize) {
                stopDown = false;
                if (DebugFlags.DEBUG) {
                    OttLog.debug(logTag, "isStopDownload(false) totalSize  : " + totalSize + " ,maxSize : " + this.maxSize);
                }
                return stopDown;
            }
            File currentFileTmp;
            ArrayList<String> pushListTemp;
            synchronized (ServerCtlDiskUsage.class) {
                currentFileTmp = this.currentFile;
                synchronized (pushList) {
                    pushListTemp = new ArrayList(pushList);
                }
            }
            if (currentFileTmp == null) {
                OttLog.error(logTag, "isStopDownload(true) currentFile is null.");
                return true;
            }
            File parentFile = currentFileTmp.getParentFile();
            if (parentFile == null) {
                OttLog.error(logTag, "isStopDownload(true) parentFile is null.");
                return true;
            }
            // Only names ending in .m3u8 pass, and listFiles returns them in no set order, so with
            // several such files the one at index 0 is not fixed.
            File[] files = parentFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (!TextUtils.isEmpty(name) && name.endsWith(".m3u8")) {
                        return true;
                    }
                    return false;
                }
            });
            String currentM3U8file = "";
            if (files != null) {
                if (files.length > 0) {
                    currentM3U8file = files[0].getName();
                }
            }
            if (TextUtils.isEmpty(currentM3U8file)) {
                OttLog.error(logTag, "isStopDownload(true) currentM3U8File is null.");
                return true;
            } else if (TextUtils.isEmpty(P2PCacheUtils.parseFileNamePart(2, "timer", currentM3U8file))) {
                OttLog.error(logTag, "isStopDownload(true) currentTime is null.");
                return true;
            } else {
                Set<File> sameTimeDirLists = new TreeSet<>();
                // A null list, as left by a failed listing in checkDiskFull, keeps sameTimeSize at
                // 0, so the download continues whenever appendSize alone is below maxSize.
                if (list != null) {
                    for (File currentEvictDir : list) {
                        if (currentEvictDir != null) {
                            if (currentEvictDir.isDirectory()) {
                                File[] children = currentEvictDir.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String name) {
                                        if (!TextUtils.isEmpty(name) && name.endsWith(".m3u8")) {
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                                String evictCurrentM3U8file = "";
                                if (children != null) {
                                    if (children.length > 0) {
                                        evictCurrentM3U8file = children[0].getName();
                                    }
                                }
                                if (!TextUtils.isEmpty(evictCurrentM3U8file)) {
                                    // Here the vid comes from the .m3u8 file name at index 2, not
                                    // from the directory name as in acceptFile.
                                    String fileVidTmp = P2PCacheUtils.parseFileNamePart(2, "vid", evictCurrentM3U8file);
                                    if (!TextUtils.isEmpty(fileVidTmp)) {
                                        if (P2PCacheUtils.containsKeyInList(fileVidTmp, pushListTemp)) {
                                            sameTimeDirLists.add(currentEvictDir);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (DebugFlags.DEBUG) {
                    OttLog.debug(logTag, "isStopDownload sameTimeDirLists.size() " + sameTimeDirLists.size() + ",pushList:" + P2PCacheUtils.describeList(pushListTemp));
                }
                long sameTimeSize = 0;
                for (File currentSameTimeDir2 : sameTimeDirLists) {
                    sameTimeSize += sumFileSizes(FileListing.listFiles(currentSameTimeDir2));
                }
                // With a limit of 100, a total of 130 and 10 pending bytes, pushed directories
                // holding 70 bytes give 80 and the download continues; 95 bytes give 105 and it
                // stops.
                if (sameTimeSize + appendSize < this.maxSize) {
                    stopDown = false;
                    if (DebugFlags.DEBUG) {
                        OttLog.debug(logTag, "isStopDownload(false) sameTimeSize " + sameTimeSize + " ,appendSize " + appendSize + " ,maxSize : " + this.maxSize);
                    }
                    return stopDown;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            OttLog.error(logTag, "isStopDownload exception : " + e2.getMessage());
        }
        stopDown = true;
        if (DebugFlags.DEBUG) {
            OttLog.debug(logTag, "default isStopDownload(true), totalSize  : " + totalSize + " ,maxSize : " + this.maxSize);
        }
        return stopDown;
    }

    @Override
    protected void setCurrentFile(File file) {
        // Shares the class lock with the copies taken in acceptFile and isStopDownload2; the lock
        // covers currentFile but not currentVid.
        synchronized (ServerCtlDiskUsage.class) {
            if (this.currentFile != null) {
                this.currentFile = null;
            }
            this.currentFile = file;
        }
        if (file != null) {
            // The vid for notifications is parsed from the file name at index 1, and a null file
            // keeps the previous vid.
            this.currentVid = P2PCacheUtils.parseFileNamePart(1, "vid", file.getName());
        }
    }

    @Override
    protected void notifyEvicted(ArrayList<String> dirForDel, boolean isManual) {
        // With no callback, evictions go unreported.
        if (this.callback != null) {
            this.callback.notify(dirForDel, this.currentVid, isManual);
        }
    }
}
