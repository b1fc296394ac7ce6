/*
 * Java front for a native decoder: public methods forward to private native calls. These open one
 * file, or an accompaniment and vocal pair, over a time range; fill caller arrays with metadata
 * and PCM; apply volume, source flag and seeks; and switch sing modes. NativeMp3Player drives it
 * in this order: metadata, then open, then readSamples2 in its decode loop, with seek or pause
 * packets pushed while paused, and close at the end.
 */
package com.sl.whale.audioengine.recording.service.impl.player.common;

import com.sl.whale.audioengine.recording.service.MusicSourceFlag;

public class MusicDecoder {

    // 停止
    public void close() {
        closeFile();
    }

    // 播放
    public void openSingleFile(String path, float musicVolumePercent, int husky, int sampleRate, int startTime,
                               int endTime, float[] outparams) {
        // outparams[0] returns the opened start in seconds, which NativeMp3Player turns into
        // milliseconds. Every caller shown passes husky as 2.
        openFile(path, musicVolumePercent, husky, sampleRate, startTime, endTime, outparams);
    }

    // 伴奏、人声 混合播放
    public void openDuetFile(String accompanyFilePath, String vocalFilePath, float musicVolumePercent, int husky,
                             int sampleRate, int startTime, int endTime, float[] outparams) {
        openFile(accompanyFilePath, vocalFilePath, musicVolumePercent, husky, sampleRate, startTime, endTime, outparams);
    }

    private native void closeFile();

    private native int openFile(String path, float musicVolumePercent, int husky, int sampleRate, int startTime,
                                int endTime, float[] outparams);

    // 伴唱丶原唱 混合播放
    private native int openFile(String accompanyFilePath, String vocalFilePath, float musicVolumePercent, int husky, int sampleRate,
                                int startTime, int endTime, float[] outparams);

    /**
     * Reads up to data.length samples. NativeMp3Player treats -2 as not ready and any other
     * negative as the end, and reads volumes[0] as a count of zero samples to put before the
     * chunk.
     */
    public int readSamples2(short[] data, int[] volumes) {
        return readSamples(data, data.length, volumes);
    }

    private native int readSamples(short[] data, int length, int[] volumes);

    private native float seekToPositionNative(float seekToSentenceStarTimeSeconds, float delayTimeSeconds);

    /**
     * Takes and returns seconds; the result is the position the decoder actually reached.
     */
    public float seekToPosition(float seekToSentenceStarTimeSeconds, float delayTimeSeconds) {
        return seekToPositionNative(seekToSentenceStarTimeSeconds, delayTimeSeconds);
    }

    public void setVolume2(float accompanyVolume, float vocalVolume) {
        setVolume(accompanyVolume, vocalVolume);
    }

    private native void setVolume(float accompanyVolume, float vocalVolume);

    /**
     * Sends the enum's ordinal, so reordering the MusicSourceFlag constants changes what the
     * native side receives. A null flag throws NullPointerException.
     */
    public void setMusicSourceFlag2(MusicSourceFlag musicSourceFlag) {
        setMusicSourceFlag(musicSourceFlag.ordinal());
    }

    // 播放设置音乐标识
    private native void setMusicSourceFlag(int sourceFlag);

    public int getMusicMeta2(String accompanyFilePath, String vocalFilePath, int[] outParams) {
        return getMusicMeta(accompanyFilePath, vocalFilePath, outParams);
    }

    // 合唱
    public int getDuetMeta(String accompanyFilePath, String vocalFilePath, int[] outParams, int firstVoice, int secondVoice) {
        return getMusicDuetMeta(accompanyFilePath, vocalFilePath, outParams, firstVoice, secondVoice);
    }

    public int getMeta(String musicFilePath, int[] outParams) {
        return getMusicMeta(musicFilePath, outParams);
    }

    public void pushPauseMusicPacket() {
        pushPauseMusicPacketToQueueNative();
    }

    // 合唱
    private native int getMusicDuetMeta(String accompanyFilePath, String vocalFilePath, int[] params, int firstVoice, int secondVoice);

    private native int getMusicMeta(String musicFilePath, String vocalFilePath, int[] params);

    private native int getMusicMeta(String musicFilePath, int[] params);

    // 停唱
    private native void pushPauseMusicPacketToQueueNative();

    /**
     * NativeMp3Player passes the decoder's reached position first and the requested sentence start
     * second, both in seconds.
     */
    public void pushSeekMusicPacket(float seekedPosition, float position) {
        pushSeekMusicPacketToQueueNative(seekedPosition, position);
    }

    // 切换演唱模式
    public native void singByMe();

    public native void singByOther();

    public native void singByTogether();

    public native void pushSeekMusicPacketToQueueNative(float seekedPosition, float position);
}
