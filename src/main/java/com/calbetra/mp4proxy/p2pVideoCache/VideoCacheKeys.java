/*
 * Derives cache identifiers from MP4 request strings. CommonUtils pulls out the vid and type
 * parameters, and PUtilsUrl guesses a quality from the text after .mp4? when no type is given.
 */
package com.calbetra.mp4proxy.p2pVideoCache;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.PUtilsUrl;

public class VideoCacheKeys {
    public static long defaultSize = 2048000L;

    /**
     * Appends &type=<quality> to an id that lacks it. An empty id, or one that already contains
     * &type=, gives an empty string rather than the id itself, so callers must keep the original
     * in that case.
     */
    public static String withTypeSuffix(String cacheId) {
        String fullId = "";
        if (!(TextUtils.isEmpty(cacheId) || cacheId.contains("&type="))) {
            String qua = CommonUtils.substringBetween(cacheId, "&type=", "&", true);
            if (TextUtils.isEmpty(qua)) {
                qua = PUtilsUrl.guessQualityAfter(cacheId, ".mp4?");
            }
            fullId = cacheId + "&type=" + qua;
        }
        return fullId;
    }

    /**
     * Joins the vid and the quality with an underscore into vid_qua; an empty name gives an empty
     * string.
     */
    public static String buildCacheId(String fileName) {
        String cacheId;
        String vid;
        String qua;
        if (!TextUtils.isEmpty(fileName)) {
            vid = CommonUtils.substringBetween(fileName, "vid=", "&", true);
            qua = CommonUtils.substringBetween(fileName, "&type=", "&", true);
            if (TextUtils.isEmpty(qua)) {
                qua = PUtilsUrl.guessQualityAfter(fileName, ".mp4?");
            }
            cacheId = vid + "_" + qua;
        } else {
            cacheId = "";
        }
        return cacheId;
    }
}
