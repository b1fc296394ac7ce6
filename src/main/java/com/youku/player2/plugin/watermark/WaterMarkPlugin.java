package com.youku.player2.plugin.watermark;

import com.youku.oneplayer.PlayerContext;
import com.youku.oneplayer.config.PluginConfig;
import com.youku.oneplayer.plugin.AbsPlugin;

/**
 * The plugin that draws a watermark over a video. This app configures no such behaviour, so it adds nothing to the player.
 */
public class WaterMarkPlugin extends AbsPlugin {
    public WaterMarkPlugin(PlayerContext playerContext, PluginConfig config) {
        super(playerContext, config);
    }
}
