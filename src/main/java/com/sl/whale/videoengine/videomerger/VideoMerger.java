package com.sl.whale.videoengine.videomerger;

import com.sl.whale.audioengine.NativeLibraryLoader;

/**
 * Native muxer that puts a merged audio track under a background video. start runs the merge in
 * the background; getMergeProgress reads 0..100.
 */
public class VideoMerger {

    static {
        NativeLibraryLoader.load();
    }

    public native void init(String videoPath, String audioPath, String outputPath);

    public native void start();

    public native void stop();

    public native int getMergeProgress();
}
