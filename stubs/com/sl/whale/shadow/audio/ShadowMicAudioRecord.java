package com.sl.whale.shadow.audio;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;

/**
 * Robolectric shadow: a silent microphone that keeps a device's pace. Like Robolectric's own
 * AudioRecord it reads silence; a read returns when the device would have filled it, counted from
 * startRecording.
 */
@Implements(AudioRecord.class)
public class ShadowMicAudioRecord {

    @RealObject
    private AudioRecord realRecord;
    private long startNanos;
    private long framesRead;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return sampleRateInHz / 20 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startNanos = System.nanoTime();
        framesRead = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts,
                                             boolean isBlocking) {
        Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
        awaitFrames(sizeInShorts / Math.max(realRecord.getChannelCount(), 1));
        return sizeInShorts;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes,
                                            boolean isBlocking) {
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        awaitFrames(sizeInBytes / 2 / Math.max(realRecord.getChannelCount(), 1));
        return sizeInBytes;
    }

    private void awaitFrames(int frames) {
        framesRead += frames;
        long dueNanos = startNanos + framesRead * 1_000_000_000L / Math.max(realRecord.getSampleRate(), 1);
        long waitMillis = (dueNanos - System.nanoTime()) / 1_000_000L;
        if (waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
