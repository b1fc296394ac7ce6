/*
 * Wraps a native merge session behind the RealTimeEchoMerger interface by keeping the integer
 * handle that openFile returns and passing it to each native call. init checks both input files
 * and the output path, and only then opens the session. Every later method first checks the handle
 * against -1. When no session is open, it returns a fixed default (0, or 100 for progress) and
 * makes no native call. destroy closes the session and resets the handle, so init must come first
 * and destroy last.
 */
package com.sl.whale.audioengine.preview.merger;

import android.text.TextUtils;

import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.NativeLibraryLoader;

import java.io.File;

public class NativeRealTimeEchoMerger implements RealTimeEchoMerger {

    static {
        // Runs once when the class is initialized, so the native library is loaded before init can
        // reach any native method below.
        NativeLibraryLoader.load();
    }

    /**
     * Holds whatever openFile returned. The guards below treat only -1 as "no session", so every
     * other value is passed to the native calls.
     */
    private int          mHandle = -1;
    private AudioInfo    mAudioInfo;

    public NativeRealTimeEchoMerger() {
    }

    @Override
    public int init(MergeMusicInfo mergeMusicInfo, int seekStartPosMS, int sampleCount, boolean enableAudioEffect, int[] delayArray) {
        mAudioInfo = mergeMusicInfo.getAudioInfo();
        int result;
        // Both input paths must name existing, non-empty files. For the output only the path
        // string is checked: it must be non-empty, but no file is required.
        if (isFileMissing(mergeMusicInfo.getAccompayPath()) || isFileMissing(mergeMusicInfo.getAudioPath()) || TextUtils.isEmpty(mergeMusicInfo.getOutputPath())) {
            AudioLogger.error("NativeRealTimeEchoMerger", "NativeRealTimeEchoMerger init, file not exists");
            // Returns -1 without assigning mHandle, so a handle from an earlier successful init
            // stays stored.
            result = -1;
        } else {
            // The current handle is passed back into openFile, so a repeated init gives the
            // earlier session to native code. The returned value becomes both the stored handle
            // and the result. delayArray must be non-null because its length is read here.
            mHandle = openFile(mHandle, seekStartPosMS, mergeMusicInfo.getAccompayPath(), mergeMusicInfo.getAudioPath(), mergeMusicInfo.getOutputPath(), mergeMusicInfo.getSampleRate(), sampleCount, enableAudioEffect, delayArray, delayArray.length);
            result = mHandle;
        }
        return result;
    }

    @Override
    public void destroy() {
        if (mHandle != -1) {
            closeFile(mHandle);
        }
        // The reset runs even when the handle is already -1, so calling destroy more than once
        // closes nothing twice.
        mHandle = -1;
    }

    @Override
    public int seekTo(int ms) {
        int ret = 0;
        if (mHandle != -1) {
            ret = seekTo(mHandle, ms);
        }
        return ret;
    }

    @Override
    public int readSamples(short[] samples) {
        int ret = 0;
        if (mHandle != -1) {
            // The full array length is passed as the sample count, so the caller picks how much to
            // read by sizing the buffer.
            ret = readSamples(mHandle, samples, samples.length);
        }
        return ret;
    }

    @Override
    public int getTotalTimeMills() {
        int ret = 0;
        if (mHandle != -1) {
            ret = getTotalTimeMills(mHandle);
        }
        return ret;
    }

    @Override
    public int getByteCountPerSecond() {
        int ret = 0;
        if (mHandle != -1) {
            ret = getByteCountPerSecond(mHandle);
        }
        return ret;
    }

    @Override
    public void mergeMusic() {
        if (mHandle != -1) {
            mergeMusic(mHandle);
        }
    }

    @Override
    public void stopReadSamples() {
        if (mHandle != -1) {
            stopReadSamples(mHandle);
        }
    }

    @Override
    public int getMergeProgress() {
        // With no session open this reports 100, so a caller polling progress reads it as
        // finished.
        int ret = 100;
        if (mHandle != -1) {
            ret = getMergeProgress(mHandle);
        }
        return ret;
    }

    @Override
    public void moveAudioTrack(float offsetUs) {
        if (mHandle != -1) {
            moveAudioTrack(mHandle, offsetUs);
        }
    }

    @Override
    public void setAudioEffect(int effect) {
        if (mHandle != -1) {
            setAudioEffect(mHandle, effect);
        }
    }

    @Override
    public void setAudioVolume(float volume) {
        if (mHandle != -1) {
            setAudioVolume(mHandle, volume);
        }
    }

    @Override
    public void setAccompanyVolume(float volume) {
        if (mHandle != -1) {
            setAccompanyVolume(mHandle, volume);
        }
    }

    /**
     * Counts a file as missing when it does not exist, has length 0, or the File call throws. For
     * example, a null path makes new File throw NullPointerException, which is caught, logged and
     * treated as missing.
     */
    private static boolean isFileMissing(String fileName) {
        long fileSize = 0;
        boolean isFileExists = false;
        try {
            File file = new File(fileName);
            isFileExists = file.exists();
            if (isFileExists) {
                fileSize = file.length();
            }
        } catch (Exception e) {
            AudioLogger.error("NativeRealTimeEchoMerger", "isFileExists e: " + e);
            fileSize = 0;
        }
        // Example: an existing 0-byte file gives isFileExists true and fileSize 0, so the method
        // returns true.
        return (!isFileExists || fileSize == 0);
    }

    /**
     * The handle argument receives the current mHandle (-1 on first use), and arrayLen is always
     * passed as karaokeDelay.length by init.
     */
    public native int openFile(int handle, int startOffset, String acompanyFilePath, String audioFilePath, String resultFilePath, int sampleRate, int encodeTimeMS, boolean enableAudioEffect, int[] karaokeDelay, int arrayLen);

    public native int seekTo(int handle, int offsetMS);

    public native void closeFile(int handle);

    public native int readSamples(int handle, short[] samples, int sampleCount);

    public native int getTotalTimeMills(int handle);

    public native int getByteCountPerSecond(int handle);

    public native void mergeMusic(int handle);

    public native void stopReadSamples(int handle);

    public native int getMergeProgress(int handle);

    public native void moveAudioTrack(int handle, float offsetUs);

    public native void setAudioEffect(int handle, int audioEffect);

    public native void setAudioVolume(int handle, float volume);

    public native void setAccompanyVolume(int handle, float volume);

}
