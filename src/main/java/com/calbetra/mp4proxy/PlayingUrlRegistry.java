/*
 * Keeps, under the instance lock, the url strings currently marked as playing, in one shared
 * instance created lazily through the holder class.
 */
package com.calbetra.mp4proxy;

import android.support.annotation.NonNull;

import com.calbetra.ottsdkwrapper.OttLog;

import java.util.ArrayList;

/**
 * 管理当前播放的url，和提前加载的区分开来
 */
public class PlayingUrlRegistry {

    private static class SingletonHolder {
        private static PlayingUrlRegistry instance = new PlayingUrlRegistry();
    }

    public static PlayingUrlRegistry getInstance() {
        return SingletonHolder.instance;
    }

    private final ArrayList<String> playingUrls = new ArrayList<>(3);

    public synchronized void updatePlayingUrl(@NonNull String url, boolean isPlaying) {
        OttLog.error("KKAGE", "updatePlayingUrl:[" + isPlaying + "]" + url);
        // Removing before adding keeps each url in the list at most once, and a false flag just
        // drops it; the initial capacity of 3 is not a limit.
        playingUrls.remove(url);
        if(isPlaying) {
            playingUrls.add(url);
        }
    }

    public synchronized boolean isPlaying(@NonNull String url) {
        // Matches by exact string equality; a url that differs in any way counts as not playing.
        return playingUrls.contains(url);
    }

}
