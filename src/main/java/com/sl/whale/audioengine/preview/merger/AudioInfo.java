package com.sl.whale.audioengine.preview.merger;

/**
 * Format and effect settings of a take handed to the merger.
 */
public class AudioInfo {
    private final int channels;
    private final int sampleRate;
    private final int effectType;
    private final int vocalOffset;
    private final float vocalVolume;
    private final float accompanyVolume;
    private final float vocalGain;
    private final String effectParams;
    private final int pitchLevel;

    public AudioInfo(int channels, int sampleRate, int effectType, int vocalOffset, float vocalVolume,
                     float accompanyVolume, float vocalGain, String effectParams, int pitchLevel) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.effectType = effectType;
        this.vocalOffset = vocalOffset;
        this.vocalVolume = vocalVolume;
        this.accompanyVolume = accompanyVolume;
        this.vocalGain = vocalGain;
        this.effectParams = effectParams;
        this.pitchLevel = pitchLevel;
    }
}
