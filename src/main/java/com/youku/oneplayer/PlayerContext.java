package com.youku.oneplayer;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.youku.kubus.EventBus;
import com.youku.playerservice.Player;
import com.youku.playerservice.PlayerConfig;

/**
 * One player with what goes with it: its config, the event bus on which its events reach the app
 * (kubus), and the container view that holds its picture.
 */
public class PlayerContext {
    private final Context mContext;
    private final EventBus mEventBus = new EventBus();
    private final FrameLayout mPlayerContainerView;
    private final PlayerConfig mPlayerConfig;
    private Player mPlayer;

    public PlayerContext(Context context, PlayerConfig playerConfig) {
        mContext = context;
        mPlayerConfig = playerConfig;
        mPlayerContainerView = new FrameLayout(context);
    }

    public Context getContext() {
        return mContext;
    }

    public PlayerConfig getPlayerConfig() {
        return mPlayerConfig;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    public void registerSubscriber(Object subscriber) {
        mEventBus.register(subscriber);
    }

    public void unregisterSubscriber(Object subscriber) {
        mEventBus.unregister(subscriber);
    }

    public FrameLayout getPlayerContainerView() {
        return mPlayerContainerView;
    }
}
