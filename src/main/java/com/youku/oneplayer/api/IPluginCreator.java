package com.youku.oneplayer.api;

import com.youku.oneplayer.PlayerContext;
import com.youku.oneplayer.config.PluginConfig;

/**
 * Builds the plugin a config names, or returns null for a name it doesn't know.
 */
public interface IPluginCreator {
    IPlugin create(PlayerContext playerContext, PluginConfig config);
}
