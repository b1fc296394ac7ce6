package com.youku.player.util;

import com.taobao.orange.OrangeConfig;

/**
 * The player's one door to remote config: reads a key of a namespace, or the default.
 */
public class OrangeConfigProxy {
    private static final OrangeConfigProxy INSTANCE = new OrangeConfigProxy();

    public static OrangeConfigProxy getInstance() {
        return INSTANCE;
    }

    public String getConfig(String nameSpace, String key, String defaultValue) {
        return OrangeConfig.getInstance().getConfig(nameSpace, key, defaultValue);
    }
}
