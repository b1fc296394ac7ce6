package com.selvanix.music.videoplayer.context;

import android.app.Activity;
import android.content.Context;

import com.selvanix.music.util.AppContextHolder;
import com.youku.oneplayer.PlayerContext;
import com.youku.oneplayer.config.PluginConfig;
import com.youku.openplayerbase.plugin.OpenPlayerBaseDefaultCreator;
import com.youku.player2.util.PlayerUtils;

/**
 * Makes the app's player contexts: the player SDK's default config, with the player plugin built
 * by the SDK's plugin creator. Without an activity the context lives on the application.
 */
public class PlayerContextFactory {
    public PlayerContext create(Activity activity) {
        Context context = activity != null ? activity : AppContextHolder.getContext();
        PlayerContext playerContext = new PlayerContext(context, PlayerUtils.getDefaultPlayerConfig(context));
        new OpenPlayerBaseDefaultCreator().create(playerContext, new PluginConfig("player"));
        return playerContext;
    }
}
