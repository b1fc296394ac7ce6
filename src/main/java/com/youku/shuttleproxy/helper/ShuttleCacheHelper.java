package com.youku.shuttleproxy.helper;

import com.youku.player.util.Logger;

import java.util.Map;

/**
 * Told of the proxy's cache hits.
 */
public class ShuttleCacheHelper {
    private static final String TAG = "ShuttleCacheHelper";

    public static void addNewHitCacheFromShuttle(Map<String, String> pkData) {
        Logger.d(TAG, "hit cache: " + pkData);
    }
}
