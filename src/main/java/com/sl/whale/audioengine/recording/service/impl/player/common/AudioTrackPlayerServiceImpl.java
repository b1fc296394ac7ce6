/*
 * Adapts PlayerService to one NativeMp3Player, created in the constructor with the music stream
 * type. Each data-source setter prepares the player for a song section and, only on success,
 * starts its track and decode thread; start must still follow before audio is heard. Most methods
 * guard against a null player and swallow IllegalStateException. The completion listener is handed
 * to the player, which calls it on its decode thread.
 */
package com.sl.whale.audioengine.recording.service.impl.player.common;

import android.media.AudioManager;

import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.recording.service.MusicSourceFlag;
import com.sl.whale.audioengine.recording.service.PlayerService;

public class AudioTrackPlayerServiceImpl implements PlayerService {
    public NativeMp3Player player;
    private OnCompletionListener completionListener;

    /**
     * If creating the player throws, the exception is printed and player stays null, so the
     * guarded methods then do nothing or return their failure values.
     */
    public AudioTrackPlayerServiceImpl() {
        try {
            if (player == null) {
                player = new NativeMp3Player();
                player.setStreamType(AudioManager.STREAM_MUSIC);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
        // Without a player the listener is only stored and never reaches a decode thread.
        if (player != null) {
            player.setOnCompletionListener(completionListener);
        }
    }

    /**
     * Single-file section: returns false, with nothing started, when there is no player or
     * prepareSource fails.
     */
    @Override
    public boolean setAudioDataSourceFromPosition(String accompanyFilePath, long startOffsetTimeMills, long endOffsetTimeMillis) {
        AudioLogger.log("AudioTrackPlayerServiceImpl", "ffthread setAudioDataSourceFromPosition" +
                " path : " + accompanyFilePath + ", startOffsetTimeMills : " + startOffsetTimeMills
                + ", endOffsetTimeMillis : " + endOffsetTimeMillis);
        boolean ok = false;
        if (player != null) {
            ok = player.prepareSource(accompanyFilePath, startOffsetTimeMills, endOffsetTimeMillis);
            if (ok) {
                player.startPlayback();
            }
        }
        return ok;
    }

    /**
     * Uses prepareMixedSource, which falls back to the accompaniment alone when vocalFilePath is
     * null or blank.
     */
    @Override
    public boolean setAudioDataSourceFromPosition(String accompanyFilePath, String vocalFilePath, long startOffsetTimeMills, long endOffsetTimeMillis) {
        AudioLogger.log("AudioTrackPlayerServiceImpl", "ffthread setAudioDataSourceFromPosition" +
                " path : " + accompanyFilePath + ", originalSongPath : " + vocalFilePath
                + ", startOffsetTimeMills : " + startOffsetTimeMills
                + ", endOffsetTimeMillis : " + endOffsetTimeMillis);
        boolean ok = false;
        if (player != null) {
            ok = player.prepareMixedSource(accompanyFilePath, vocalFilePath,
                    startOffsetTimeMills, endOffsetTimeMillis);
            if (ok) {
                player.startPlayback();
            }
        }
        return ok;
    }

    /**
     * Duet section: the two voice ints go unchanged to prepareDuetSource, and a null or blank
     * vocal path makes it return false.
     */
    @Override
    public boolean setDuetAudioDataSourceFromPosition(String accompanyFilePath, String vocalFilePath,
                                                      long startOffsetTimeMills, long endOffsetTimeMillis,
                                                      int firstVoice, int secondVoice) {
        AudioLogger.log("AudioTrackPlayerServiceImpl", "ffthread setAudioDataSourceFromPosition" +
                " path : " + accompanyFilePath + ", originalSongPath : " + vocalFilePath
                + ", startOffsetTimeMills : " + startOffsetTimeMills
                + ", endOffsetTimeMillis : " + endOffsetTimeMillis);
        boolean ok = false;
        if (player != null) {
            ok = player.prepareDuetSource(accompanyFilePath, vocalFilePath,
                    startOffsetTimeMills, endOffsetTimeMillis, firstVoice, secondVoice);
            if (ok) {
                player.startPlayback();
            }
        }
        return ok;
    }

    /**
     * Returns -1 when there is no player or the call throws IllegalStateException. NativeMp3Player
     * also reports -1 until a source has been loaded.
     */
    @Override
    public int getAccompanySampleRate() {
        try {
            if (player != null) {
                return player.getSampleRate();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = player != null ? player.isPlaying() : false;
        return isPlaying;
    }

    /**
     * Returns -1 without a player. NativeMp3Player returns 0 when it is not paused; otherwise it
     * returns the position the decoder actually reached, in milliseconds. The long arguments widen
     * to float.
     */
    @Override
    public long seekToPosition(long seekToSentenceStarTimeMills, long delayTimeMills) {
        return player != null ? player.seekToPosition2(seekToSentenceStarTimeMills, delayTimeMills) : -1;
    }

    /**
     * Sets the player's playing flag, which releases its decode thread. Before a source is set,
     * only the flag changes.
     */
    @Override
    public void start() {
        AudioLogger.log("AudioTrackPlayerServiceImpl", "ffthread start");
        try {
            if (player != null) {
                player.play();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only marks the player paused; its decode thread then pushes a pause packet and writes muted
     * silence instead of decoded audio.
     */
    @Override
    public void pause() {
        AudioLogger.log("AudioTrackPlayerServiceImpl", "ffthread pause");
        try {
            if (player != null) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the player's decode thread has ended, then releases its AudioTrack.
     */
    @Override
    public void stop() {
        AudioLogger.log("AudioTrackPlayerServiceImpl", "ffthread stop");
        try {
            if (player != null) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMusicSourceFlag(MusicSourceFlag musicSourceFlag) {
        AudioLogger.log("AudioTrackPlayerServiceImpl", "ffthread setMusicSourceFlag musicSourceFlag : "
                + musicSourceFlag);
        try {
            if (player != null) {
                player.setMusicSourceFlag(musicSourceFlag);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Milliseconds from NativeMp3Player.getPlaybackPosition, which is 0 while no track exists.
     */
    @Override
    public int getPlayerCurrentTimeMills() {
        return player.getPlaybackPosition();
    }

    /**
     * Forwarded to the decoder; it has no effect before a data source has chosen one.
     */
    @Override
    public void setVolume(float accompanyVolume, float vocalVolume) {
        AudioLogger.log("AudioTrackPlayerServiceImpl", "ffthread setVolume volume : "
                + accompanyVolume + ", accompanyMax : " + vocalVolume);
        player.setVolume(accompanyVolume, vocalVolume);
    }

    /**
     * The sing-mode calls reach the native decoder and do nothing until a prepare method has
     * picked a decoder.
     */
    @Override
    public void singByMe() {
        if (player != null) {
            player.singByMe();
        }
    }

    @Override
    public void singByOther() {
        if (player != null) {
            player.singByOther();
        }
    }

    @Override
    public void singByTogether() {
        if (player != null) {
            player.singByTogether();
        }
    }
}
