/*
 * Copies the files in the APK's "data" asset folder into a directory on disk. copyAssetDir lists
 * that folder and calls copyAssetFile for each entry, which streams bytes through a 4 KB buffer
 * and then closes both streams with closeQuietly. Errors are logged or printed, not thrown, so
 * callers get no signal that a copy failed.
 */
package com.calbetra.drm.irdeto.util;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {

    public AssetCopier() {
    }

    public static String getDataDirPath(Context context) {
        // The app's data directory, and the returned path ends with a slash.
        return context.getApplicationInfo().dataDir + "/";
    }

    public static void copyAssetDir(Context context, String destDir) {
        String[] filenames = null;
        try {
            // If listing fails, filenames stays null and the check below makes the method copy
            // nothing.
            filenames = context.getAssets().list("data");
        } catch (Exception ignored) {
        }
        if (filenames != null) {
            for (String str : filenames) {
                // Entry names are relative to the asset folder, so "a.bin" is read from
                // "data/a.bin" and written to destDir + "/a.bin".
                copyAssetFile(context, "data/" + str, destDir + "/" + str);
            }
        }
    }

    public static void copyAssetFile(Context context, String sourceFile, String destFile) {
        Log.d("utility", "copy file " + sourceFile + " to " + destFile);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getAssets().open(sourceFile);
            out = new FileOutputStream(destFile);

            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 only at end of stream, and writing just the bytes read keeps a short
            // final chunk from adding leftover buffer data.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not open or write threw, so either stream may still be null here.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
