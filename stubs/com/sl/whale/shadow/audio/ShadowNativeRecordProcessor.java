package com.sl.whale.shadow.audio;

import com.sl.whale.audioengine.recording.service.impl.recorder.common.NativeRecordProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow: the native record processor in Java. It hands the microphone's PCM to the
 * shared {@link KaraokeSession} and measures its loudness; it applies no gain (1.0).
 */
@Implements(NativeRecordProcessor.class)
public class ShadowNativeRecordProcessor {

    @Implementation
    protected int init(int r) {
        return 1;
    }

    @Implementation
    protected int initWithDuet(int r) {
        return 1;
    }

    @Implementation
    protected int pushAudioBufferToQueue(int handle, short[] audioBuffer, int bufferSize) {
        KaraokeSession.pushVocal(audioBuffer, bufferSize);
        return 0;
    }

    @Implementation
    protected double getCurrentVocalDecibel(int handle) {
        return KaraokeSession.vocalDecibel();
    }

    @Implementation
    protected double getVocalGain(int handle) {
        return 1.0;
    }
}
