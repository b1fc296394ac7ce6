/*
 * Static helpers that read playback values out of the proxy's string bundles. They look up URLs,
 * extract video ids and convert them to the "X"-prefixed Base64 form used as a cache key. They
 * also fill missing CDN address and Via values from the player proxy's property query, and read a
 * preference switch. getShuttleCacheVid chains cleanWebFormat, getShuttleStandardVid and
 * getBase64Vid, so a numeric, URL-escaped or already converted id ends in one padding-free form.
 */
package com.youku.shuttleproxy.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.calbetra.m3u8Proxy.PlayerProxyImpl;
import com.youku.nativeplayer.Profile;
import com.youku.player.util.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShuttleValueUtil {
    private static final String TAG = "ShuttleValueUtil";
    public static final String S_VID_FORMAT_START = "X";

    /**
     * Prefers the "url" entry and falls back to "pk_ts_curr_url" only when it is null or empty. A
     * null bundle gives null.
     */
    public static String getURL(Map<String, String> bundle) {
        String ret = null;
        if (bundle != null) {
            ret = getURL(bundle, "url");
            if (TextUtils.isEmpty(ret)) {
                ret = getURL(bundle, "pk_ts_curr_url");
            }
        }
        return ret;
    }

    public static String getURL(Map<String, String> bundle, String key) {
        String ret = null;
        if (bundle != null) {
            ret = bundle.get(key);
        }
        return ret;
    }

    /**
     * The id is shifted left two bits (times four, wrapping on overflow), written in decimal,
     * Base64-encoded and prefixed with "X". For example, 5 becomes "20", then "MjA=", then
     * "XMjA=". The regex strips the line break that DEFAULT appends and any other whitespace.
     */
    public static String getBase64Vid(long srcVid) {
        String shuttleVid = String.valueOf(srcVid << 2);
        String key = S_VID_FORMAT_START + new String(Base64.encode(shuttleVid.getBytes(), Base64.DEFAULT)).replaceAll("[\\s*\t\n\r]", "");
        return key;
    }

    /**
     * The URL from getURL is tried first, and the "pk_m3m8" entry is read only when that URL is
     * missing or holds no "vid=". Returns null when neither yields an id.
     */
    public static String tryGetShuttleVidFromURL(Map<String, String> bundle) {
        String url = ShuttleValueUtil.getURL(bundle);
        String vid = null;
        if (url != null) {
            vid = getVidFromURL(url);
            if (vid != null) {
                return vid;
            }
        }

        url = getURL(bundle, "pk_m3m8");
        if (url != null) {
            vid = getVidFromURL(url);
        }
        return vid;
    }

    /**
     * Takes the text after "vid=" up to the next "&" or the end. Null or empty input comes back
     * unchanged, and input without "vid=" gives null.
     */
    public static String getVidFromURL(String vid) {
        if (!TextUtils.isEmpty(vid)) {
            int vidStart = vid.indexOf("vid=");
            int vidEnd = vid.indexOf("&", vidStart);
            if (vidStart >= 0) {
                vid = vid.substring(vidStart + 4, vidEnd == -1 ? vid.length() : vidEnd);
            } else {
                vid = null;
            }
        }
        return vid;
    }

    /**
     * Only the escaped "=" (%3D) is decoded, so an id copied from a URL regains its Base64
     * padding; other escapes stay.
     */
    public static String cleanWebFormat(String srcVid) {
        return !TextUtils.isEmpty(srcVid) ? srcVid.replaceAll("%3D", "=") : srcVid;
    }

    /**
     * Converts only a non-empty string not starting with "X" that parses as a non-zero long.
     * Anything else is returned unchanged, including "0" and non-numeric text whose parse
     * exception is swallowed.
     */
    public static String getShuttleStandardVid(String srcVid) {
        String shuttleVid = srcVid;
        if (!TextUtils.isEmpty(srcVid) && !srcVid.startsWith(S_VID_FORMAT_START)) {
            try {
                long vidNum = Long.parseLong(srcVid);
                if (vidNum != 0) {
                    shuttleVid = ShuttleValueUtil.getBase64Vid(vidNum);
                }
            } catch (Exception e) {

            }
        }
        return shuttleVid;
    }

    /**
     * Drops "=" padding after conversion, so "5" and "XMjA%3D" both end as "XMjA".
     */
    public static String getShuttleCacheVid(String srcVid) {
        String result = getShuttleStandardVid(cleanWebFormat(srcVid));
        if (!TextUtils.isEmpty(result)) {
            result = result.replaceAll("=", "");
        }
        return result;
    }

    /**
     * Acts only when the bundle exists and the URL contains "m3u8". The property query carries the
     * URL and the current time. When it returns a JSONObject, "cdnIP" and "via" are filled only if
     * the bundle already has those keys with empty values. "httpDnsVal" gets the same CDN address
     * under the same rule, and only once cdnIP was filled. A JSONException stops the rest, but
     * values already put stay in the bundle.
     */
    public static void updateImpairment(Map<String, String> bundle, String url) {
        if (bundle != null && !TextUtils.isEmpty(url) && url.contains("m3u8")) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "Update impairment with url: " + url);
            }
            JSONObject json = null;
            try {
                json = new JSONObject();
                json.put("m3u8", url);
                json.put("curDownTsInfo", System.currentTimeMillis());
                final Object obj = PlayerProxyImpl.getInstance().getProxyProperty(json);
                if (obj != null && obj instanceof JSONObject) {
                    json = (JSONObject) obj;
                    if (Logger.DEBUG) {
                        Logger.d(TAG, "UpdateImpairment getProxyProperty: " + (json == null ? "null" : json.toString()));
                    }
                    if (bundle.containsKey("cdnIP")) {
                        if (TextUtils.isEmpty(bundle.get("cdnIP"))) {
                            if (json.has("cdnip")) {
                                bundle.put("cdnIP", json.getString("cdnip"));
                                if (bundle.containsKey("httpDnsVal")) {
                                    if (TextUtils.isEmpty(bundle.get("httpDnsVal"))) {
                                        bundle.put("httpDnsVal", json.getString("cdnip"));
                                    }
                                }
                                if (Logger.DEBUG) {
                                    Logger.d(TAG, "UpdateImpairment cdnIP: " + json.getString("cdnip"));
                                }
                            }
                        }
                    }

                    if (bundle.containsKey("via")) {
                        if (TextUtils.isEmpty(bundle.get("via"))) {
                            if (json.has("header")) {
                                bundle.put("via", getVia(json.getString("header")));
                                if (Logger.DEBUG) {
                                    Logger.d(TAG, "UpdateImpairment via: " + bundle.get("via"));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the text after the first "Via=" and cuts it at the first line break, or, when there is
     * none, at the first ":". For example, "A=1\nVia=edge\nB=2" gives "edge". Returns "" rather
     * than null when nothing matches.
     */
    protected static String getVia(String header) {
        String via = "";
        try {
            String match = "Via=";
            if (!TextUtils.isEmpty(header) && header.contains(match)) {
                via = header.substring(header.indexOf(match) + match.length());
                if (!TextUtils.isEmpty(via) && via.contains("\n")) {
                    via = via.substring(0, via.indexOf("\n"));
                } else if (!TextUtils.isEmpty(via) && via.contains(":")) {
                    via = via.substring(0, via.indexOf(":"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(via)) {
            via = "";
        }
        return via;
    }

    /**
     * True only when the stored string is exactly "true". It is false when no context is set or
     * the preference is absent.
     */
    public static boolean isShuttleFeedEggEnable() {
        boolean ret = false;
        if (Profile.mContext != null) {
            String value = Profile.mContext.getSharedPreferences("networkDialog", Context.MODE_PRIVATE).getString("shuttle_feed_egg", null);
            if ("true".equals(value)) {
                ret = true;
            }
        }
        return ret;
    }
}
