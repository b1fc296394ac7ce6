/*
 * Wraps a native singing processor behind an int handle that either initialize or initDuet
 * obtains, so one of them must run before any other call. pushAudioBuffer and flushAudioBuffer
 * feed PCM samples into the native queue. The vocal-detection methods set up and read a level and
 * a gain. The three sing methods tell the native side who is singing. release destroys the native
 * instance.
 */
package com.sl.whale.audioengine.recording.service.impl.recorder.common;

/**
 * C++本地唱歌处理器，包括人声检测与人声增益
 */
public class NativeRecordProcessor {
    /**
     * Handle returned by init or initWithDuet; each later call passes it back so the native side
     * can find its instance, and each init call overwrites it.
     */
    private int nativeHandle = 0;

    /**
     * 初始化
     *
     * @param podID 传给C++的初始化参数
     */
    public void initialize(int podID) {
        nativeHandle = init(podID);
    }

    /**
     * 初始化和音
     *
     * @param frameSize 传给C++的初始化参数
     */
    public void initDuet(int frameSize) {
        nativeHandle = initWithDuet(frameSize);
    }

    /**
     * push音频为任务
     *
     * @param audioBuffer 音频数据
     * @param bufferSize  音频数据长度
     */
    public void pushAudioBuffer(short audioBuffer[], int bufferSize) {
        pushAudioBufferToQueue(nativeHandle, audioBuffer, bufferSize);
    }

    /**
     * 释放C++实例
     */
    public void release() {
        destroy(nativeHandle);
    }

    /**
     * 刷新C++音频队列
     */
    public void flushAudioBuffer() {
        flushAudioBufferToQueue(nativeHandle);
    }

    /**
     * 开启检测人声大小
     */
    public void enableVocalDetect(int sampleRate, int channel, double threshold) {
        // A negative handle skips detector setup instead of calling native code.
        if (nativeHandle >= 0)
            initVocalDetect(nativeHandle, sampleRate, channel, threshold);
    }

    /*
     *  C++人声检测器，获取人声value值
     */
    public double readVocalDecibel() {
        // Returns 0.0 without a native call while the handle is negative.
        return nativeHandle >= 0 ? getCurrentVocalDecibel(nativeHandle) : 0.0;
    }

    /*
     *  C++人声pcm数据增益
     */
    public double readVocalGain() {
        // Returns 1.0 without a native call while the handle is negative.
        return nativeHandle >= 0 ? getVocalGain(nativeHandle) : 1.0;
    }

    /*
    *C++告诉我只有我
    */
    public void singSolo() {
        // singSolo, singWithOther and singTogether each pass one of three singing modes to the
        // native instance.
        singByMe(nativeHandle);
    }

    /*
    *C++告诉我只有伴奏
    */
    public void singWithOther() {
        singByOther(nativeHandle);
    }

    /*
    *C++告诉我有人和伴奏
    */
    public void singTogether() {
        singByTogether(nativeHandle);
    }
    /**
     * 绑定C++
     */

    private native int init(int r);

    private native int initWithDuet(int r);

    /**
     * Its int result is dropped by pushAudioBuffer.
     */
    private native int pushAudioBufferToQueue(int handle, short audioBuffer[], int bufferSize);

    private native void flushAudioBufferToQueue(int handle);

    private native void destroy(int handle);

    private native void initVocalDetect(int handle, int sampleRate, int channel, double threshold);

    private native void destroyVocalDetect(int handle);

    private native double getCurrentVocalDecibel(int handle);

    private native double getVocalGain(int handle);

    private native void singByMe(int handle);

    private native void singByOther(int handle);

    private native void singByTogether(int handle);
}
