package com.youku.playerservice;

import android.os.Bundle;
import android.os.Message;

import com.youku.playerservice.statistics.ITrack;

/**
 * The statistics side of a player: told of each request, preparing, start, user action and core
 * message.
 */
public interface IPlayerTrack {
    void onAction(String action, Bundle ext);

    void onMsg(Message msg, long currentPosition);

    void onNewRequest(PlayVideoInfo playVideoInfo);

    void onPreparing();

    void onStart();

    void onVVEnd();

    ITrack getTrack();

    void addPlayerTrackInfoListener(OnPlayerTrackListener listener);

    void removePlayerTrackInfoListener(OnPlayerTrackListener listener);
}
