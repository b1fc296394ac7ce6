/*
 * Duet variant of CommonRecordingStudio: it sets up the duet recorder processor with in-ear
 * monitoring off, opens the player on the accompaniment and original song together with two voice
 * ints, and reports completion once. selectMySelfSing, selectAnotherSing and selectTogetherSing
 * switch recorder and player to the same sing mode, and turn monitoring on only when the user
 * sings.
 */
package com.sl.whale.audioengine.recording.duet;

import android.content.Context;

import com.sl.whale.audioengine.recording.CommonRecordingStudio;
import com.sl.whale.audioengine.recording.RecordingImplType;
import com.sl.whale.audioengine.recording.exception.InitPlayerFailException;
import com.sl.whale.audioengine.recording.exception.InitRecorderFailException;
import com.sl.whale.audioengine.recording.exception.RecordingStudioException;
import com.sl.whale.audioengine.recording.service.PlayerService;
import com.sl.whale.lyric.model.LyricLine;

import java.util.List;

public class DuetRecordingStudio extends CommonRecordingStudio {

    /**
     * Both stay 0 until setDuetVoices or setDuetPitchLevel runs. They are read when the player
     * source is set, so they must be set before that.
     */
    private int firstVoice;
    private int secondVoice;

    public DuetRecordingStudio(Context context, RecordingImplType recordingImplType, boolean inEarMonitoring) {
        super(context, recordingImplType, inEarMonitoring);
    }

    public void setDuetVoices(int firstVoice, int secondVoice) {
        this.firstVoice = firstVoice;
        this.secondVoice = secondVoice;
    }

    /**
     * The partner's pitch level as the main voice, and the count of lyric lines sung at the take's
     * start as the second.
     */
    public void setDuetPitchLevel(int pitchLevel, List<LyricLine> lines) {
        // A null list throws NullPointerException; an empty list passes 0 as the second voice.
        setDuetVoices(pitchLevel, lines.size());
    }

    @Override
    protected void initRecorderProcessor() throws RecordingStudioException {
        recorderService.initMetaData();
        // Processor init comes after initMetaData, and a false result is turned into
        // InitRecorderFailException.
        if (!recorderService.initDuetAudioRecorderProcessor()) {
            throw new InitRecorderFailException();
        }
        // 合唱：初始化时先关闭耳返
        recorderService.enableInEarMonitoring(false);
    }

    @Override
    protected void setPlayerDataSource(long startOffsetTimeMills, long endOffsetTimeMillis) throws RecordingStudioException {

        boolean ok = false;
        // Duet playback needs the original song: a null or blank path skips the player call,
        // leaves ok false and ends in InitPlayerFailException.
        if (originalSongPath != null && originalSongPath.trim().length() > 0) {
            ok = playerService.setDuetAudioDataSourceFromPosition(accompanyPath, originalSongPath,
                    startOffsetTimeMills, endOffsetTimeMillis, firstVoice, secondVoice);
        }

        if (!ok) {
            throw new InitPlayerFailException();
        }

        playerService.setMusicSourceFlag(musicSourceFlag);
        playerService.setOnCompletionListener(new PlayerService.OnCompletionListener() {
            @Override
            public void onCompletion() {
                boolean firstCompletion;
                // With the AudioTrack player this runs on its decode thread. The lock makes the
                // check and set one step, so only the call that flips completed from false to true
                // notifies the listener.
                synchronized (DuetRecordingStudio.this) {
                    firstCompletion = !completed;
                    completed = true;
                }
                if (firstCompletion && listener != null) {
                    listener.onCompletion();
                }
            }
        });
    }

    /**
     * Each mode switch does nothing for a service that is still null, and updates the recorder
     * before the player.
     */
    public void selectMySelfSing() {
        if (recorderService != null) {
            recorderService.singByMe();
            // 合唱：等自己唱的时候才开启耳返
            recorderService.enableInEarMonitoring(inEarMonitoring);
        }

        if (playerService != null) {
            playerService.singByMe();
        }
    }

    public void selectAnotherSing() {
        if (recorderService != null) {
            recorderService.singByOther();
            // 合唱：等自己唱的时候才开启耳返
            recorderService.enableInEarMonitoring(false);
        }
        if (playerService != null) {
            playerService.singByOther();
        }
    }

    public void selectTogetherSing() {
        if (recorderService != null) {
            recorderService.singByTogether();
            // 合唱：等自己唱的时候才开启耳返
            recorderService.enableInEarMonitoring(inEarMonitoring);
        }
        if (playerService != null) {
            playerService.singByTogether();
        }
    }

}
