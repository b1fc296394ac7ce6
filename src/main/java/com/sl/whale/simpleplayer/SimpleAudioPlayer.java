package com.sl.whale.simpleplayer;

import android.media.MediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one audio player for feed audio: android.media.MediaPlayer playing a local file or a
 * URL from a start position, telling its listeners what happens.
 */
public class SimpleAudioPlayer {

    private static SimpleAudioPlayer instance;

    private final List<SimplePlayerListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean prepared;

    public static synchronized SimpleAudioPlayer getInstance() {
        if (instance == null) {
            instance = new SimpleAudioPlayer();
        }
        return instance;
    }

    public void addListener(SimplePlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SimplePlayerListener listener) {
        listeners.remove(listener);
    }

    public void play(String source, int startMillis) {
        stop();
        prepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            for (SimplePlayerListener l : listeners) {
                l.onPrepare();
            }
            if (startMillis > 0) {
                mp.seekTo(startMillis);
            }
            mp.start();
            for (SimplePlayerListener l : listeners) {
                l.onPlaying();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            for (SimplePlayerListener l : listeners) {
                l.onComplete();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            for (SimplePlayerListener l : listeners) {
                l.onError(what);
            }
            return true;
        });
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            for (SimplePlayerListener l : listeners) {
                l.onError(-1);
            }
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            for (SimplePlayerListener l : listeners) {
                l.onPause();
            }
        }
    }

    public void resume() {
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            for (SimplePlayerListener l : listeners) {
                l.onPlaying();
            }
        }
    }

    public long getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
            for (SimplePlayerListener l : listeners) {
                l.onStop();
            }
        }
    }
}
