package com.youku.playerservice.util;

import android.content.Context;

import com.youku.playerservice.data.SdkVideoInfo;

/**
 * The client half of the self-developed DRM: its key index and encrypted R1 come from a device
 * security module that this build does not have, so there are none and requests go out without
 * them.
 */
public class DrmManager {
    public static final String TAG = "YKPlayer.Drm";

    public static String getKeyIndex(Context context) {
        return null;
    }

    public static String generateEncryptRClient(Context context, SdkVideoInfo videoInfo, String keyIndex, String extra) {
        return null;
    }
}
