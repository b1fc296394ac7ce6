/*
 * Keeps a cache tree under a size limit and leaves each keep-or-delete decision to a subclass.
 * touch queues a background task that looks two directory levels above the file and sums the size
 * of every cache directory there. It then deletes the directories the subclass rejects, stores the
 * remaining size in the static totalSize and reports the deleted names through notifyEvicted.
 * checkDiskFull runs on the caller's thread: it records the file through setCurrentFile, measures
 * the same directories and lets isStopDownload2 decide whether the next write may go ahead.
 */
package com.calbetra.m3u8Proxy.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DiskUsageCache implements DiskUsage {
    public static long totalSize = 0;
    /**
     * With one worker thread, the eviction tasks queued by touch run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void touch(File file) throws IOException {
        // Returns at once and drops the returned Future, so errors show only as the stack traces
        // printed inside evictParentDirs.
        this.executor.submit(new TouchTask(file));
    }

    private class TouchTask implements Callable<Void> {
        private final File file;

        @Override
        public Void call() throws Exception {
            return doTouch();
        }

        public TouchTask(File file) {
            this.file = file;
        }

        public Void doTouch() throws Exception {
            DiskUsageCache.this.evictParentDirs(this.file);
            return null;
        }
    }

    private void evictParentDirs(File file) throws IOException {
        try {
            // Cache directories are listed from the file's grandparent; a file without two
            // ancestor levels throws here, and the error is only printed.
            evictDirs(FileListing.listCacheDirs(file.getParentFile().getParentFile()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean checkDiskFull(File file, long appendSize) {
        // This local shadows the static totalSize, so measuring here never updates the stored
        // value.
        long totalSize = 0;
        int itemNum = 0;
        setCurrentFile(file);
        // Stays null if listing throws, and the sums keep whatever was counted before the failure;
        // isStopDownload2 then receives a null list.
        List<File> evictAllDirs = null;
        try {
            evictAllDirs = FileListing.listFiles(file.getParentFile().getParentFile());
            for (File currentEvictDir : evictAllDirs) {
                if (currentEvictDir.isDirectory()) {
                    List<File> currentEvictDirAllFileList = FileListing.listFiles(currentEvictDir);
                    totalSize += sumFileSizes(currentEvictDirAllFileList);
                    itemNum += currentEvictDirAllFileList.size();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // decides whether downloading appendSize more bytes must stop
        return isStopDownload2(evictAllDirs, totalSize, appendSize, itemNum);
    }

    /**
     * Works in two passes: the first finds the total size and file count of every directory, and
     * the second offers each directory to acceptFile with a running total that drops as files are
     * deleted. Eviction therefore stops once enough space is freed. For example, with directories
     * of 60 and 50 bytes and a rule that keeps a directory while the total is below 100, the total
     * of 110 rejects the first one. Deleting it leaves 50, so the second is kept.
     */
    private synchronized void evictDirs(List<File> evictAllDirs) {
        int totalAllNum = 0;
        if (evictAllDirs != null) {
            if (evictAllDirs.size() > 0) {
                long totalSize = 0;
                ArrayList<String> arrayList = null;
                try {
                    for (File currentEvictDir : evictAllDirs) {
                        if (currentEvictDir != null && currentEvictDir.isDirectory()) {
                            List<File> currentEvictDirAllFileList = FileListing.listFiles(currentEvictDir);
                            totalSize += sumFileSizes(currentEvictDirAllFileList);
                            totalAllNum += currentEvictDirAllFileList.size();
                        }
                    }
                    arrayList = new ArrayList();
                    for (File currentEvictDir2 : evictAllDirs) {
                        if (!acceptFile(currentEvictDir2, totalSize, totalAllNum) && currentEvictDir2 != null && currentEvictDir2.isDirectory()) {
                            arrayList.add(currentEvictDir2.getName());
                            File[] children = currentEvictDir2.listFiles();
                            if (children != null && children.length > 0) {
                                int length = children.length;
                                for (int i = 0; i < length; i++) {
                                    if (children[i] != null) {
                                        long currentFileSize = children[i].length();
                                        // Size and count shrink only for files actually deleted,
                                        // so a failed delete still counts against the limit.
                                        if (children[i].delete()) {
                                            totalAllNum--;
                                            totalSize -= currentFileSize;
                                        }
                                    }
                                }
                                currentEvictDir2.delete();
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (totalSize < 0) {
                    totalSize = 0;
                }
                DiskUsageCache.totalSize = totalSize;
                // arrayList is still null when the first pass throws, and the notification is sent
                // even when nothing was deleted.
                notifyEvicted(arrayList, false);
            }
        }
    }

    /**
     * Null entries add nothing, and File.length gives 0 for a file that no longer exists.
     */
    public long sumFileSizes(List<File> files) {
        long size = 0;
        for (File f : files) {
            if (f != null) {
                size += f.length();
            }
        }
        return size;
    }

    protected abstract void setCurrentFile(File file);

    protected abstract void notifyEvicted(ArrayList<String> arrayList, boolean isManual);

    protected abstract boolean acceptFile(File file, long totalSize, int itemNum);

    protected abstract boolean isStopDownload2(List<File> list, long totalSize, long appendSize, int itemNum);
}
