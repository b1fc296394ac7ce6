/*
 * Builds the plugin named by a config's name, passing it the player context and config; one of
 * four names yields a new plugin, and any other name yields null.
 */
package com.youku.openplayerbase.plugin;

import com.youku.kubus.NoProguard;
import com.youku.oneplayer.PlayerContext;
import com.youku.oneplayer.api.IPlugin;
import com.youku.oneplayer.api.IPluginCreator;
import com.youku.oneplayer.config.PluginConfig;
import com.youku.oneplayer.plugin.AbsPlugin;
import com.youku.openplayerbase.plugin.resume.ResumeStrategyPlugin;
import com.youku.player2.plugin.audio.AudioProcesserPlugin;
import com.youku.player2.plugin.baseplayer.PlayerCorePlugin;
import com.youku.player2.plugin.watermark.WaterMarkPlugin;

/**
 * OpenPlayer基础的默认插件创建者
 */
@NoProguard
public class OpenPlayerBaseDefaultCreator implements IPluginCreator {

	@Override
	public IPlugin create(PlayerContext playerContext, PluginConfig config) {
		final String name = config.getName();

		AbsPlugin plugin = null;

		// A string switch throws a NullPointerException if the config's name is null, so a name is
		// required; matching is exact and case-sensitive.
		switch (name) {
			case "player":
				plugin = new PlayerCorePlugin(playerContext,config);
				break;
			case "resume_strategy":
				plugin = new ResumeStrategyPlugin(playerContext,config);
				break;
			case "audio_processer":
				plugin = new AudioProcesserPlugin(playerContext,config);
				break;
			case "player_water_mark":
				plugin = new WaterMarkPlugin(playerContext,config);
                break;
			// With no match, plugin keeps its initial null, so the caller must handle a null
			// return.
			default:
				break;
		}
		return plugin;
	}


}
