/*
 * Finds the proxy's on-disk cache folder. getIndividualCacheDirectory asks getCacheDirectory for
 * the app's external cache folder, which is only looked up when external storage is mounted, and
 * uses a "pche" subfolder inside it. An existing "pp2pcache" folder is renamed to "pche" when
 * possible and otherwise deleted through deleteUnusedDir. If the folder cannot be created, the
 * result is null, so callers must check for it.
 */
package com.calbetra.m3u8Proxy.videocache;

import android.content.Context;
import android.os.Environment;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;

public final class StorageUtils {

    private static String logTag = "pche_StorageUtils";

    public static File getIndividualCacheDirectory(Context context) {
        File cacheDirSub = null;

        try {
            // cacheDir is null when storage is not mounted; the File(File, String) constructor
            // then treats "pche" as a relative path.
            File cacheDir = getCacheDirectory(context, true);
            cacheDirSub = new File(cacheDir, "pche");
            File oldDir = new File(cacheDir, "pp2pcache");
            if (DebugFlags.logEnabled) {
                OttLog.error(logTag, "getIndividualCacheDirectory  oldDir " + (oldDir != null ? oldDir.getAbsolutePath() : "no dir") + " ,old Exist : " + (oldDir != null ? oldDir.exists() : " no exist"));
            }

            boolean rename = false;
            if (oldDir != null && oldDir.exists()) {
                // Renaming moves the old cache contents into the new location, so cached data
                // survives the change of name.
                rename = oldDir.renameTo(cacheDirSub);
                if (DebugFlags.debugLogEnabled) {
                    OttLog.debug(logTag, "getIndividualCacheDirectory renamed : " + rename + " ,oldDir : " + oldDir.getAbsolutePath() + " ,cacheDirSub : " + cacheDirSub.getAbsolutePath());
                }
                // A failed rename leaves the old folder in place, so it is deleted and does not
                // sit beside the new one.
                if (!rename) {
                    deleteUnusedDir(oldDir);
                }
            }

            // After a successful rename the folder already exists, so creation is skipped. For
            // example, old folder present and rename true means mkdirs is never called.
            if (!cacheDirSub.exists() && !rename) {
                if (DebugFlags.logEnabled) {
                    OttLog.error(logTag, "getIndividualCacheDirectory  cacheDirSub no exist : ");
                }
                boolean isMkOk = cacheDirSub.mkdirs();
                if (!isMkOk) {
                    if (DebugFlags.logEnabled) {
                        OttLog.error(logTag, "getIndividualCacheDirectory  cacheDirSub.mkdirs false : ");
                    }
                    // Null tells the caller there is no usable cache folder.
                    cacheDirSub = null;
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed, and cacheDirSub is returned as it stood at that point.
            e.printStackTrace();
        }

        return cacheDirSub;
    }

    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState;
        try {
            externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
            // An empty state never equals MEDIA_MOUNTED, so the method returns null.
            externalStorageState = "";
        }
        if (DebugFlags.logEnabled) {
            OttLog.error(logTag, "getCacheDirectory  externalStorageState : " + externalStorageState);
        }
        // When preferExternal is false, the result is always null; there is no internal-storage
        // fallback.
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            appCacheDir = getAppCacheDir(context);
        }
        return appCacheDir;
    }

    private static File getAppCacheDir(Context context) {

        // Builds <external storage>/Android/data/<package>/cache.
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        boolean isMkOk = false;
        if (!appCacheDir.exists()) {
            if (DebugFlags.logEnabled) {
                OttLog.error(logTag, "appCacheDir.no exist");
            }
            // An existing folder is returned as is; only a failed mkdirs turns the result into
            // null.
            isMkOk = appCacheDir.mkdirs();
            if (!isMkOk) {
                if (DebugFlags.logEnabled) {
                    OttLog.error(logTag, "appCacheDir.mkdirs false");
                }
                appCacheDir = null;
            }
        }
        return appCacheDir;
    }

    private static void deleteUnusedDir(File oldDir) {
        try {
            // nothing to remove when the old directory is absent
            if (oldDir == null || !oldDir.exists()) {
                return;
            }
            if (DebugFlags.logEnabled) {
                OttLog.debug(logTag, "deleteNoUsedDir : " + oldDir.getAbsolutePath());
            }
            FileUtils.deleteFile(oldDir.getAbsolutePath());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
