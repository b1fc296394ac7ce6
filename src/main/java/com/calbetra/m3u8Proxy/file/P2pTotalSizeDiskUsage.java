/*
 * Decides two things for a size-capped video cache: whether a cached directory is kept
 * (acceptFile), and whether a new download should stop (isStopDownload2). Both start from the file
 * last passed to setCurrentFile. The first .m3u8 in that file's folder gives a timer tag and a hot
 * count. Each candidate directory is then grouped by whether its own playlist name contains that
 * timer, and by whether its hot count is at least as high. The byte sums of those groups are
 * compared with maxSize in a fixed order. currentFile is read and written under a lock on the
 * class object, so all instances share that lock, and notifyEvicted passes the vid parsed in
 * setCurrentFile to the callback.
 */
package com.calbetra.m3u8Proxy.file;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class P2pTotalSizeDiskUsage extends DiskUsageCache {
    private static String logTag = "pp2pcache_P2PTotalSizeLruDiskUsage";
    /**
     * Byte cap for the totals and groups below. A negative value passed in becomes 0.
     */
    private final long maxSize;
    /**
     * Receives reports in notifyEvicted. It may be null, and then nothing is reported.
     */
    private DiskUsageCallback callback;
    private File currentFile;//访问文件的时候更新,访问某个文件后,其它文件要适配下它的环境,保持同一个。
    /**
     * The vid parsed from the current file's name in setCurrentFile, sent along with each eviction
     * report.
     */
    private String currentVid;

    public P2pTotalSizeDiskUsage(DiskUsageCallback callback, long maxSize) {
        // Clamp so the comparisons never see a negative cap. With 0, totalSize < maxSize can never
        // hold.
        if (maxSize < 0) {
            maxSize = 0;
        }
        this.maxSize = maxSize;
        this.callback = callback;
    }

    @Override
    protected boolean acceptFile(File file, long totalSize, int fileNum) {
        try {
            File localCurrentFile = null;
            // Copy the field under the class lock so the rest of the method works with one
            // reference, even if setCurrentFile runs meanwhile.
            synchronized (P2pTotalSizeDiskUsage.class) {
                localCurrentFile = currentFile;
            }
            //保证当前文件
            if (localCurrentFile == null) {
                OttLog.error(logTag, "accept(false) currentFile is null.");
                return false;
            }
            if (file == null) {
                OttLog.error(logTag, "accept(false) file is null.");
                return false;
            }

            if (DebugFlags.isDebug) {
                OttLog.debug(logTag, "accept file : " + file.getName() + " , file modify : " + file.lastModified());
            }
            //如果文件大小小于设置环境保留值,运行
            if (totalSize < maxSize) {
                if (DebugFlags.isDebug) {
                    OttLog.debug(logTag, "accept(true) totalSize < maxSize totalSize  : " + totalSize + " ,maxSize : " + maxSize);
                }
                return true;
            }

            // Only the first playlist name from listFiles is used. The listing is not sorted here,
            // so with several playlists the choice depends on the file system.
            File[] m3u8Files = localCurrentFile.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !TextUtils.isEmpty(filename) && filename.endsWith(".m3u8");
                }
            });

            String m3u8 = "";
            if (m3u8Files != null && m3u8Files.length > 0) {
                m3u8 = m3u8Files[0].getName();
            }
            if (TextUtils.isEmpty(m3u8)) {
                OttLog.error(logTag, "accept(false) currentM3U8File is null.");
                return false;
            }
            // Without a timer tag the grouping below has nothing to match, so the file is
            // rejected.
            String currentTimer = P2PCacheUtils.parseFileNamePart(2, "timer", m3u8);
            if (TextUtils.isEmpty(currentTimer)) {
                OttLog.error(logTag, "accept(false) currentTime is null.");
                return false;
            }
            String currentHot = P2PCacheUtils.parseFileNamePart(2, "hot", m3u8);
            // A missing or unparsable hot value becomes 0, which keeps the hot-count grouping
            // below from running.
            long currentHotLong = CommonUtils.parseLongOrDefault(currentHot, 0L);

            File rootDir = file.getParentFile();
            if (rootDir == null) {
                OttLog.error(logTag, "accept(false) rootDir is null.");
                return false;
            }
            // TreeSets order directories by path, and contains() below matches the passed file by
            // comparing paths.
            Set<File> otherDirLists = new TreeSet<>();
            Set<File> sameTimeDirList = new TreeSet<>();
            Set<File> maxVVCountList = new TreeSet<>();
            Set<File> minVVCountList = new TreeSet<>();
            File[] files = rootDir.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    // Only subdirectories that hold a playlist are grouped. Plain files and
                    // folders without one are ignored.
                    if (f == null || !f.isDirectory()) {
                        continue;
                    }
                    File[] m3u8Array = f.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return !TextUtils.isEmpty(filename) && filename.endsWith(".m3u8");
                        }
                    });
                    String mMm3u8 = "";
                    if (m3u8Array != null && m3u8Array.length > 0) {
                        mMm3u8 = m3u8Array[0].getName();
                    }
                    if (TextUtils.isEmpty(mMm3u8)) {
                        continue;
                    }
                    String mCurrentHot = P2PCacheUtils.parseFileNamePart(2, "hot", mMm3u8);
                    long mCurrentHotLong = CommonUtils.parseLongOrDefault(mCurrentHot, 0L);
                    //分类添加到列表
                    if (mMm3u8.contains(currentTimer)) {
                        sameTimeDirList.add(f);
                    } else {
                        otherDirLists.add(f);
                    }

                    // The hot groups are filled only when both counts are positive. An equal count
                    // goes to the hotter group.
                    if (currentHotLong > 0 && mCurrentHotLong > 0) {
                        if (mCurrentHotLong >= currentHotLong) {
                            maxVVCountList.add(f);
                        } else {
                            minVVCountList.add(f);
                        }
                    }
                }
                if (DebugFlags.isDebug) {
                    OttLog.debug(logTag, "accept sameTimeDirLists.size() " + sameTimeDirList.size()
                            + " ,othersDirLists.size() " + otherDirLists.size()
                            + " ,maxVVCountLists : " + maxVVCountList.size()
                            + " ,minVVCountLists : " + minVVCountList.size());
                }
                // Sums the on-disk bytes of every file under each same-timer directory.
                long sameTimeSize = 0L;
                Iterator<File> sameIterator = sameTimeDirList.iterator();
                while (sameIterator.hasNext()) {
                    File f = sameIterator.next();
                    sameTimeSize += sumFileSizes(FileListing.listRecursive(f));
                }
                if (DebugFlags.isDebug) {
                    OttLog.debug(logTag, "accept(false) sameTimeSize " + sameTimeSize + " ,maxSize : " + maxSize);
                }
                // Once the overall total has reached the cap, directories from other timers are
                // never kept.
                if (otherDirLists.contains(file)) {
                    if (DebugFlags.isDebug) {
                        OttLog.debug(logTag, "accept(false) othersDirLists");
                    }
                    return false;
                }
                // Example: maxSize 100, totalSize 130, same-timer directories total 60. A
                // same-timer file returns true; a file in neither list falls through to false.
                if (sameTimeSize < maxSize) {
                    if (sameTimeDirList.contains(file)) {
                        if (DebugFlags.isDebug) {
                            OttLog.debug(logTag, "accept(true) sameTimeDirLists");
                        }
                        return true;
                    }
                } else {
                    // Same-timer data alone fills the cap, so only directories at least as hot as
                    // the current one may stay, and only while their sum is under maxSize.
                    long biggerSize = 0L;
                    Iterator<File> biggerIterator = maxVVCountList.iterator();
                    while (biggerIterator.hasNext()) {
                        File f = biggerIterator.next();
                        biggerSize += sumFileSizes(FileListing.listRecursive(f));
                    }
                    if (DebugFlags.isDebug) {
                        OttLog.debug(logTag, "accept(false) biggerSize : " + biggerSize + " ,maxSize : " + maxSize);
                    }
                    if (biggerSize < maxSize) {
                        if (minVVCountList.contains(file)) {
                            if (DebugFlags.isDebug) {
                                OttLog.debug(logTag, "accept(false) minVVCountLists");
                            }
                            return false;
                        } else if (maxVVCountList.contains(file)) {
                            if (DebugFlags.isDebug) {
                                OttLog.debug(logTag, "accept(true) maxVVCountLists");
                            }
                            return true;
                        }
                    }
                }
            } else {
                // The root could not be listed or is empty, so nothing is kept.
                return false;
            }
            if (DebugFlags.isDebug) {
                OttLog.debug(logTag, "accept(false) totalSize > maxSize totalSize  : " + totalSize + " ,maxSize : " + maxSize);
            }
            return false;
        } catch (Exception e) {
            // Any exception is logged and falls through to the default false below.
            e.printStackTrace();
            OttLog.error(logTag, "accept exception : " + e.getMessage());
        }
        if (DebugFlags.isDebug) {
            OttLog.debug(logTag, " default accept(false), totalSize  : " + totalSize + " ,maxSize : " + maxSize);
        }
        return false;
    }


    @Override
    protected boolean isStopDownload2(List<File> totalList, long totalSize, long fileSize, int fileNum) {
        try {
            File localCurrentFile = null;
            synchronized (P2pTotalSizeDiskUsage.class) {
                localCurrentFile = currentFile;
            }
            //保证当前文件
            if (localCurrentFile == null) {
                OttLog.error(logTag, "isStopDownload(false) currentFile is null.");
                return false;
            }

            // Example: maxSize 100, totalSize 90, fileSize 20 gives 110, so the group checks run.
            // With a same-timer sum of 50, 50 + 20 = 70 is under 100 and the result is false.
            if ((totalSize + fileSize) < maxSize) {
                if (DebugFlags.isDebug) {
                    OttLog.debug(logTag, "isStopDownload(false) totalSize  : " + totalSize + " ,maxSize : " + maxSize);
                }
                return false;
            }

            File[] m3u8Files = localCurrentFile.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !TextUtils.isEmpty(filename) && filename.endsWith(".m3u8");
                }
            });

            String currentTimer = "";
            String m3u8 = "";
            if (m3u8Files != null && m3u8Files.length > 0) {
                m3u8 = m3u8Files[0].getName();
            }
            // Unlike acceptFile, a missing current playlist or timer here means stop, so the
            // method returns true.
            if (TextUtils.isEmpty(m3u8)) {
                OttLog.error(logTag, "isStopDownload(true) currentM3U8File is null.");
                return true;
            }
            currentTimer = P2PCacheUtils.parseFileNamePart(2, "timer", m3u8);
            if (TextUtils.isEmpty(currentTimer)) {
                OttLog.error(logTag, "isStopDownload(true) currentTime is null.");
                return true;
            }
            String currentHot = P2PCacheUtils.parseFileNamePart(2, "hot", m3u8);
            long currentHotLong = CommonUtils.parseLongOrDefault(currentHot, 0L);

            Set<File> sameTimeDirList = new TreeSet<>();
            Set<File> maxVVCountList = new TreeSet<>();
            //分类获取
            for (File f : totalList) {
                if (!f.isDirectory()) {
                    continue;
                }
                //分类添加数据
                File[] m3u8Array = f.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return !TextUtils.isEmpty(filename) && filename.endsWith(".m3u8");
                    }
                });
                String mMm3u8 = "";
                if (m3u8Array != null && m3u8Array.length > 0) {
                    mMm3u8 = m3u8Array[0].getName();
                }
                if (TextUtils.isEmpty(mMm3u8)) {
                    continue;
                }
                String mCurrentHot = P2PCacheUtils.parseFileNamePart(2, "hot", mMm3u8);
                long mCurrentHotLong = CommonUtils.parseLongOrDefault(mCurrentHot, 0L);

                //分类添加到列表
                if (mMm3u8.contains(currentTimer)) {
                    sameTimeDirList.add(f);
                }
                // Only the hotter group is built here, because this method has no separate path
                // for colder directories.
                if (currentHotLong > 0 && mCurrentHotLong > 0) {
                    if (mCurrentHotLong >= currentHotLong) {
                        maxVVCountList.add(f);
                    }
                }
            }

            if (DebugFlags.isDebug) {
                OttLog.debug(logTag, "isStopDownload sameTimeDirLists.size() " + sameTimeDirList.size()
                        + " ,maxVVCountLists : " + maxVVCountList.size());
            }

            long sameTimeSize = 0L;
            Iterator<File> sameIterator = sameTimeDirList.iterator();
            while (sameIterator.hasNext()) {
                File f = sameIterator.next();
                sameTimeSize += sumFileSizes(FileListing.listRecursive(f));
            }

            // The pending fileSize is added before each comparison, so the check reflects the size
            // after this download.
            if (sameTimeSize + fileSize < maxSize) {
                if (DebugFlags.isDebug) {
                    OttLog.debug(logTag, "isStopDownload(false) sameTimeSize " + sameTimeSize + " ,appendSize " + fileSize + " ,maxSize : " + maxSize);
                }
                return false;
            }

            long biggerSize = 0L;
            Iterator<File> biggerIterator = maxVVCountList.iterator();
            while (biggerIterator.hasNext()) {
                File f = biggerIterator.next();
                biggerSize += sumFileSizes(FileListing.listRecursive(f));
            }
            // Last check: if the hotter group plus the new data still fits, the result is false.
            if (biggerSize + fileSize < maxSize) {
                if (DebugFlags.isDebug) {
                    OttLog.debug(logTag, "isStopDownload(false) biggerSize : " + biggerSize + " ,appendSize : " + fileSize + " ,maxSize : " + maxSize);
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error(logTag, "isStopDownload exception : " + e.getMessage());
        }
        if (DebugFlags.isDebug) {
            OttLog.debug(logTag, "default isStopDownload(true), totalSize  : " + totalSize + " ,maxSize : " + maxSize);
        }


        // Reached when both group sums plus fileSize meet or exceed maxSize, or after an
        // exception.
        return true;
    }

    @Override
    protected void setCurrentFile(File file) {
        // Replaced under the same class lock that acceptFile and isStopDownload2 hold when they
        // copy currentFile.
        synchronized (P2pTotalSizeDiskUsage.class) {
            if (currentFile != null) {
                currentFile = null;
            }
            currentFile = file;
        }
        if (file != null) {
            // currentVid is updated outside the lock and only for a non-null file, so a null file
            // leaves the previous vid in place.
            currentVid = P2PCacheUtils.parseFileNamePart(1, "vid", file.getName());
        }

    }

    @Override
    protected void notifyEvicted(ArrayList<String> evictedVideo, boolean completed) {
        // The evicted list and the completed flag are forwarded unchanged, together with the
        // latest vid.
        if (callback != null) {
            callback.notify(evictedVideo, currentVid, completed);
        }
    }
}
