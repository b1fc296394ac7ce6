package com.youku.oneplayer.config;

/**
 * Which plugin to build, by name.
 */
public class PluginConfig {
    private final String mName;

    public PluginConfig(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
