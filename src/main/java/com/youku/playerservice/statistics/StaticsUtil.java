package com.youku.playerservice.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.youku.nativeplayer.Profile;

/**
 * Values reported with every statistic.
 */
public class StaticsUtil {
    /**
     * The active network's type name ("WIFI", "MOBILE"), or "none".
     */
    public static String getNetStatus() {
        Context context = Profile.mContext;
        if (context == null) {
            return "none";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() ? info.getTypeName() : "none";
    }
}
