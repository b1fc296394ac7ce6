/*
 * Puts a proxy plugin that is attached later behind one process-wide instance with the same
 * interface, so callers can use it before the plugin exists. Callers attach the application
 * context first. After that, most forwarding methods call isProxyReady, which either confirms the
 * plugin is set or starts the proxy service, and the call falls back to a default value.
 * setPlayerProxy supplies the plugin once and replays a pending full-screen flag. startPreload
 * adds its own gating on cloud config and feature flags, and it caches its last key, URL and start
 * position.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.FeatureFlags;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UtWrapper;

import java.util.List;
import java.util.Map;

/**
 * A client for the Proxy plugin that forwards calls to the plugin once it is attached and
 * starts the proxy service when it is not yet available.
 * A startPreload call with the same preload key and start position as the most recent one
 * returns the previous result instead of preloading again.
 */
public class PlayerProxyClient implements PlayerProxyPlugin {
    /**
     * Key of the last preload that got past the proxy check. It is null when that preload neither
     * reached the plugin nor produced a URL, so the next call cannot match it.
     */
    private String lastPreloadKey;
    private String lastPreloadUrl;
    /**
     * Start position in milliseconds, parsed from "datasource_start_time_ms" and defaulting to 0.
     * A cache hit needs both this value and lastPreloadKey to match.
     */
    private int lastPreloadPos;

    private PlayerProxyClient() {
    }


    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the singleton
     * is created lazily and only once.
     */
    private static class InstanceHolder {
        private static PlayerProxyClient INSTANCE = new PlayerProxyClient();
    }

    public static PlayerProxyClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private Context appContext = null;
    private PlayerProxyPlugin proxyPlugin = null;
    private boolean fullScreen = false;

    /**
     * Only the first non-null context is kept, and later calls are ignored. The application
     * context is kept rather than the caller's own context.
     */
    public void attachContext(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Once a plugin is set, it is never replaced, and later plugins are ignored.
     */
    public void setPlayerProxy(PlayerProxyPlugin plugin) {
        if (proxyPlugin == null && plugin != null) {
            proxyPlugin = plugin;
            // Only a true flag is replayed here. A pending false state is not sent, because it is
            // the field's initial value.
            if (fullScreen) proxyPlugin.setFullScreenStatus(fullScreen);
        }
    }

    /**
     * Returns whether the plugin is attached; if not, asks the proxy service to start
     * and returns false.
     */
    public boolean isProxyReady() {
        boolean r = false;
        if (proxyPlugin != null) {
            r = true;
        } else {
            // With no context attached, nothing is started and the method still returns false, so
            // every forwarding call silently uses its fallback.
            if (appContext != null) {
                try {
                    Intent intent = new Intent("com.calbetra.m3u8Proxy.IPlayerProxy.action");
                    intent.setClassName(appContext.getPackageName(), "com.calbetra.m3u8Proxy.PlayerProxyService");
                    appContext.startService(intent);
                } catch (Throwable t) {
                    OttLog.debug("PlayerProxyClient", "error startPlayerProxy", t);
                    UtWrapper.UtStatsStub.setLevel(3);
                }
            }
        }
        return r;
    }

    @Override
    public void startProxyServer() {
        if (isProxyReady()) {
            proxyPlugin.startProxyServer();
        }
    }

    @Override
    public void stopServer(String playh264) {
        if (isProxyReady()) {
            proxyPlugin.stopServer(playh264);
        }
    }

    @Override
    public void destroyCurrDrmSession() {
        if (isProxyReady()) proxyPlugin.destroyCurrDrmSession();
    }

    @Override
    public void destroyDrmSession(String playh264) {
        if (isProxyReady()) proxyPlugin.destroyDrmSession(playh264);
    }

    @Override
    public void shutDownDrm() {
        if (isProxyReady()) proxyPlugin.shutDownDrm();
    }

    @Override
    public String getProxyUrl(String iqiyiId, String serverId) {
        // Without the plugin, the input id is returned unchanged as the URL.
        return isProxyReady() ? proxyPlugin.getProxyUrl(iqiyiId, serverId) : iqiyiId;
    }

    @Override
    public String getLocalVideoClip(Map<String, String> vid) {
        return isProxyReady() ? proxyPlugin.getLocalVideoClip(vid) : "";
    }

    @Override
    public String getLocalURL(String url, boolean isLive, Map<String, String> map, boolean val) {
        // The plugin is skipped only when the URL passes both IP checks. In every other case the
        // URL is rewritten, if the plugin is attached.
        if ((!IpUtil.isIpHostUrl(url) || !IpUtil.isIpLiteral(url))) {
            if (isProxyReady()) {
                if (FeatureFlags.PlayerFlags.isP2pOn()) {
                    // The stack trace comes from an exception that is created but never thrown. It
                    // only records the caller's path when the P2P flag is on.
                    Log.e("PlayerProxyClient", "getLocalURL path = " + Log.getStackTraceString(new NullPointerException()));
                }
                url = proxyPlugin.getLocalURL(url, isLive, map, val);
            }
        }
        return url;
    }

    @Override
    public String startPreload(final String iqiyiId, Map<String, String> info, final boolean forceInProxy) {
        String realUrl = null;
        if (iqiyiId != null && info != null) {
            // When both the vid and type values are found and non-empty, the key is their
            // concatenation. For example, "abc" and "hd" give "abchd". Otherwise the whole id is
            // the key.
            String preloadKey = IpUtil.extractBetween(iqiyiId, "vid=", "&", true);
            String preloadType = IpUtil.extractBetween(iqiyiId, "type=", "&", true);
            if (TextUtils.isEmpty(preloadKey) || TextUtils.isEmpty(preloadType)) {
                preloadKey = iqiyiId;
            } else {
                preloadKey = preloadKey + preloadType;
            }
            // These defaults stay in place when a value is missing or unparsable. parseInt(null)
            // throws NumberFormatException, and that exception is caught.
            int playType = 1;
            boolean isAd = false;
            int srcType = 0;
            try {
                playType = Integer.parseInt(info.get("play_type"));
            } catch (Throwable e) {
            }
            try {
                // A numeric is_ad above zero marks an ad, so "1" is true and "0" is false. A
                // non-numeric value throws and leaves isAd false. An absent or empty is_ad falls
                // back to preload_type being "ad".
                String adValue = info.get("is_ad");
                if (adValue != null && adValue.length() > 0) {
                    isAd = Integer.parseInt(adValue) > 0;
                } else {
                    isAd = "ad".equals(info.get("preload_type"));
                }
            } catch (Throwable e) {
            }
            // Ads and regular content are checked against different cloud config rules for each
            // player kind.
            boolean dnaUseProxy = isAd ? CloudConfigWrapper.isAllowed(playType, srcType) : CloudConfigWrapper.isSupported(playType, srcType);
            boolean sysUseProxy = isAd ? CloudConfigWrapper.isAvailable(playType, srcType) : CloudConfigWrapper.isPermitted(playType, srcType);
            boolean dnaPlayer = FeatureFlags.PlaybackFlags.isFlagA() || FeatureFlags.PlaybackFlags.isFlagB();
            boolean systemPlayer = FeatureFlags.PlaybackFlags.isFlagC();
            boolean dlivePlaydCdn = false;
            if (info != null) {
                String drmType = info.get("source drm Type");
                String DRM_TYPE_AES128 = String.valueOf(4);
                String DRM_TYPE_WVC = String.valueOf(2);
                boolean tsProxyDlive = CloudConfigWrapper.isPositive("dna_player_dlive_use_ts_proxy", 1);
                boolean tsProxyDvod = CloudConfigWrapper.isPositive("dna_player_dvod_use_ts_proxy", 1);
                boolean playDRMCdnType = FeatureFlags.ContentFlags.isContentAllowed(info.get("play_type"));
                // This is true only for DRM type "4" or "2", and only when the system player is on
                // or the ts-proxy switch for the matching content kind is on.
                dlivePlaydCdn = (!TextUtils.isEmpty(drmType) && (DRM_TYPE_AES128.equals(drmType) || DRM_TYPE_WVC.equals(drmType))) && (systemPlayer || (tsProxyDlive && !playDRMCdnType) || (tsProxyDvod && playDRMCdnType));
            }
            OttLog.debug("PlayerProxyClient", "startPreload() called with: url = [" + iqiyiId + "], dnaUseProxy = [" +
                dnaUseProxy + "], dnaPlayer = [" + dnaPlayer + "], sysUseProxy = [" + sysUseProxy + "], systemPlayer = [" +
                systemPlayer + "]");
            // The call proceeds only when one route holds: the dna player with its proxy allowed,
            // the system player with its proxy allowed, or the DRM case. This early return leaves
            // the cached preload state untouched.
            if ((!dnaUseProxy || !dnaPlayer) && (!systemPlayer || !sysUseProxy) && !dlivePlaydCdn)
                return null;

            int pos = 0;
            try {
                String temp = info.get("datasource_start_time_ms");
                // Only all-digit strings are parsed, so "-5" or "12.5" give 0. Digits too large
                // for an int throw, and the exception is caught, leaving 0.
                pos = !TextUtils.isEmpty(temp) && TextUtils.isDigitsOnly(temp) ? Integer.valueOf(temp) : 0;
            } catch (Exception e) {
            }
            OttLog.debug("PlayerProxyClient", "startPreload() called with: preloadKey = [" + iqiyiId + "], mLastPreloadKey = [" + lastPreloadKey
                + "], Pos = [" + pos + "], mLastPreloadPos = [" + lastPreloadPos + "]");
            boolean usedProxy = false;
            String timHeader = "";
            // A call with the same key and start position as the last one that got past the proxy
            // check returns the cached URL and skips the stats counter. A call made while the
            // plugin was not attached is not cached, so a repeat retries the preload.
            if (preloadKey != null && preloadKey.equals(lastPreloadKey) && pos == lastPreloadPos) {
                realUrl = lastPreloadUrl;
                OttLog.debug("PlayerProxyClient", "startPreload cancel");
                return realUrl;
            } else if (forceInProxy && IpUtil.isIpHostUrl(iqiyiId) && IpUtil.isIpLiteral(iqiyiId)) {
                realUrl = iqiyiId;
            } else {
                if (isProxyReady()) {
                    realUrl = proxyPlugin.startPreload(iqiyiId, info, forceInProxy);
                    usedProxy = true;
                }
            }
            if (info != null && info.containsKey("video_psid")) {
                timHeader = info.get("video_psid");
            }
            if (!TextUtils.isEmpty(timHeader)) {
                // The counter keyed by video_psid records 1 when the plugin handled the preload
                // and 0 otherwise.
                UtWrapper.UtStatsStub.setCounter(timHeader, usedProxy ? 1 : 0);
            }
            // The IP path stores the key with the id as the URL. A plugin call that returned null
            // also stores the key, so a repeat with the same position returns null from the cache.
            lastPreloadKey = usedProxy || realUrl != null ? preloadKey : null;
            lastPreloadUrl = realUrl;
            lastPreloadPos = pos;
        }
        return realUrl;
    }

    @Override
    public void cancelPreload(List<String> iqiyiIds) {
        // Cancelling does not clear lastPreloadKey. A later startPreload with the same key and
        // position still returns the cached URL.
        if (isProxyReady()) {
            proxyPlugin.cancelPreload(iqiyiIds);
        }
    }

    @Override
    public void notifyLoadingStarted(String playh264, boolean isABSource) {
        if (isProxyReady()) proxyPlugin.notifyLoadingStarted(playh264, isABSource);
    }

    @Override
    public void notifyLoadingFinished(String playh264, boolean isABSource) {
        if (isProxyReady()) proxyPlugin.notifyLoadingFinished(playh264, isABSource);
    }

    @Override
    public void registerCallback(NetWorkListener listener) {
        if (isProxyReady()) proxyPlugin.registerCallback(listener);
    }

    @Override
    public void unregisterCallback(NetWorkListener listener) {
        if (isProxyReady()) proxyPlugin.unregisterCallback(listener);
    }

    @Override
    public void speedMultiplier(boolean on, float speed) {
        if (isProxyReady()) proxyPlugin.speedMultiplier(on, speed);
    }

    @Override
    public void releaseMemory() {
        if (isProxyReady()) proxyPlugin.releaseMemory();
    }

    @Override
    public int getHistorySpeed() {
        // With no plugin, the history speed is reported as 0 and 4K support as false.
        return isProxyReady() ? proxyPlugin.getHistorySpeed() : 0;
    }

    @Override
    public boolean netSpeedSupport4K() {
        return isProxyReady() ? proxyPlugin.netSpeedSupport4K() : false;
    }

    @Override
    public void onlySee(int[] iqiyiId, int[] info) {
        if (isProxyReady()) proxyPlugin.onlySee(iqiyiId, info);
    }

    @Override
    public void seekTo(String playh264, int timeMs) {
        if (isProxyReady()) {
            proxyPlugin.seekTo(playh264, timeMs);
        }
    }

    @Override
    public void setInfoCallback(String playh264, PlayerInfoCallback callback) {
        if (isProxyReady()) {
            proxyPlugin.setInfoCallback(playh264, callback);
        }
    }

    @Override
    public String getRealUrl(String url) {
        // This method checks the field directly instead of calling isProxyReady. It never starts
        // the service and returns the input URL when no plugin is attached.
        return proxyPlugin != null ? proxyPlugin.getRealUrl(url) : url;
    }

    @Override
    public void setFullScreenStatus(boolean full) {
        // The flag is stored even without a plugin, so setPlayerProxy can replay a true value
        // later.
        fullScreen = full;
        if (proxyPlugin != null) {
            proxyPlugin.setFullScreenStatus(full);
        }
    }

    @Override
    public String getProxyValueFromKey(String key) {
        // Each of these calls may start the service. Without the plugin, they return an empty
        // string or null.
        return isProxyReady() ? proxyPlugin.getProxyValueFromKey(key) : "";
    }

    @Override
    public Object getProxyProperty(Object o) {
        return isProxyReady() ? proxyPlugin.getProxyProperty(o) : null;
    }
}
