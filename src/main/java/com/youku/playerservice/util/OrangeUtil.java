package com.youku.playerservice.util;

import com.youku.player.util.OrangeConfigProxy;

/**
 * The player's remote switches, each with its default when remote config has no value.
 */
public class OrangeUtil {
    private static final String NAMESPACE = "youku_player_config";

    private static boolean isOn(String key, String defaultValue) {
        return "1".equals(OrangeConfigProxy.getInstance().getConfig(NAMESPACE, key, defaultValue));
    }

    /**
     * Ask the video-info service for HLS streams (master playlists and private tags).
     */
    public static boolean enableTs() {
        return isOn("enable_ts", "1");
    }

    public static boolean enableTsDrm() {
        return isOn("enable_ts_drm", "0");
    }

    public static boolean enableTsDolby() {
        return isOn("enable_ts_dolby", "0");
    }

    public static boolean enableMaster() {
        return isOn("enable_master", "1");
    }

    public static boolean enableMasterDrm() {
        return isOn("enable_master_drm", "0");
    }

    public static boolean enableFeedH265() {
        return isOn("enable_feed_h265", "0");
    }

    public static boolean enableFeedHls() {
        return isOn("enable_feed_hls", "1");
    }

    public static boolean enableImpairmentActionForVod() {
        return isOn("enable_impairment_action_vod", "1");
    }

    public static boolean enableImpairmentActionForLive() {
        return isOn("enable_impairment_action_live", "0");
    }

    public static int getMultiUpsCacheCountLimit() {
        try {
            return Integer.parseInt(OrangeConfigProxy.getInstance().getConfig(NAMESPACE, "multi_ups_cache_count", "100"));
        } catch (NumberFormatException e) {
            return 100;
        }
    }
}
