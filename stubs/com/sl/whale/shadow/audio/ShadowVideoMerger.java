package com.sl.whale.shadow.audio;

import com.sl.whale.videoengine.videomerger.VideoMerger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Robolectric shadow: a plain stand-in for the native video muxer, which no served package
 * replaces. It copies the background video to the output unchanged and reports 100.
 */
@Implements(VideoMerger.class)
public class ShadowVideoMerger {

    private String videoPath;
    private String outputPath;
    private volatile int progress = 0;

    @Implementation
    protected void init(String videoPath, String audioPath, String outputPath) {
        this.videoPath = videoPath;
        this.outputPath = outputPath;
    }

    @Implementation
    protected void start() {
        try {
            Files.copy(new File(videoPath).toPath(), new File(outputPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
        progress = 100;
    }

    @Implementation
    protected int getMergeProgress() {
        return progress;
    }
}
