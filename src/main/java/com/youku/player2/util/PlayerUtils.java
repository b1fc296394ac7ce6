/*
 * Helpers that build the player's default configuration from device and package facts.
 * getDefaultPlayerConfig gathers the package version name and a user-agent string. The user-agent
 * asks isPad whether the device is a tablet, and isPad combines a model-name check with a cached
 * natural-orientation test. useUplayer chooses between the native player and the system player,
 * and the user-info callable answers every property key with an empty string.
 */
package com.youku.player2.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.youku.nativeplayer.Profile;
import com.youku.playerservice.PlayerConfig;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.util.concurrent.Callable;
import com.youku.uplayer.MediaPlayerProxy;

public class PlayerUtils {
    private static final String TAG = "PlayerUtils";

    /**
     * Any DRM video gets false before the support flags are checked; a null videoInfo skips the
     * DRM test and falls through to the uplayer-supported and system-player checks.
     */
    public static boolean useUplayer(SdkVideoInfo videoInfo) {
        if (videoInfo != null && videoInfo.isDRMVideo()) {
            return false;
        }
        return MediaPlayerProxy.isUplayerSupported() && !Profile.USE_SYSTEM_PLAYER;
    }

    public static PlayerConfig getDefaultPlayerConfig(Context context) {
        return new PlayerConfig()
                .setPlatformId(10001)
                .setPid("YOUR_PID")
                .setVerName(PlayerUtils.getVersionName(context))
                .setUserAgent(PlayerUtils.getUserAgent(context))
                .setDynamicProperties(PlayerUtils.getUserInfoCallable());
    }

    public static String getUserAgent(Context context) {
        String sUserAgent;
        // The two formats differ only in the prefix, e.g. a tablet yields "Youku
        // HD;<version>;Android;<release>;<model>"; a null version name is concatenated as the text
        // null.
        if (PlayerUtils.isPad(context)) {
            sUserAgent = "Youku HD;" + PlayerUtils.getVersionName(context) + ";Android;" + Build.VERSION.RELEASE + ";" + Build.MODEL;
        } else {
            sUserAgent = "Youku;" + PlayerUtils.getVersionName(context) + ";Android;" + Build.VERSION.RELEASE + ";" + Build.MODEL;
        }
        return sUserAgent;
    }

    public static String getVersionName(Context context) {
        // 获取packageManager的实例
        PackageManager packageManager = context.getPackageManager();
        // 按应用包名查询包信息，flags 为 0
        PackageInfo packInfo = null;
        String version = null;
        // On NameNotFoundException the stack trace is printed and null is returned, so callers
        // must accept a null version.
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    private static boolean isMiPad() {
        return !TextUtils.isEmpty(Build.MODEL) && Build.MODEL.contains("MI PAD");
    }

    private static boolean isPad(Context context) {
        // A null context counts as not a pad; the constant 2 equals
        // Configuration.ORIENTATION_LANDSCAPE, so a naturally landscape screen or a MI PAD model
        // is treated as a tablet.
        return context != null && (2 == getDeviceDefaultOrientation(context) || PlayerUtils.isMiPad());
    }

    /**
     * Cached natural orientation; 0 means not yet computed, because only ORIENTATION_LANDSCAPE or
     * ORIENTATION_PORTRAIT is ever stored, so the display is queried once per process.
     */
    private static int DEFAULT_ORIENTATION=0;
    private static int getDeviceDefaultOrientation(Context context) {
        if (DEFAULT_ORIENTATION==0) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            Configuration config = context.getResources().getConfiguration();

            int rotation = windowManager.getDefaultDisplay().getRotation();
            // The natural orientation is found by undoing the current rotation: landscape at 0 or
            // 180 degrees, or portrait at 90 or 270, means the unrotated screen is landscape; e.g.
            // rotation 90 with a portrait configuration gives landscape.
            if (((rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    || ((rotation == Surface.ROTATION_90
                    || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                DEFAULT_ORIENTATION=Configuration.ORIENTATION_LANDSCAPE;
            } else {
                DEFAULT_ORIENTATION=Configuration.ORIENTATION_PORTRAIT;
            }
        }
        return DEFAULT_ORIENTATION;
    }

    public static Callable<String> getUserInfoCallable() {
        return new Callable<String>() {
            @Override
            public String call(String propKey) {
                // Every key reaches the default branch, so the result is always an empty string.
                switch (propKey) {
                    default:
                        return "";
                }
            }
        };
    }
}
