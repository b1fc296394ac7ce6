package com.sl.whale.audioengine.recording.service;

/**
 * Player side of a recording session; implementations come from PlayerServiceFactory.
 */
public interface PlayerService {

    /**
     * 更新播放进度
     */
    int UPDATE_PLAY_VOICE_PROGRESS = 730;

    /**
     * 设置一个片段给播放器播放
     *
     * @param filePath             本地已下载的音乐文件路径
     * @param startOffsetTimeMills 播放起始时间
     * @param endOffsetTimeMillis  播放结束时间
     * @return 是否成功初始化播放器
     */
    boolean setAudioDataSourceFromPosition(String filePath,
                                           long startOffsetTimeMills, long endOffsetTimeMillis);

    /**
     * 设置一个片段给播放器播放
     *
     * @param accompanyFilePath    伴奏文件路径
     * @param vocalFilePath        原唱人声文件路径
     * @param startOffsetTimeMills 播放起始时间
     * @param endOffsetTimeMillis  播放结束时间
     * @return 是否成功初始化播放器
     */
    boolean setAudioDataSourceFromPosition(String accompanyFilePath, String vocalFilePath,
                                           long startOffsetTimeMills, long endOffsetTimeMillis);

    /**
     * 合唱播放
     *
     * @param accompanyFilePath    伴奏文件路径
     * @param originalSongPath     原唱文件路径
     * @param startOffsetTimeMills 起始时间
     * @param endOffsetTimeMillis  结束时间
     * @param firstVoice           主音
     * @param secondVoice          副音
     * @return 是否成功初始化播放器
     */
    boolean setDuetAudioDataSourceFromPosition(String accompanyFilePath, String originalSongPath,
                                               long startOffsetTimeMills, long endOffsetTimeMillis, int firstVoice, int secondVoice);

    /**
     * The AudioTrack implementation returns -1 when it has no player.
     */
    int getAccompanySampleRate();

    boolean isPlaying();

    /**
     * Times are in milliseconds; the AudioTrack implementation only seeks while paused and returns
     * 0 otherwise.
     */
    long seekToPosition(long seekToSentenceStarTimeMills, long delayTimeMills);

    void start();

    void pause();

    void stop();

    /**
     * 设置歌曲标识 （原唱/伴唱）
     *
     * @param musicSourceFlag 歌曲标识
     */
    void setMusicSourceFlag(MusicSourceFlag musicSourceFlag);

    /**
     * 获得当前播放的位置
     *
     * @return 播放位置（毫秒）
     */
    int getPlayerCurrentTimeMills();

    void setVolume(float accompanyVolume, float vocalVolume);

    /**
     * singByMe, singByOther and singByTogether switch the duet singing mode; DuetRecordingStudio
     * calls the matching recorder method first.
     */
    void singByMe();

    void singByOther();

    void singByTogether();

    /**
     * 播放器准备就绪
     */
    interface OnPreparedListener {
        void onPrepared();
    }

    /**
     * 播放完毕
     */
    interface OnCompletionListener {
        void onCompletion();
    }

    /**
     * The AudioTrack implementation calls this from its decode thread, only when playback ends on
     * its own rather than through stop.
     */
    void setOnCompletionListener(OnCompletionListener listener);

}
