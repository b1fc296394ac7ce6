/*
 * Captures mono 16-bit PCM through AudioRecord on a background thread and passes each chunk to an
 * AudioEncoder, while tracking the byte count, the peak amplitude and an optional raw dump.
 * setOutputPath must run first: it stores the target path and builds the AudioRecord. start then
 * creates a fresh encoder, opens recording and launches RecordThread, which loops on the volatile
 * recording flag and reads through readAudio. stop clears that flag, joins the thread and releases
 * both recorder and encoder, so a later start needs setOutputPath again to rebuild the recorder.
 */
package com.sl.whale.audioengine.audiorecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.sl.whale.audioengine.audioencoder.AudioEncoder;
import com.sl.whale.audioengine.recording.exception.AudioConfigurationException;
import com.sl.whale.audioengine.recording.exception.StartRecordingException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {

    private int audioSource = 1;
    protected AudioRecord audioRecord;
    /**
     * Public and static, so a fall back to 16000 in initAudioRecord carries over to every later
     * instance and to getRecordedMillis and the encoder.
     */
    public static int sampleRate = 48000;
    private Thread recordThread;
    private int bufferSize = 0;
    /**
     * Volatile because the caller thread writes it in start and stop while RecordThread polls it.
     */
    private volatile boolean recording = false;
    private int bytesRecorded = 0;
    /**
     * Written by RecordThread and read and reset by getMaxAmplitude on another thread.
     */
    private volatile int maxAmplitude = 0;
    private String dumpFilePath = "/sdcard/xrecoreded.pcm";
    private boolean saveToFile = false;
    private FileOutputStream outputStream = null;

    /**
     * Tears down any previous recorder and encoder, then asks for the minimum buffer at the
     * current sampleRate and builds a recorder of exactly that size; the same bufferSize later
     * sizes RecordThread's read array.
     */
    private void initAudioRecord() throws AudioConfigurationException {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (audioEncoder != null) {
            audioEncoder.destroy();
            audioEncoder = null;
        }
        try {
            bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(audioSource, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fall back to 16 kHz when the recorder could not be initialized
        if (audioRecord == null || audioRecord.getState() != 1) {
            try {
                sampleRate = 16000;
                bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(audioSource, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Throws only when both attempts left no recorder in state 1; setOutputPath catches this
        // and only logs it, so the failure shows up later when start returns -1.
        if (!(audioRecord != null && audioRecord.getState() == 1)) {
            throw new AudioConfigurationException();
        }
    }

    /**
     * The encoder is initialized with the current sampleRate and outputPath before recording
     * opens, and recording is set true before the thread starts so its loop does not exit at once.
     */
    private void startWithOutput(String outputPath) throws StartRecordingException {
        if (recording) {
            stop();
        }
        // Resets the counter behind getRecordedMillis and getDecibel.
        bytesRecorded = 0;
        audioEncoder = new AudioEncoder();
        if (audioEncoder.init(1048576, 1, sampleRate, outputPath) < 0) {
            throw new StartRecordingException();
        }
        if (audioRecord == null || audioRecord.getState() != 1) {
            throw new StartRecordingException();
        }
        try {
            audioRecord.startRecording();
        } catch (Exception ex) {
            throw new StartRecordingException();
        }
        recording = true;
        recordThread = new Thread(new RecordThread(), "RecordThread");
        try {
            recordThread.start();
        } catch (Exception ex) {
            throw new StartRecordingException();
        }
    }

    /**
     * Returns 0 on success and -1 when any start step threw, using the path stored by
     * setOutputPath.
     */
    public int start() {
        try {
            startWithOutput(outputPath);
            return 0;
        } catch (StartRecordingException ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Clearing the flag and then joining lets RecordThread finish its current read and close the
     * dump file before release stops and frees the AudioRecord it reads from.
     */
    public void stop() {
        try {
            if (audioRecord != null) {
                recording = false;
                try {
                    if (recordThread != null) {
                        recordThread.join();
                        recordThread = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts any range and returns 0 without acting; the three setters below likewise do nothing.
     */
    public int prepare(long start, long end) {
        return 0;
    }

    public void setEarMonitorEnabled(boolean enable) {
    }

    public void setLowLatencyEnabled(boolean low) {
    }

    public void setPlaybackEnabled(boolean enable) {
    }

    private String outputPath;

    /**
     * Must be called before start, and again after each stop, because it is what creates the
     * AudioRecord that release discards.
     */
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        try {
            initAudioRecord();
        } catch (AudioConfigurationException ex) {
            ex.printStackTrace();
        }
    }

    private void release() {
        if (audioRecord.getState() == 1) {
            audioRecord.stop();
        }
        audioRecord.release();
        audioRecord = null;
        if (audioEncoder != null) {
            audioEncoder.destroy();
        }
        audioEncoder = null;
    }

    /**
     * Reads up to bufferSize bytes; a positive count is added to bytesRecorded and scanned as
     * little-endian 16-bit samples, e.g. bytes 0x00 0x80 form (short)0x8000 = -32768, giving
     * amplitude 32768. An odd trailing byte is skipped by the i + 1 < ret bound, and zero or
     * negative results change nothing and are returned as is.
     */
    protected int readAudio(int bufferSize, byte[] data) {
        int ret = 0;
        if (audioRecord != null) {
            ret = audioRecord.read(data, 0, bufferSize);
            if (ret > 0) {
                bytesRecorded += ret;
                for (int i = 0; i + 1 < ret; i += 2) {
                    maxAmplitude = Math.max(maxAmplitude, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
                }
            }
        }
        return ret;
    }

    public int getRecordedMillis() {
        // Bytes per second is sampleRate × 1 channel × 2 bytes, and 1000L widens to long so
        // bytesRecorded × 1000 cannot overflow int; e.g. 96000 bytes at 48000 Hz give 96000 × 1000
        // / 96000 = 1000 ms.
        return (int) (bytesRecorded * 1000L / (sampleRate * 1 * 2));
    }

    private AudioEncoder audioEncoder;

    /**
     * The largest absolute 16-bit sample read since the previous call.
     */
    public int getMaxAmplitude() {
        int amplitude = maxAmplitude;
        maxAmplitude = 0;
        return amplitude;
    }

    /**
     * Returns 0 when no encoder exists or nothing has been read yet, otherwise the encoder's
     * current level.
     */
    public double getDecibel() {
        if (audioEncoder == null || bytesRecorded == 0) {
            return 0;
        }
        return audioEncoder.getCurrentDb();
    }

    /**
     * Runs on the thread started by startWithOutput; the dump file opens only when saveToFile is
     * set, and a failed open leaves outputStream null so the loop skips dumping.
     */
    class RecordThread implements Runnable {

        @Override
        public void run() {
            if (saveToFile) {
                try {
                    outputStream = new FileOutputStream(dumpFilePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            byte[] data = new byte[bufferSize];
            while (recording) {
                int ret = readAudio(bufferSize, data);
                if (ret > 0) {
                    if (outputStream != null) {
                        try {
                            outputStream.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (audioEncoder != null) {
                        // Only the ret bytes actually read are encoded.
                        audioEncoder.encode(data, ret);
                    }
                }

            }
            // Reached once stop has cleared recording and the last read has returned.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
        }
    }
}
