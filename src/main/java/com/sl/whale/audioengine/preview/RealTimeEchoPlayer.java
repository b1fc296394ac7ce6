/*
 * Plays a vocal and accompaniment mix in real time. prepare() initialises the native merger and
 * sizes the buffer, and start() builds a streaming AudioTrack and launches a merge thread. play()
 * and pause() toggle the volatile playing flag that the thread polls; the thread pulls mixed
 * 16-bit stereo samples from the merger and writes them to the track until stopRequested is set or
 * the merger reports the end. stop() and seekTo() set stopRequested and join the thread before
 * touching the track again. seekOffset and offsetMillis shift the position derived from the
 * track's head, and the merger is destroyed only by release(), which is separate from stop().
 */
package com.sl.whale.audioengine.preview;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.preview.merger.MergeMusicInfo;
import com.sl.whale.audioengine.preview.merger.NativeRealTimeEchoMerger;
import com.sl.whale.audioengine.preview.merger.RealTimeEchoMerger;

/**
 * 实时混音播放.<br/>
 */
public class RealTimeEchoPlayer {
    // 声道配置
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;
    // 音频数据格式
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * A single merger serves the player's whole lifetime: it is reused across stop, start and
     * seek, and destroyed only in release().
     */
    private RealTimeEchoMerger merger = new NativeRealTimeEchoMerger();
    private AudioTrack audioTrack;
    private Thread mergeThread;

    // audio参数
    private int sampleRate = -1;
    /**
     * Length of the merge thread's short buffer and the size passed to AudioTrack; set by
     * prepare() and reused by each createAudioTrack().
     */
    private int bufferSize;

    /**
     * Read by the merge thread without locks, hence volatile; while it is false the thread idles
     * in 50 ms sleeps instead of reading the merger.
     */
    private volatile boolean playing = false;
    private volatile boolean paused = true;// 是否暂停
    /**
     * Passed straight to the AudioTrack constructor; it stays -1 until setStreamType() is called.
     */
    private int streamType = -1;

    // 是否请求停止播放
    private volatile boolean stopRequested = false;

    // 播放状态监听器
    private PlayerStatusListener statusListener = null;

    // 该音频的时长(毫秒)
    private int durationMillis = 0;
    // 用于seek后继续统计seek前的播放进度
    int seekOffset = 0;
    // 声音偏移(毫秒)
    int offsetMillis;


    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setStatusListener(PlayerStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * 准备播放和混音
     * @param outputSampleRate 输出采样率
     * @param offsetMs 声音偏移
     */
    public boolean prepare(MergeMusicInfo musicInfo, int outputSampleRate, int offsetMs, boolean isSave, int[] saveParams) {
        this.sampleRate = outputSampleRate;

        int minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);

        // Rounds the platform minimum up to the next multiple of 16, e.g. 3838 becomes 3840, while
        // 3840 is kept as is.
        bufferSize = minBufferSize;
        // 缓冲区buffersize调整为16的倍数
        while (bufferSize % 16 != 0) {
            bufferSize++;
        }
        // A negative init result aborts preparation, but sampleRate is already set, so
        // createAudioTrack() and seekTo() will still go ahead later.
        if (merger.init(musicInfo, bufferSize, offsetMs, isSave, saveParams) < 0) {
            return false;
        }

        durationMillis = merger.getTotalTimeMills();

        return true;

    }

    /**
     * 创建并启动混音和播放线程
     */
    public boolean start() {
        // Resets the flags so the new merge thread starts idle and only reads once play() sets
        // playing.
        playing = false;
        stopRequested = false;

        // The merge thread is launched even when the track reports STATE_UNINITIALIZED; in that
        // case the thread skips its writes.
        boolean result = createAudioTrack();
        startMergeThread();

        return result;
    }

    private void startMergeThread() {
        mergeThread = new Thread(new MergeThread(), "mergeThread");
        mergeThread.start();
    }

    // 创建AudioTrack
    private boolean createAudioTrack() {
        // A track is built only after prepare() has set a positive rate; otherwise false is
        // returned.
        if (sampleRate > 0) {
            audioTrack = new AudioTrack(streamType, sampleRate, CHANNEL_CONFIG,
                    AUDIO_FORMAT, bufferSize, AudioTrack.MODE_STREAM);
            return !(audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED);
        }
        return false;
    }

    public boolean isPlaying(){
        return playing;
    }

    /**
     * 开始播放
     */
    public void play(){
        AudioLogger.info("SongStudioConsumer", "ffthread " + "start");
        // Ignored until start() or seekTo() has produced an initialised track.
        if(audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED){
            return;
        }

        audioTrack.play();
        playing = true;
        paused = false;

    }

    /**
     * 暂停播放
     */
    public void pause(){
        if(audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED){
            return;
        }

        audioTrack.pause();
        playing = false;
        paused = true;
    }


    /**
     * 停止播放和混音
     */
    public void stop(){
        AudioLogger.info("SongStudioConsumer", "ffthread " + "stop");
        // Makes a second stop a no-op: once stopRequested is set, or clearReferences() has dropped
        // the track, later calls return at once.
        if(stopRequested || audioTrack == null){
            return;
        }

        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.stop();
        }

        // stopRequested must be set before the join, since the merge thread leaves its loop only
        // after seeing it; the track is released after the thread exits, so its last write
        // finishes before release.
        stopRequested = true;
        playing = false;
        paused = false;

        try {
            if (mergeThread != null) {
                mergeThread.join();
                mergeThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.release();
        }

        // Dropping the references makes play(), pause() and getPlaybackPosition() no-ops until
        // start() or seekTo() builds a new track.
        clearReferences();
    }

    private void clearReferences(){
        mergeThread = null;
        audioTrack = null;

    }

    /**
     * 释放资源
     */
    public void release() {
        AudioLogger.info("SongStudioConsumer", "ffthread " + "release");
        // Does not stop the merge thread or the track; the playback controller calls stop() before
        // this.
        merger.destroy();
    }

    /**
     * 设置人声特效
     */
    public void setAudioEffect(int type){
        merger.setAudioEffect(type);
    }

    /**
     * 设置人声音量
     */
    public void setAudioVolume(float volume) {
        merger.setAudioVolume(volume);
    }

    /**
     * 设置伴奏音量
     */
    public void setAccompanyVolume(float volume) {
        merger.setAccompanyVolume(volume);
    }

    /**
     * 获取音频时长
     */
    public int getDuration() {
        return durationMillis;
    }

    /**
     * 调整进度
     * @param positionMs 开始播放时间点
     */
    public void seekTo(long positionMs){
        AudioLogger.info("SongStudioConsumer", "ffthread " + "seekToPosition, position : " + positionMs);
        // 还未准备好
        if (sampleRate < 0) {
            return;
        }
        // 先关闭当前播放和混音
        stopPlayback();
        // 创建AudioTrack
        createAudioTrack();

        // 通知调整进度
        int actualPos = merger.seekTo((int) positionMs);
        // This must come after stopPlayback(), because the exiting merge thread zeroes seekOffset.
        // E.g. seeking to 30000 when the merger lands on 29980 makes later positions count from
        // 29980.
        seekOffset = actualPos;

        // 从关闭的状态重启mergeThread和audiotrack
        stopRequested = false;
        startMergeThread();
        // stopPlayback() leaves playing untouched, so a seek during playback resumes at once,
        // while a paused player stays paused with its fresh thread idling.
        if (playing) {
            this.play();
        }
    }


    /**
     * 混音到目标文件,不送达audioTrack
     */
    public void mergeToFile() {
        // stop() acts only if a track exists; when start() was never called, as in the merger
        // controller, it returns at once and mergeMusic() runs on the prepared merger.
        stop();
        merger.mergeMusic();
    }

    /**
     * Like stop(), but with no early-return guard; it keeps the playing and paused flags and
     * leaves the released track referenced until seekTo() replaces it.
     */
    private void stopPlayback() {
        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.stop();
        }
        stopRequested = true;
        try {
            if (mergeThread != null) {
                mergeThread.join();
                mergeThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.release();
        }
    }

    /**
     * 设置延迟
     * @param offsetMs 计算播放进度时在播放时间点上加上这个值
     */
    public void setVocalOffset(float offsetMs){
        // The fractional part is dropped for position reporting while the merger receives the full
        // float, e.g. 12.7 ms is reported as 12.
        offsetMillis = (int)offsetMs;
        merger.moveAudioTrack(offsetMs);
    }

    /**
     * 获取当前播放时间点(毫秒)
     */
    public int getPlaybackPosition() {
        int result = 0;
        try {
            if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                // Head position in frames times 1000, divided by the rate, gives milliseconds,
                // computed in long to avoid int overflow. E.g. 96000 frames at 48000 Hz is 2000
                // ms; a seekOffset of 5000 and an offsetMillis of 100 bring it to 7100.
                result = ((int) ((audioTrack.getPlaybackHeadPosition() * 1000L) / sampleRate));
                // 需要再加上跳转播放的时间
                result += seekOffset;
                result+=offsetMillis;
            }
        } catch (Throwable e) {

        }
        // Returns 0 when there is no usable track or the track threw.
        return result;
    }

    /**
     * 混音进度
     * @return 进度百分比
     */
    public int getMergeProgress() {
        return merger.getMergeProgress();
    }

    // 混音和音频播放线程
    class MergeThread implements Runnable {
        /**
         * Allocated to bufferSize on each run and cleared on exit, so each thread has its own
         * buffer.
         */
        private short[] nioBuffer;

        @Override
        public void run() {
            int readLen = 0;

            AudioLogger.info("SongStudioConsumer", "ffthread in MergeThread");
            int totalSampleCount = 0;
            try {
                nioBuffer = new short[bufferSize];

                // Loop order: check for stop, idle while not playing, read, then check for stop
                // again so a stop requested during the read skips the write. After that it retries
                // on -2, writes non-negative counts and finishes on any other negative.
                while (true) {
                    if (stopRequested) {
                        break;
                    }

                    if (!playing) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    readLen = merger.readSamples(nioBuffer);// 实现混音的核心调用
                    if (stopRequested) {
                        break;
                    }

                    if (readLen == -2) { // -2 时稍后重试
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    if (readLen >= 0) {
                        totalSampleCount += readLen;
                        if (audioTrack != null && audioTrack.getState()!=AudioTrack.STATE_UNINITIALIZED) {
                            audioTrack.write(nioBuffer, 0, readLen);// 音频播放
                        }
                    } else {
                        // Completion is reported only when the end came from the merger, not from
                        // a stop; the callback runs on this merge thread.
                        if (stopRequested == false && statusListener != null) {
                            // 播放完毕
                            statusListener.onCompletion();
                        }
                        break;
                    }
                }

                // Runs after every normal loop exit, whether by stop or by end of data; this reset
                // of seekOffset is why seekTo() stores the new offset only after joining this
                // thread.
                merger.stopReadSamples();
                seekOffset = 0;
            } catch (Error e) {
                e.printStackTrace();
            }

            nioBuffer = null;
            AudioLogger.info("SongStudioConsumer", "ffthread out MergeThread, totalSampleCount = " + totalSampleCount);
        }
    }

    interface OnPreparedListener {
        void onPrepared(RealTimeEchoPlayer player);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(RealTimeEchoPlayer player, int percent);
    }

    /**
     * onCompletion is called from the merge thread and onPlaying from the playback controller's
     * timer; the controllers raise onError.
     */
    public interface PlayerStatusListener {
        /**
         * 播放进度变化
         *
         * @param positionMs  毫秒
         */
        void onPlaying(long positionMs, long durationMs, boolean isPlaying);

        /**
         * 播放完毕
         */
        void onCompletion();

        /**
         * 播放出错
         */
        void onError(int errCode);
    }
}
