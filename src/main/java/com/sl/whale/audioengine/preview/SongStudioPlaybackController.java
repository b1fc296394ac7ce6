/*
 * Drives live preview playback of the vocal and accompaniment mix on the music stream. Preparation
 * builds the player if needed, wraps the caller's status listener to record completion, and
 * prepares and starts the player with its merge thread idle. It then applies the stored effect,
 * volume and offset settings. play() prepares lazily, clears the completed flag and restarts a 40
 * ms timer that reports position, duration and playing state until completion. stop() clears
 * prepared, so the next play() prepares again, reusing the player until destroy() drops it.
 */
package com.sl.whale.audioengine.preview;

import android.media.AudioManager;

import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.preview.merger.MergeMusicInfo;

import java.util.Timer;
import java.util.TimerTask;

public class SongStudioPlaybackController {
    private RealTimeEchoPlayer player; // 混音播放器

    private String vocalPcmPath;
    private String accompanyPcmPath;
    private String mergedFilePath;

    private Timer progressTimer;
    private TimerTask progressTask;

    /**
     * Added to both the reported position and the duration.
     */
    private int seekOffset = 0;
    /**
     * Set from the merge thread on completion and read by the timer thread to stop progress
     * reports; cleared by play().
     */
    private boolean completed = false;
    private boolean prepared = false;

    // 参数
    private int sampleRate = 48000; // 采样率
    /**
     * -1 means unset, and prepareInternal() skips passing it on.
     */
    private int audioEffect = -1;
    private float accompanyVolume = -1;
    private float vocalVolume = -1;

    private float vocalOffset = 0; // 音轨偏移

    private RealTimeEchoPlayer.PlayerStatusListener statusListener = null;

    /**
     * 设置源数据
     * @param vocalPath         人声文件路径
     * @param accompanyPath     伴奏文件路径
     * @param outputPath        输出文件路径
     * @param recorderSampleRate 采样率
     */
    public boolean setDataSource(String vocalPath, String accompanyPath, String outputPath, int recorderSampleRate, RealTimeEchoPlayer.PlayerStatusListener listener) {
        AudioLogger.info("SongStudioPlaybackController", "ffthread setDataSource vocalPcmPath : "
                + vocalPath + ", accompanyPcmPath : " + accompanyPath + ", mergedFilePath : " + outputPath + ", recorderSampleRate:"+recorderSampleRate);
        this.vocalPcmPath = vocalPath;
        this.accompanyPcmPath = accompanyPath;
        this.mergedFilePath = outputPath;
        // Non-positive rates keep the 48000 default.
        if (recorderSampleRate > 0)
            this.sampleRate = recorderSampleRate;

        this.statusListener = listener;
        return true;
    }

    public boolean prepare(){
        return prepareInternal(false, new int[0]);
    }

    public boolean prepareWithOptions(int[] saveParams) {
        // Save mode, with a null array replaced by an empty one.
        return prepareInternal(true, saveParams == null? new int[0]: saveParams);
    }

    private boolean prepareInternal(boolean isSave, int[] saveParams){
        AudioLogger.info("SongStudioPlaybackController", "ffthread prepare, mIsPrepared : " + prepared);
        // The player survives stop() and is rebuilt only after destroy() nulls it.
        if(player == null) {
            // 初始化player
            player = new RealTimeEchoPlayer();
            player.setStreamType(AudioManager.STREAM_MUSIC); // 使用媒体音量
        }

        if (!prepared) {
            // A new wrapper is installed on each preparation so completion also sets the completed
            // flag; the caller's listener is read at callback time, so a listener from a later
            // setDataSource() is used.
            player.setStatusListener(new RealTimeEchoPlayer.PlayerStatusListener() {
                @Override
                public void onPlaying(long currentPosition, long duration, boolean isPlaying) {
                    if(statusListener != null){
                        statusListener.onPlaying(currentPosition, duration, isPlaying);
                    }
                }

                @Override
                public void onCompletion() {
                    completed = true;
                    if(statusListener != null){
                        statusListener.onCompletion();
                    }
                }

                @Override
                public void onError(int errCode) {
                    if(statusListener != null){
                        statusListener.onError(errCode);
                    }
                }
            });

            MergeMusicInfo musicInfo = new MergeMusicInfo(accompanyPcmPath, vocalPcmPath, mergedFilePath,
                    sampleRate, null);

            // On success, start() creates the track and the idle merge thread; prepared follows
            // the track's creation result, e.g. an uninitialised track leaves prepared false while
            // the thread still runs.
            boolean isInit = player.prepare(musicInfo, sampleRate, 0, isSave, saveParams);
            if (isInit) {
                prepared = player.start();
            }

            // Stored settings are passed to the player after the attempt whatever its result, but
            // an offset of 0 is not passed on.
            if (audioEffect != -1) {
                player.setAudioEffect(audioEffect);
            }

            if (accompanyVolume != -1) {
                player.setAccompanyVolume(accompanyVolume);
            }

            if (vocalVolume != -1) {
                player.setAudioVolume(vocalVolume);
            }

            if(vocalOffset != 0){
                player.setVocalOffset(vocalOffset);
            }
        }

        // Error -2 reports failed preparation, including when a retry from play() fails.
        if (!prepared) {
            if (statusListener != null) {
                statusListener.onError(-2);
            }
        }

        return prepared;
    }

    /**
     * 开始播放混音操作
     */
    public void play() {
        AudioLogger.info("SongStudioPlaybackController", "ffthread play mIsPrepared : "
                + prepared + ", mIsPlaying : " + isPlaying());

        // Lazy preparation; if it fails, play() does nothing further.
        if (!prepared) {
            prepare();
        }

        if (prepared) {
            completed = false;
            // The timer restarts on every play, even when already playing, and the cancel inside
            // keeps it from being duplicated.
            startProgressTimer();

            try {
                // 在播放状态则不启动
                if (player != null && !player.isPlaying()) {
                    player.play();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void pause(){
        AudioLogger.info("SongStudioPlaybackController", "ffthread pause");
        try {
            // 播放状态则调用暂停
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止实时混音并播放
     */
    public void stop() {
        AudioLogger.info("SongStudioPlaybackController", "ffthread stop");

        try {
            if (player != null) {
                player.stop();
                // The next preparation installs a fresh wrapper in place of the cleared listener.
                player.setStatusListener(null);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Clearing prepared makes the next play() or prepare() run the full preparation again,
        // including merger init.
        prepared = false;
        cancelTimers();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        AudioLogger.info("SongStudioPlaybackController", "ffthread destroy");
        // stop() must come first so the merge thread has exited before the merger is released.
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * 是否正在播放混音去的音频数据
     */
    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    /**
     * 获取当前的播放时间点
     */
    public long getCurrentPosition() {
        int result = 0;
        try {
            if (player != null) {
                // The player's value already includes its seek offset and vocal offset; this adds
                // the controller's own seekOffset on top.
                result = player.getPlaybackPosition() + seekOffset;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取音频时长
     */
    public long getDuration() {
        try {
            if(player != null){
                // Duration is the merger's total time plus the controller's seekOffset.
                return player.getDuration() + seekOffset;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 设置音效类型
     */
    public void setAudioEffect(int effectType) {
        AudioLogger.info("SongStudioPlaybackController", "ffthread setAudioEffect type : " + effectType);
        this.audioEffect = effectType;
        // Passed on only while prepared; otherwise the stored value is applied by the next
        // preparation, as with the other setters.
        if (player != null && prepared) {
            player.setAudioEffect(effectType);
        }
    }

    /**
     * 设置伴奏音量
     */
    public void setAccompanyVolume(float volume) {
        AudioLogger.info("SongStudioPlaybackController", "ffthread setAccompanyVolume volume : " + volume);
        this.accompanyVolume = volume;
        if (player != null && prepared) {
            player.setAccompanyVolume(volume);
        }
    }

    /**
     * 设置人声音量
     */
    public void setVocalVolume(float volume) {
        AudioLogger.info("SongStudioPlaybackController", "ffthread setVocalVolume volume : " + volume);
        this.vocalVolume = volume;
        if (player != null && prepared) {
            player.setAudioVolume(volume);
        }
    }

    /**
     * 设置人声偏移
     */
    public void setVocalOffset(long offsetMillis) {
        AudioLogger.info("SongStudioPlaybackController", "ffthread setVocalOffset offset : " + offsetMillis);
        // The long is stored as a float; the player truncates it to int for position reporting.
        this.vocalOffset = offsetMillis;
        if(player != null && prepared){
            player.setVocalOffset(offsetMillis);
        }
    }

    /**
     * 调整到给定的位置
     */
    public void seekTo(long positionMs) {
        AudioLogger.info("SongStudioPlaybackController", "ffthread seekToPosition positionMs : " + positionMs);
        // Ignored before preparation; the player then rebuilds its track and merge thread at the
        // new position, keeping its play or pause state.
        if(player != null && prepared){
            player.seekTo(positionMs);
        }
    }

    // 开始播放进度计时器
    private void startProgressTimer() {
        // 先取消之前的计时器,避免重复播放时计时器泄漏
        cancelTimers();
        progressTimer = new Timer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // 播放器状态更新
                if (null != statusListener && !completed) {
                    // Runs on the timer thread every 40 ms; completion, set by the merge thread,
                    // stops the reports but not the timer.
                    statusListener.onPlaying(getCurrentPosition(), getDuration(), isPlaying());
                }
            }
        };
        progressTimer.schedule(progressTask, 0, 40);
    }

    // 取消计时器
    private void cancelTimers() {
        AudioLogger.info("SongStudioPlaybackController", "cancelMergeTimer");
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

}
