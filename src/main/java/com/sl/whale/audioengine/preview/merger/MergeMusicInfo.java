package com.sl.whale.audioengine.preview.merger;

/**
 * The files of one merge: accompaniment, vocal and output, with the rate and format of the take.
 */
public class MergeMusicInfo {
    private final String accompanyPath;
    private final String audioPath;
    private final String outputPath;
    private final int sampleRate;
    private final AudioInfo audioInfo;

    public MergeMusicInfo(String accompanyPath, String audioPath, String outputPath, int sampleRate, AudioInfo audioInfo) {
        this.accompanyPath = accompanyPath;
        this.audioPath = audioPath;
        this.outputPath = outputPath;
        this.sampleRate = sampleRate;
        this.audioInfo = audioInfo;
    }

    public String getAccompayPath() {
        return accompanyPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }
}
