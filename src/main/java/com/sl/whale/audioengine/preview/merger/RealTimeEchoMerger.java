/*
 * Declares the operations of a merge session. init opens it with file paths, sample settings and a
 * delay array, the other methods act on the open session, and destroy ends it.
 */
package com.sl.whale.audioengine.preview.merger;

public interface RealTimeEchoMerger {
    int init(MergeMusicInfo mergeMusicInfo, int samplePrecisionMS, int sampleCount, boolean useAudioEffects, int[] delayArray);

    void destroy();

    int seekTo(int offsetMS);

    int readSamples(short[] samples);

    void stopReadSamples();

    int getTotalTimeMills();

    int getByteCountPerSecond();

    void mergeMusic();

    int getMergeProgress();

    void moveAudioTrack(float offsetUs);

    void setAudioEffect(int audioEffect);

    void setAudioVolume(float volume);

    void setAccompanyVolume(float volume);
}
