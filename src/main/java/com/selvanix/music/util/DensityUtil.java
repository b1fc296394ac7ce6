package com.selvanix.music.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Converts dp and sp to pixels with the screen's display metrics.
 */
public class DensityUtil {
    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float dp(float dp) {
        return dp * metrics().density;
    }

    public static int dp2px(float dp) {
        return Math.round(dp(dp));
    }

    public static int dpToPx(float dp) {
        return dp2px(dp);
    }

    public static int sp2px(float sp) {
        return Math.round(sp * metrics().scaledDensity);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }
}
