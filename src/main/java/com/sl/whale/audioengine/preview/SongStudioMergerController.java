/*
 * Mixes a vocal PCM file and an accompaniment PCM file into an output file without audio output.
 * setDataSource() stores the paths and rate. mergeMusicAsync() prepares the player once, applies
 * the stored effect, volumes and offset, and asks the player to merge. A 50 ms timer then polls
 * merge progress to drive the listener until it reaches 100. destroy() cancels the timer and
 * releases the player, after which getProgress() reports 100.
 */
package com.sl.whale.audioengine.preview;

import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.preview.merger.MergeMusicInfo;

import java.util.Timer;
import java.util.TimerTask;

public class SongStudioMergerController {
    private RealTimeEchoPlayer player; // 混音播放器

    private String vocalPcmPath;
    private String accompanyPcmPath;
    private String mergedFilePath;

    private Timer mergeTimer;
    private TimerTask mergeTimerTask;

    private boolean prepared; // 是否准备完毕
    private OnMergeListener listener = null; // 合并监听器

    // 参数
    private int sampleRate = 48000; // 采样率
    /**
     * -1 marks the effect and both volumes as unset, so prepare() leaves the merger's defaults in
     * place.
     */
    private int audioEffect = -1;
    private float accompanyVolume = -1;
    private float vocalVolume = -1;

    /**
     * Last progress reported to the listener; starting at -1 means the first reading, even 0, is
     * reported.
     */
    private int progress = -1;

    private float vocalOffset = 0; // 音轨偏移

    /**
     * 构造函数
     *
     * @param audioEffect       音效
     * @param accompanyVolume   伴奏音量
     * @param vocalVolume       人声音量
     * @param vocalOffsetMillis 人声偏移量(毫秒)
     */
    public SongStudioMergerController(int audioEffect, float accompanyVolume, float vocalVolume, long vocalOffsetMillis) {
        this.audioEffect = audioEffect;
        this.accompanyVolume = accompanyVolume;
        this.vocalVolume = vocalVolume;
        this.vocalOffset = vocalOffsetMillis;

        // 初始化player
        player = new RealTimeEchoPlayer();
    }

    /**
     * 设置源数据
     *
     * @param vocalPath         人声文件路径
     * @param accompanyPath     伴奏文件路径
     * @param outputPath        输出文件路径
     * @param recorderSampleRate 采样率
     */
    public boolean setDataSource(String vocalPath, String accompanyPath, String outputPath, int recorderSampleRate) {
        AudioLogger.info("SongStudioMergerController ", "ffthread setDataSource vocalPcmPath : "
                + vocalPath + ", accompanyPcmPath : " + accompanyPath + ", mergedFilePath : " + outputPath);
        this.vocalPcmPath = vocalPath;
        this.accompanyPcmPath = accompanyPath;
        this.mergedFilePath = outputPath;
        // Non-positive rates keep the 48000 default.
        if (recorderSampleRate > 0)
            this.sampleRate = recorderSampleRate;
        return true;
    }

    private boolean prepare(boolean isSave, int[] saveParams) {
        MergeMusicInfo musicInfo = new MergeMusicInfo(accompanyPcmPath, vocalPcmPath, mergedFilePath,
                sampleRate, null);
        // The same rate serves as input and output rate, with no initial offset; vocalOffset is
        // applied afterwards through setVocalOffset() even when it is 0.
        boolean isInit = player.prepare(musicInfo, sampleRate, 0, isSave, saveParams);
        if (isInit) {
            if (audioEffect != -1) {
                player.setAudioEffect(audioEffect);
            }

            if (accompanyVolume != -1) {
                player.setAccompanyVolume(accompanyVolume);
            }

            if (vocalVolume != -1) {
                player.setAudioVolume(vocalVolume);
            }
            player.setVocalOffset(vocalOffset);
        }

        return isInit;
    }

    /**
     * 合并音乐到该源数据的输出文件
     */
    public void mergeAsync(OnMergeListener listener) {
        // Plain merge: save mode off, with empty save parameters.
        mergeMusicAsync(listener, false, new int[0]);
    }

    /**
     * 合并音乐到该源数据的输出文件
     */
    public void mergeMusicAsync(OnMergeListener listener, boolean isSave, int[] saveParams) {
        AudioLogger.info("SongStudioMergerController ", "ffthread mergeMusicAsync, mIsPrepared : " + prepared);
        // Preparation runs until it first succeeds; after a failure, the next call tries again.
        if (!prepared) {
            prepared = prepare(isSave, saveParams);
        }

        if (!prepared) {
            AudioLogger.error("SongStudioMergerController ", "ffthread mergeMusicAsync NOT prepared");
            if (listener != null) {
                // Error -2 reports failed preparation; the listener is not stored, so no progress
                // callbacks follow.
                listener.onError(-2);
            }
        }else {
            this.listener = listener;
            if(player != null){
                // This class never starts the player, so the player's stop() returns at once and
                // only the merger's file merge runs.
                player.mergeToFile();
            }
            startProgressTimer();
        }
    }

    // 开始合并进度计时器
    private synchronized void startProgressTimer() {
        // Cancels any earlier timer so repeated merges never run two pollers; synchronized because
        // the timer thread itself calls cancelTimers().
        cancelTimers();
        mergeTimer = new Timer();
        mergeTimerTask = new TimerTask() {
            @Override
            public void run() {
                int progressNum = getProgress();
                // At 100 or more the listener gets onCompletion, and the timer cancels itself from
                // within its own task.
                if (progressNum >= 100) {
                    // 合并结束
                    if (listener != null) {
                        AudioLogger.info("SongStudioMergerController ", "ffthread onCompletion");
                        listener.onCompletion();
                    }
                    cancelTimers();
                } else {
                    // Intermediate values are passed on only when they change, e.g. readings 10,
                    // 10, 12 produce two callbacks.
                    if (progress != progressNum) {
                        progress = progressNum;
                        if (listener != null) {
                            AudioLogger.info("SongStudioMergerController ", "ffthread progress : " + progress);
                            listener.onUpdateProgress(progress);
                        }
                    }
                }
            }
        };
        mergeTimer.schedule(mergeTimerTask, 0, 50);
    }

    // 取消计时器
    private synchronized void cancelTimers() {
        AudioLogger.info("SongStudioMergerController ", "cancelMergeTimer");
        if (mergeTimer != null) {
            mergeTimer.cancel();
            mergeTimer = null;
        }
        if (mergeTimerTask != null) {
            mergeTimerTask.cancel();
            mergeTimerTask = null;
        }

    }

    /**
     * 获取合并进度
     */
    public int getProgress() {
        // A local copy stops a concurrent destroy() from nulling the player between the check and
        // the call; with no player the merge counts as finished, so a running timer completes.
        RealTimeEchoPlayer current = player;
        if(current != null){
            return current.getMergeProgress();
        } else {
            return 100;
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        AudioLogger.info("SongStudioMergerController ", "ffthread " + "destroy");
        // The timer is cancelled first so it cannot poll a player that is being released.
        cancelTimers();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * 合并完成回调接口
     */
    public interface OnMergeListener {
        /**
         * 进度更新
         */
        void onUpdateProgress(int percent);

        /**
         * 处理结束
         */
        void onCompletion();

        void onError(int errorCode);
    }
}
