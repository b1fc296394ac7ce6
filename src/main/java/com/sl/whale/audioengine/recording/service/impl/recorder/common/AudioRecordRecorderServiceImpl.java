package com.sl.whale.audioengine.recording.service.impl.recorder.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.sl.whale.audioengine.AudioConfig;
import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.recording.exception.AudioConfigurationException;
import com.sl.whale.audioengine.recording.exception.StartRecordingException;
import com.sl.whale.audioengine.recording.service.RecorderService;

/**
 * Platform recorder: 16-bit mono PCM from AudioRecord at the engine's rate, read on its own thread
 * and pushed into the native record processor, which hands it to the recording consumer. The
 * platform path has no in-ear monitoring.
 */
public class AudioRecordRecorderServiceImpl implements RecorderService {

    private static final AudioRecordRecorderServiceImpl INSTANCE = new AudioRecordRecorderServiceImpl();

    public static AudioRecordRecorderServiceImpl getInstance() {
        return INSTANCE;
    }

    protected int bufferSize;
    protected int bufferSizeInBytes;
    protected volatile boolean isRecording = false;
    private AudioRecord audioRecord;
    private int sampleRate = 0;
    private Thread recordThread;
    private NativeRecordProcessor recordProcessor;
    private double vocalGain = 1.0;

    protected AudioRecordRecorderServiceImpl() {
    }

    @Override
    public void initMetaData() throws AudioConfigurationException {
        releaseAudioRecord();
        sampleRate = AudioConfig.sampleRate;
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSizeInBytes <= 0) {
            throw new AudioConfigurationException();
        }
        bufferSize = bufferSizeInBytes / 2;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseAudioRecord();
            throw new AudioConfigurationException();
        }
    }

    @Override
    public boolean initAudioRecorderProcessor() {
        recordProcessor = new NativeRecordProcessor();
        recordProcessor.initialize(bufferSize);
        return true;
    }

    @Override
    public boolean initDuetAudioRecorderProcessor() {
        recordProcessor = new NativeRecordProcessor();
        recordProcessor.initDuet(bufferSize);
        return true;
    }

    @Override
    public void destroyAudioRecorderProcessor() {
        if (recordProcessor != null) {
            recordProcessor.flushAudioBuffer();
            vocalGain = recordProcessor.readVocalGain();
            recordProcessor.release();
            recordProcessor = null;
        }
    }

    /**
     * Starting while already recording (a resume after a pause) keeps the running capture.
     */
    @Override
    public void start() throws StartRecordingException {
        if (isRecording) {
            return;
        }
        startRecorderRecord();
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] buffer = new short[bufferSize];
                while (isRecording) {
                    int read = readAudioBuffer(bufferSize, buffer);
                    NativeRecordProcessor processor = recordProcessor;
                    if (read > 0 && processor != null) {
                        processor.pushAudioBuffer(buffer, read);
                    }
                }
            }
        }, "AudioRecordRecorderThread");
        recordThread.start();
    }

    protected void startRecorderRecord() throws StartRecordingException {
        if (audioRecord == null) {
            throw new StartRecordingException();
        }
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            throw new StartRecordingException();
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new StartRecordingException();
        }
    }

    protected int readAudioBuffer(int size, short[] buffer) {
        AudioRecord record = audioRecord;
        return record != null ? record.read(buffer, 0, size) : -1;
    }

    @Override
    public void stop() {
        isRecording = false;
        try {
            if (recordThread != null) {
                recordThread.join();
                recordThread = null;
            }
        } catch (InterruptedException e) {
            AudioLogger.error("AudioRecordRecorderServiceImpl", "stop interrupted");
        }
        releaseAudioRecord();
    }

    private void releaseAudioRecord() {
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    @Override
    public void singByMe() {
        if (recordProcessor != null) {
            recordProcessor.singSolo();
        }
    }

    @Override
    public void singByOther() {
        if (recordProcessor != null) {
            recordProcessor.singWithOther();
        }
    }

    @Override
    public void singByTogether() {
        if (recordProcessor != null) {
            recordProcessor.singTogether();
        }
    }

    @Override
    public boolean isStart() {
        return isRecording;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public void enableInEarMonitoring(boolean enableInEarMonitoring) {
    }

    @Override
    public void setEarphoneVolume(float progress) {
    }

    @Override
    public double getRecordVolume() {
        NativeRecordProcessor processor = recordProcessor;
        return processor != null ? processor.readVocalDecibel() : 0;
    }

    @Override
    public void setAudioApi(int audioApi) {
    }

    @Override
    public double getVocalGain() {
        NativeRecordProcessor processor = recordProcessor;
        return processor != null ? processor.readVocalGain() : vocalGain;
    }
}
