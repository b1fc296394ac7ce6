/*
 * Writes complete in-memory TS segments to files in an "exb" cache directory and frees them again.
 * Static counters track the saved file count, total bytes on disk and bytes written today. The
 * daily byte count and its day number are persisted in SharedPreferences. Each public method first
 * runs the one-time lazy setup, which empties the directory and restores the daily figures.
 * saveSegment checks the limits, writes the blocks and then records the file under its task key.
 * releaseSegment and releaseByKey delete files and subtract from the counters. Counter changes are
 * made while holding the class lock.
 */
package com.calbetra.m3u8Proxy;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

/* Saves ts data to local storage; used from multiple threads. */
public class ExtendedBufferStore {

    private static boolean initialized = false;
    private static File cacheDir = null;
    /**
     * Maps each task key to the file names saved for it. Release methods subtract from the
     * counters only for names found here.
     */
    private static SparseArray<HashSet<String>> keyedFiles = new SparseArray<>();
    /**
     * Bytes held by files still on disk. Saving stops at ProxyConfig.maxUsedDisk.
     */
    private static long usedBytes = 0;
    /**
     * Bytes written since lastUseDate began, stored as "last_use". Releases never lower it, so
     * freed space does not refund the daily quota.
     */
    private static long dailyUsedBytes = 0;
    /**
     * Day number (days since epoch after ProxyConfig.dayOffsetMillis), stored as "last_date".
     */
    private static int lastUseDate = 0;
    private static int savedTsCount = 0;
    private static volatile boolean saving = false;
    private static SharedPreferences prefs = null;

    /**
     * Returns whether a cache directory is usable. initialized is set before the setup work, so a
     * failed setup is not retried and every later call returns false.
     */
    private static boolean ensureInitialized() {
        if (initialized) {
            return (cacheDir != null);
        }
        synchronized (ExtendedBufferStore.class) {
            if (initialized) {
                return (cacheDir != null);
            }
            initialized = true;
            File exbRootDir = StorageUtils.getCacheDirectory(AppContext.context, true);
            File exbDir = new File(exbRootDir, "exb");
            // A plain file named "exb" would block mkdir, so it is removed first.
            if (exbDir.exists() && !exbDir.isDirectory()) {
                exbDir.delete();
            }
            if (!exbDir.exists()) {
                exbDir.mkdir();
            }
            if (exbDir.exists()) {
                cacheDir = exbDir; // in case of some previous unused files
                // The counters start at zero in each process, so files left in the directory are
                // deleted to keep them consistent with the counters.
                File[] children = cacheDir.listFiles();
                int count = children != null ? children.length : 0;
                for (int i = 0; i < count; i ++) {
                    File f = children[i];
                    boolean r = f.delete();
                    OttLog.debug("ExtendedBuffer", "delete previous unused files[" + i + "]=" + f.getName() + "; result=" + r);
                }
            }

            // Mode 0 is Context.MODE_PRIVATE. A stored day that is out of date is kept here and
            // reset by the next saveSegment.
            prefs = AppContext.context.getSharedPreferences("today_disk_used", 0);
            try {
                int dateInPrefs = prefs.getInt("last_date", 0);
                long valueInPrefs = prefs.getLong("last_use", 0);
                lastUseDate = dateInPrefs;
                dailyUsedBytes = valueInPrefs;
            } catch (Throwable e) {}

            return (cacheDir != null);
        }
    }

    public static boolean isReady() {
        return ensureInitialized();
    }

    public static int getSavedTsCount() {
        return savedTsCount;
    }

    public static boolean hasTsCapacity() {
        // Counts and limits are read without the lock, so the result is only a momentary view.
        return (savedTsCount < ProxyConfig.maxSavedTsCount && savedTsCount >= 0);
    }

    public static boolean isDailyQuotaLeft() {
        // Uses the stored day's total. The reset for a new day happens only inside saveSegment, so
        // this can return false until the next save runs.
        return (dailyUsedBytes < ProxyConfig.maxDailyUsedDisk);
    }

    /**
     * Whether a segment is being written out now.
     */
    public static boolean isSaving() {
        return saving;
    }

    /**
     * Returns the saved file's absolute path. Returns null when setup failed, tf is null or
     * incomplete, the block count mismatches, a limit is reached, or any throwable is caught.
     * taskKey and tf.realIndex form the file name that releaseSegment must later match.
     */
    public static String saveSegment(int taskKey, TsMemoryFile tf) {
        if (!ensureInitialized()) {
            return null;
        }

        String filePath = null;
        String fileName = null;
        File saveFile = null;
        FileOutputStream fOut = null;
        try {
            if (tf == null || !tf.isComplete()) {
                return null;
            }
            // Example with block size 65536 and size 150000: 2 full blocks, 18928 bytes left over,
            // so tf.blocks must hold exactly 3.
            int completedBlockCount = tf.size / TsMemoryPool.getBlockSize();
            int dangleBlockSize = tf.size % TsMemoryPool.getBlockSize();
            int shouldBlockCount = (dangleBlockSize > 0 ? 1 : 0) + completedBlockCount;
            if (shouldBlockCount != tf.blocks.size()) {
                OttLog.error("ExtendedBuffer", "invalid save, key=" + taskKey + "; ts=" + tf);
                return null;
            }

            // Dividing by 86400000 (ms per day) gives a day number. On a new day the daily count
            // is zeroed and both keys are persisted before the quota is checked.
            long currDay = (System.currentTimeMillis() + ProxyConfig.dayOffsetMillis) / 86400000L;
            if (currDay != lastUseDate) {
                lastUseDate = (int) currDay;
                dailyUsedBytes = 0;
                try {
                    prefs.edit().putInt("last_date", lastUseDate)
                            .putLong("last_use", dailyUsedBytes).apply();
                } catch (Throwable e) {}
                OttLog.debug("ExtendedBuffer", "save to exb: reset daily disk used");
            }
            if (dailyUsedBytes >= ProxyConfig.maxDailyUsedDisk) {
                OttLog.info("ExtendedBuffer", "save to exb[" + tf.index + "/" + tf.realIndex + "]: daily used disk(" + dailyUsedBytes + ") is more than config(" + ProxyConfig.maxDailyUsedDisk + ")");
                return null;
            }
            tf.cancelled = true;
            if (savedTsCount >= ProxyConfig.maxSavedTsCount) {
                OttLog.info("ExtendedBuffer", "save to exb[" + tf.index + "/" + tf.realIndex + "]: saved ts count(" + savedTsCount + ") is more than config("+ ProxyConfig.maxSavedTsCount + ")");
                return null;
            }
            if (usedBytes >= ProxyConfig.maxUsedDisk) {
                OttLog.info("ExtendedBuffer", "save to exb[" + tf.index + "/" + tf.realIndex + "]: used disk(" + usedBytes + ") is more than config(" + ProxyConfig.maxUsedDisk + ")");
                return null;
            }

            // Key 12 with realIndex 305 gives "12_305". Saving the same pair again truncates and
            // rewrites that file.
            fileName = "" + taskKey + "" + "_" + tf.realIndex;
            saveFile = new File(cacheDir, fileName);
            saving = true;
            fOut = new FileOutputStream(saveFile);
            // Full blocks are written whole. Only the first dangleBlockSize bytes of the last
            // block belong to the segment.
            for (int i = 0; i < completedBlockCount; i ++) {
                MemoryBlock b = tf.blocks.get(i);
                fOut.write(b.getData());
            }
            if (dangleBlockSize > 0) {
                MemoryBlock b = tf.blocks.get(completedBlockCount);
                fOut.write(b.getData(), 0, dangleBlockSize);
            }

            fOut.close();
            saving = false;
            filePath = saveFile.getAbsolutePath();
            // Counters and keyedFiles change only after close succeeds, under the same lock the
            // release methods use.
            synchronized (ExtendedBufferStore.class) {
                usedBytes += tf.size;
                dailyUsedBytes += tf.size;
                savedTsCount++;
                try {
                    prefs.edit().putLong("last_use", dailyUsedBytes).apply();
                } catch (Throwable e) {}
                HashSet<String> set = keyedFiles.get(taskKey);
                if (set == null) {
                    set = new HashSet<>();
                    keyedFiles.put(taskKey, set);
                }
                set.add(fileName);
            }
            OttLog.debug("ExtendedBuffer", "save to exb: name=" + fileName + "; used=" + savedTsCount + "/" + usedBytes + "/" + dailyUsedBytes);
            return filePath;
        } catch (Throwable e) {}

        // Reached only when a throwable was caught. Clears the flags, closes the stream and
        // removes any partly written file.
        saving = false;
        tf.cancelled = false;
        CommonUtils.closeQuietly(fOut);
        if (saveFile != null && saveFile.exists()) {
            saveFile.delete();
        }
        return filePath;
    }

    /**
     * Deletes file "taskKey_tsIndex". It uses the file's real length if the file exists, else
     * saveBytes. Counters drop only if the name was recorded for that key, and the return value
     * says whether it was.
     */
    public static boolean releaseSegment(int taskKey, int tsIndex, int saveBytes) {
        if (!ensureInitialized()) {
            return false;
        }

        try {
            String fileName = "" + taskKey + "" + "_" + tsIndex;
            File file = new File(cacheDir, fileName);
            long fileSize = saveBytes;
            if (file.exists()) {
                fileSize = file.length();
                file.delete();
            }

            boolean released = false;
            synchronized (ExtendedBufferStore.class) {
                HashSet<String> set = keyedFiles.get(taskKey);
                if (set != null && set.contains(fileName)) {
                    set.remove(fileName);
                    released = true;
                    usedBytes -= fileSize;
                    savedTsCount--;
                    if (savedTsCount < 0) savedTsCount = 0;
                } else {
                    // Zeroed only so the log shows that nothing was released.
                    fileSize = 0;
                }
            }
            OttLog.debug("ExtendedBuffer", "release exb: name=" + fileName + "; release=" + fileSize + "; remain=" + savedTsCount + "/" + usedBytes + "/" + dailyUsedBytes);
            return released;
        } catch (Throwable e) {}
        return false;
    }

    /**
     * Takes the key's name set out of the map under the lock, then deletes outside it. Only files
     * that still existed are subtracted, and the count is clamped at zero.
     */
    public static void releaseByKey(int taskKey) {
        if (!ensureInitialized()) {
            return;
        }
        HashSet<String> set;
        synchronized (ExtendedBufferStore.class) {
            set = keyedFiles.get(taskKey);
            keyedFiles.delete(taskKey);
        }
        if (set == null) {
            return;
        }
        long fileSize = 0;
        int fileCount = 0;
        for (String name : set) {
            try {
                File f = new File(cacheDir, name);
                if (f.exists()) {
                    fileSize += f.length();
                    f.delete();
                    fileCount++;
                }
            } catch (Throwable e) {}
        }
        synchronized (ExtendedBufferStore.class) {
            usedBytes -= fileSize;
            savedTsCount -= fileCount;
            if (savedTsCount < 0) savedTsCount = 0;
        }
        OttLog.debug("ExtendedBuffer", "release exb with key=" + taskKey + "; release=" + fileCount + "/" + fileSize + "; remain=" + savedTsCount + "/" + usedBytes + "/" + dailyUsedBytes);
    }


}
