package com.youku.openplayerbase.plugin.resume;

import com.youku.oneplayer.PlayerContext;
import com.youku.oneplayer.config.PluginConfig;
import com.youku.oneplayer.plugin.AbsPlugin;

/**
 * The plugin that resumes a video where it stopped. This app configures no such behaviour, so it adds nothing to the player.
 */
public class ResumeStrategyPlugin extends AbsPlugin {
    public ResumeStrategyPlugin(PlayerContext playerContext, PluginConfig config) {
        super(playerContext, config);
    }
}
