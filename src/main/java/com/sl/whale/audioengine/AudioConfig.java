package com.sl.whale.audioengine;

import com.sl.whale.audioengine.preview.merger.MergeMusicInfo;
import com.sl.whale.audioengine.recording.service.impl.player.common.MusicDecoder;

/**
 * Process-wide audio settings: the engine's sample rate and buffer sizes, the one music decoder the
 * players share, the volume shares of the original and the vocal, and the last take's merge info.
 */
public class AudioConfig {

    public static int sampleRate = 44100;
    public static int framesPerBuffer = 192;
    public static int bufferSize = 0;

    private static final AudioConfig instance = new AudioConfig();

    private final MusicDecoder decoder = new MusicDecoder();
    private final VolumeConfig originalConfig = new VolumeConfig();
    private final VolumeConfig vocalConfig = new VolumeConfig();
    private MergeMusicInfo mergeMusicInfo;

    public static AudioConfig getInstance() {
        return instance;
    }

    public MusicDecoder getDecoder() {
        return decoder;
    }

    public VolumeConfig getOriginalConfig() {
        return originalConfig;
    }

    public VolumeConfig getVocalConfig() {
        return vocalConfig;
    }

    public void setMergeMusicInfo(MergeMusicInfo mergeMusicInfo) {
        this.mergeMusicInfo = mergeMusicInfo;
    }

    public static class VolumeConfig {
        private final float percent = 1.0f;

        public float getPercent() {
            return percent;
        }
    }
}
