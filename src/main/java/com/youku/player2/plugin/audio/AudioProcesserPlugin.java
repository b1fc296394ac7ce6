package com.youku.player2.plugin.audio;

import com.youku.oneplayer.PlayerContext;
import com.youku.oneplayer.config.PluginConfig;
import com.youku.oneplayer.plugin.AbsPlugin;

/**
 * The plugin that processes the sound of a video. This app configures no such behaviour, so it adds nothing to the player.
 */
public class AudioProcesserPlugin extends AbsPlugin {
    public AudioProcesserPlugin(PlayerContext playerContext, PluginConfig config) {
        super(playerContext, config);
    }
}
