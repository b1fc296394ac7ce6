package com.sl.whale.shadow.audio;

import com.sl.whale.audioengine.recording.duet.DuetOfflineProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow: the native duet material converter in Java. It decodes the partner's mp3
 * (JLayer) and writes it as a wav file led by silence: the clip's start plus the alignment shift,
 * in seconds (a negative total cuts the head instead). Progress reaches 100 when it ends, also on
 * failure.
 */
@Implements(DuetOfflineProcessor.class)
public class ShadowDuetOfflineProcessor {

    private volatile int progress = 0;

    @Implementation
    protected boolean processFile(String mp3Path, String wavPath, float leadingSeconds, float shiftSeconds) {
        try {
            PcmFiles.Pcm pcm = PcmFiles.read(mp3Path);
            progress = 50;
            long leadFrames = Math.round((leadingSeconds + shiftSeconds) * pcm.rate);
            int frames = pcm.data.length / pcm.channels;
            long outFrames = Math.max(0, frames + leadFrames);
            short[] out = new short[(int) outFrames * pcm.channels];
            for (long i = Math.max(0, leadFrames); i < outFrames; i++) {
                int source = (int) (i - leadFrames);
                System.arraycopy(pcm.data, source * pcm.channels, out, (int) i * pcm.channels, pcm.channels);
            }
            PcmFiles.writeWav(wavPath, out, pcm.rate, pcm.channels);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            progress = 100;
        }
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }
}
