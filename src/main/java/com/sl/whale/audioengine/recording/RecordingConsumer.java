package com.sl.whale.audioengine.recording;

import com.sl.whale.audioengine.NativeLibraryLoader;

import java.util.ArrayList;

/**
 * Native writer of accompaniment and vocal PCM plus the vocal file. CommonRecordingStudio creates
 * one per successful prepare and pairs startRecord with stopRecord.
 */
public class RecordingConsumer {

    static {
        NativeLibraryLoader.load();
    }

    /**
     * 开始音频记录
     *
     * @param accompanyPcmPath 伴奏 pcm 文件路径
     * @param vocalPcmPath     人声 pcm 文件路径
     * @param vocalFilePath    人声文件路径
     * @param sampleRate       采样率
     * @param frameBuffer      frame buffer 大小
     */
    public native int startRecord(String accompanyPcmPath, String vocalPcmPath, String vocalFilePath, int sampleRate, int frameBuffer);

    /**
     * 停止音频记录
     */
    public native int stopRecord();

    /**
     * 获取人声波形
     *
     * @return 人声波形
     */
    public native ArrayList<Float> getVocalWave();

    /**
     * 获取当前的分贝值
     *
     * @return 当前的分贝值
     */
    public native float getCurrentVocalDb();
}
