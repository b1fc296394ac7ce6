package com.sl.whale.playpage.player;

import com.sl.whale.simpleplayer.SimpleAudioPlayer;
import com.sl.whale.simpleplayer.SimplePlayerListener;

import java.io.File;

/**
 * Plays a work's audio through the shared {@link SimpleAudioPlayer}: its local copy when there is
 * one, otherwise its URL, from a start position in ms.
 */
public class AudioPlaybackController {

    private final SimpleAudioPlayer player;

    public AudioPlaybackController(SimpleAudioPlayer player) {
        this.player = player;
    }

    public void play(String url, String localPath, int startMillis) {
        File local = localPath == null || localPath.isEmpty() ? null : new File(localPath);
        player.play(local != null && local.length() > 0 ? local.getPath() : url, startMillis);
    }

    public void addListener(SimplePlayerListener listener) {
        player.addListener(listener);
    }

    public void removeListener(SimplePlayerListener listener) {
        player.removeListener(listener);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.resume();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        player.stop();
    }
}
