/*
 * Contract for recording backends: initialise metadata, set up either the regular or the duet
 * audio processor, start and stop, switch sing modes, and control in-ear monitoring and volumes.
 */
package com.sl.whale.audioengine.recording.service;

import com.sl.whale.audioengine.recording.exception.AudioConfigurationException;
import com.sl.whale.audioengine.recording.exception.StartRecordingException;

public interface RecorderService {

    /**
     * 录音初始化
     */
    void initMetaData() throws AudioConfigurationException;

    /**
     * 初始化音频处理器
     *
     * @return 是否成功
     */
    boolean initAudioRecorderProcessor();

    boolean initDuetAudioRecorderProcessor();

    /**
     * 释放音频处理器
     */
    void destroyAudioRecorderProcessor();

    /**
     * 开始录音
     *
     * @throws StartRecordingException 录音启动异常
     */
    void start() throws StartRecordingException;

    void stop();

    void singByMe();

    void singByOther();

    void singByTogether();

    boolean isStart();

    int getSampleRate();

    void enableInEarMonitoring(boolean enableInEarMonitoring);

    void setEarphoneVolume(float progress);

    double getRecordVolume();

    /**
     * The factories pass 1 for OBOE_OPENSLES and 2 for OBOE_AAUDIO.
     */
    void setAudioApi(int audioApi);

    double getVocalGain();
}
