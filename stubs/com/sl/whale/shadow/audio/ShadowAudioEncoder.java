package com.sl.whale.shadow.audio;

import com.sl.whale.audioengine.audioencoder.AudioEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Robolectric shadow: the native encoder, with no compressed codec on the JVM, writes the PCM it
 * gets as a wav file and measures each chunk's loudness.
 */
@Implements(AudioEncoder.class)
public class ShadowAudioEncoder {

    private PcmFiles.WavWriter writer;
    private volatile double decibel = -96;

    @Implementation
    protected int init(int bitRate, int channels, int sampleRate, String outputPath) {
        try {
            writer = new PcmFiles.WavWriter(outputPath, sampleRate, channels);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected void encode(byte[] data, int length) {
        decibel = PcmFiles.decibel(PcmFiles.toShorts(data, length), 0, length / 2);
        try {
            writer.write(data, length);
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected double getCurrentDb() {
        return decibel;
    }

    @Implementation
    protected void destroy() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ignored) {
        }
        writer = null;
    }
}
