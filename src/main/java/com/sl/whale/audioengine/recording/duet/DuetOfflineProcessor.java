/*
 * Holds two input paths and gains given through setInputs and hands them to the native processFile
 * when process runs, returning its success flag; if setInputs is not called first, nulls and zero
 * gains are passed.
 */
package com.sl.whale.audioengine.recording.duet;

import com.sl.whale.audioengine.NativeLibraryLoader;

public class DuetOfflineProcessor {

    static {
        // Loads the native library once when the class initialises, before any native method can
        // be called.
        NativeLibraryLoader.load();
    }

    private String firstPath;
    private String secondPath;
    private float firstGain;
    private float secondGain;

    public void setInputs(String firstPath, String secondPath, float firstGain, float secondGain) {
        this.firstPath = firstPath;
        this.secondPath = secondPath;
        this.firstGain = firstGain;
        this.secondGain = secondGain;
    }

    public boolean process() {
        return processFile(firstPath, secondPath, firstGain, secondGain);
    }

    private native boolean processFile(String firstPath, String secondPath, float firstGain, float secondGain);

    public native int getProgress();

    public native void destroy();
}
