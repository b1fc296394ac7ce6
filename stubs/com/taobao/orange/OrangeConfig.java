package com.taobao.orange;

/**
 * Stand-in for the remote-config SDK. No config server can be reached here, so no namespace has
 * been pushed and every key reads as the caller's default.
 */
public class OrangeConfig {
    private static final OrangeConfig INSTANCE = new OrangeConfig();

    public static OrangeConfig getInstance() {
        return INSTANCE;
    }

    public String getConfig(String nameSpace, String key, String defaultValue) {
        return defaultValue;
    }
}
