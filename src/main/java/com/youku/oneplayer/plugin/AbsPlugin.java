package com.youku.oneplayer.plugin;

import com.youku.oneplayer.PlayerContext;
import com.youku.oneplayer.api.IPlugin;
import com.youku.oneplayer.config.PluginConfig;

/**
 * A plugin of one player context, built from its config.
 */
public abstract class AbsPlugin implements IPlugin {
    protected final PlayerContext mPlayerContext;
    protected final PluginConfig mPluginConfig;

    public AbsPlugin(PlayerContext playerContext, PluginConfig config) {
        mPlayerContext = playerContext;
        mPluginConfig = config;
    }
}
