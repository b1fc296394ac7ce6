package com.sl.whale.audioengine.audioencoder;

import com.sl.whale.audioengine.NativeLibraryLoader;

/**
 * Native encoder of 16-bit PCM into an audio file. init opens the output and returns a negative
 * value on failure; encode takes PCM bytes; destroy finishes and closes the file.
 */
public class AudioEncoder {

    static {
        NativeLibraryLoader.load();
    }

    public native int init(int bitRate, int channels, int sampleRate, String outputPath);

    public native void encode(byte[] data, int length);

    /**
     * Loudness of the last encoded chunk, in dB below full scale.
     */
    public native double getCurrentDb();

    public native void destroy();
}
