package com.youku.upsplayer.util;

import android.util.Log;

import com.youku.antitheftchain.interfaces.AntiTheftChainClientType;
import com.youku.upsplayer.module.AntiTheftChainUtLogType;
import com.youku.upsplayer.module.UtAntiTheaftBean;

/**
 * Stand-in for the video-info client SDK's anti-leech report: the report is written to the log.
 */
public class AntiTheftChainUtUtil {
    public static void utlog(AntiTheftChainClientType clientType, AntiTheftChainUtLogType type, UtAntiTheaftBean bean) {
        Log.i("AntiTheftChain", type + " psid=" + (bean == null ? null : bean.psid) + " ckey=" + (bean == null ? null : bean.ckey));
    }
}
