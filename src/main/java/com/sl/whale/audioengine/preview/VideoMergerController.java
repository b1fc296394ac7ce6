/*
 * Runs a merge of a video and an audio file through VideoMerger and reports its progress to a
 * listener. init() stores the listener and passes the paths on, start() starts the merge and a 50
 * ms polling timer, and stop() halts the merger and cancels the timer. The timer reports changed
 * progress values and, at 100 or more, calls onCompletion once before cancelling itself.
 */
package com.sl.whale.audioengine.preview;

import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.videoengine.videomerger.VideoMerger;

import java.util.Timer;
import java.util.TimerTask;

public class VideoMergerController {
    private Timer progressTimer;
    private TimerTask progressTask;

    private VideoMerger merger;

    private OnMergeListener listener;

    /**
     * Last reported progress; starting at 0 means a reading of 0 is never passed on.
     */
    private int progress = 0;

    public VideoMergerController(){
        merger = new VideoMerger();
    }

    public void init(String videoPath, String audioPath, String outputPath, OnMergeListener listener) {
        this.listener = listener;
        merger.init(videoPath, audioPath, outputPath);
    }

    public void start(){
        merger.start();
        startProgressTimer();
    }

    public void stop(){
        merger.stop();
        cancelTimers();
    }

    // 开始合并进度计时器
    private void startProgressTimer() {
        progressTimer = new Timer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                int progressNum = merger.getMergeProgress();
                // Completion cancels the timer from inside its own task, so onCompletion fires
                // once per timer.
                if (progressNum >= 100) {
                    // 合并结束
                    if (listener != null) {
                        AudioLogger.info("VideoMergerController", "ffthread onCompletion");
                        listener.onCompletion();
                    }
                    cancelTimers();
                } else {
                    // Only changes are passed on, e.g. readings 5, 5, 7 produce two callbacks.
                    if (progress != progressNum) {
                        progress = progressNum;
                        if (listener != null) {
                            AudioLogger.info("VideoMergerController", "ffthread progress : " + progress);
                            listener.onUpdateProgress(progress);
                        }
                    }
                }
            }
        };
        progressTimer.schedule(progressTask, 0, 50);
    }

    // 取消计时器
    private synchronized void cancelTimers() {
        AudioLogger.info("VideoMergerController", "cancelMergeTimer");
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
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
