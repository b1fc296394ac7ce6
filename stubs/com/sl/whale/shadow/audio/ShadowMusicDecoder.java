package com.sl.whale.shadow.audio;

import com.sl.whale.audioengine.recording.service.impl.player.common.MusicDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow: the native music decoder in Java (mp3 through JLayer, wav through the JDK),
 * playing from the shared {@link KaraokeSession}.
 */
@Implements(MusicDecoder.class)
public class ShadowMusicDecoder {

    private boolean nextIsDuet;

    @Implementation
    protected void closeFile() {
        KaraokeSession.close();
    }

    @Implementation
    protected int openFile(String path, float musicVolumePercent, int husky, int sampleRate, int startTime,
                           int endTime, float[] outparams) {
        return opened(KaraokeSession.open(path, null, false, sampleRate, startTime, endTime), outparams);
    }

    @Implementation
    protected int openFile(String accompanyFilePath, String vocalFilePath, float musicVolumePercent, int husky,
                           int sampleRate, int startTime, int endTime, float[] outparams) {
        return opened(KaraokeSession.open(accompanyFilePath, vocalFilePath, nextIsDuet, sampleRate, startTime, endTime),
                outparams);
    }

    private int opened(boolean ok, float[] outparams) {
        outparams[0] = KaraokeSession.startSeconds();
        return ok ? 0 : -1;
    }

    @Implementation
    protected int readSamples(short[] data, int length, int[] volumes) {
        volumes[0] = 0;
        return KaraokeSession.read(data, length);
    }

    @Implementation
    protected float seekToPositionNative(float seekToSentenceStarTimeSeconds, float delayTimeSeconds) {
        return Math.max(seekToSentenceStarTimeSeconds - delayTimeSeconds, 0);
    }

    @Implementation
    protected void setVolume(float accompanyVolume, float vocalVolume) {
        KaraokeSession.setVolume(accompanyVolume, vocalVolume);
    }

    @Implementation
    protected void setMusicSourceFlag(int sourceFlag) {
        KaraokeSession.setSourceFlag(sourceFlag);
    }

    @Implementation
    protected int getMusicDuetMeta(String accompanyFilePath, String vocalFilePath, int[] params, int firstVoice,
                                   int secondVoice) {
        nextIsDuet = true;
        return meta(accompanyFilePath, params);
    }

    @Implementation
    protected int getMusicMeta(String musicFilePath, String vocalFilePath, int[] params) {
        nextIsDuet = false;
        return meta(musicFilePath, params);
    }

    @Implementation
    protected int getMusicMeta(String musicFilePath, int[] params) {
        nextIsDuet = false;
        return meta(musicFilePath, params);
    }

    /** params: sample rate, channels, duration in ms. */
    private int meta(String path, int[] params) {
        try {
            PcmFiles.Pcm pcm = PcmFiles.read(path);
            params[0] = pcm.rate;
            params[1] = pcm.channels;
            params[2] = (int) pcm.durationMs();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected void pushPauseMusicPacketToQueueNative() {
        KaraokeSession.pause();
    }

    @Implementation
    protected void pushSeekMusicPacketToQueueNative(float seekedPosition, float position) {
        KaraokeSession.seek(seekedPosition);
    }

    @Implementation
    protected void singByMe() {
        KaraokeSession.singBy(KaraokeSession.SING_BY_ME);
    }

    @Implementation
    protected void singByOther() {
        KaraokeSession.singBy(KaraokeSession.SING_BY_OTHER);
    }

    @Implementation
    protected void singByTogether() {
        KaraokeSession.singBy(KaraokeSession.SING_TOGETHER);
    }
}
