/*
 * Records through OpenSL ES with in-ear echo, using one instance that is created only after the
 * native library loads. initMetaData picks the frame count and sets up the native recorder and
 * player. startRecorderRecord starts native capture, and the base class pulls samples through
 * readAudioBuffer. stop tears down in a fixed order, while earphone volume and monitoring calls go
 * straight to native methods.
 */
package com.sl.whale.audioengine.recording.service.impl.recorder.opensles;

import android.annotation.SuppressLint;

import com.sl.whale.audioengine.AudioConfig;
import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.NativeLibraryLoader;
import com.sl.whale.audioengine.recording.exception.AudioConfigurationException;
import com.sl.whale.audioengine.recording.exception.StartRecordingException;
import com.sl.whale.audioengine.recording.service.impl.recorder.common.AudioRecordRecorderServiceImpl;

/**
 * 基于OpenSLES的录音实现，支持耳返
 */
public class OpenSLEchoRecorderServiceImpl extends AudioRecordRecorderServiceImpl {

    /**
     * The single shared instance handed out by getInstance.
     */
    private static final OpenSLEchoRecorderServiceImpl INSTANCE;

    static {
        // 先加载jni库，再创建实例
        NativeLibraryLoader.load();
        INSTANCE = new OpenSLEchoRecorderServiceImpl();
    }

    public static OpenSLEchoRecorderServiceImpl getInstance() {
        return INSTANCE;
    }

    protected OpenSLEchoRecorderServiceImpl() {
        super();
    }

    @SuppressLint("NewApi")
    @Override
    public void initMetaData() throws AudioConfigurationException {
        // A configured size of 0 falls back to 192 samples.
        bufferSize = AudioConfig.bufferSize;
        if (bufferSize == 0) {
            bufferSize = 192;
        }
        // Two bytes per short sample, e.g. 192 gives 384.
        bufferSizeInBytes = bufferSize * 2;
        // Takes the frame count in shorts, not bytes.
        initOpenSLRecorderPlayer(AudioConfig.sampleRate, bufferSize);
    }

    @Override
    protected void startRecorderRecord() throws StartRecordingException {
        AudioLogger.log("OpenSLEchoRecorderServiceImpl", String.valueOf(getClass()) + "  startRecorderRecord().....");
        startRecording();
    }

    @Override
    public void stop() {
        try {
            // The recording flag is cleared before native capture stops. destroy runs only after
            // super.stop. Any exception is printed and swallowed, so the remaining steps are
            // skipped.
            isRecording = false;
            stopRecording();
            super.stop();
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected int readAudioBuffer(int i, short[] buffer) {
        //调用NDK去读取音频
        return getAudioRecordBufferNative(i, buffer);
    }


    @Override
    public void setEarphoneVolume(float v) {
        setEarphoneVolumeNative(v);
    }

    @Override
    public void enableInEarMonitoring(boolean enabled) {
        // True turns in-ear monitoring on and false turns it off.
        headsetNative(enabled);
    }

    public native int getAudioRecordBufferNative(int length, short[] buffer);

    public native int initOpenSLRecorderPlayer(int sampleRate, int bufferSize);

    public native int startRecording();

    public native int stopRecording();

    public native int destroy();

    public native void setEarphoneVolumeNative(float volume);

    public native void headsetNative(boolean connect);
}
