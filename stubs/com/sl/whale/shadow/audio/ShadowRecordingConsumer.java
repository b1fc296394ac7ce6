package com.sl.whale.shadow.audio;

import com.sl.whale.audioengine.recording.RecordingConsumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow: the native recording consumer in Java, writing the take's files through the
 * shared {@link KaraokeSession}. stopRecord returns the take's length in milliseconds.
 */
@Implements(RecordingConsumer.class)
public class ShadowRecordingConsumer {

    @Implementation
    protected int startRecord(String accompanyPcmPath, String vocalPcmPath, String vocalFilePath, int sampleRate,
                              int frameBuffer) {
        return KaraokeSession.startRecording(accompanyPcmPath, vocalPcmPath, vocalFilePath, sampleRate);
    }

    @Implementation
    protected int stopRecord() {
        return KaraokeSession.stopRecording();
    }

    @Implementation
    protected float getCurrentVocalDb() {
        return KaraokeSession.vocalDecibel();
    }
}
