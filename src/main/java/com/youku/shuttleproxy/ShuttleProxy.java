/*
 * Decides whether video playback goes through a local proxy server on 127.0.0.1. When it does, it
 * turns a source video URL into a proxy URL and forwards player events to ProxyServer. The on/off
 * decision comes first from debug system properties, read once at class load, and then from remote
 * config values. Those values come through a replaceable OrangeProxyInterface and are cached in
 * volatile tri-state ints. Callers call init once, build a ProxyUrlParams with its Builder, then
 * call getProxyUrl or fill a ShuttlePlaylist for multi-clip playback. Each entry point checks
 * checkIfEnabled first; when it is off, it returns the source URL or does nothing.
 */
package com.youku.shuttleproxy;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.calbetra.m3u8Proxy.PlayerProxyPlugin;
import com.calbetra.m3u8Proxy.ProxyServer;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.UtWrapper;
import com.youku.mtop.MTopManager;
import com.youku.player.util.Logger;
import com.youku.player.util.OrangeConfigProxy;
import com.youku.playerservice.BasePlayerImpl;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.player.BaseMediaPlayer;
import com.youku.playerservice.statistics.proxy.UtProxy;
import com.youku.shuttleproxy.shuttleimpl.ProxyListenerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 包含设置orangeProxy，判断是否使用shuttle。生成proxyUrl的接口
 */
public class ShuttleProxy {

    private static final String TAG = "ShuttleProxy";

    // 本地代理地址的标识
    private static final String SHUTTLE_URL_TAG = "//127.0.0.1:";

    /**
     * Namespace holding the master switch, the MP4 switch, the preload switch and the blacklist;
     * getShuttleOrangeConfig reads a different namespace.
     */
    private static final String ORANGE_NAME_SPACE_SHUTTLE_CONFIG = "shuttle_config";
    private static final String ORANGE_KEY_ENABLE_SHUTTLE_PROXY = "enable_shuttle";//飞梭总开关
    private static final String ORANGE_KEY_ENABLE_MP4 = "enable_shuttle_mp4";//MP4开关

    private static final String ORANGE_KEY_ENABLE_PRE_LOADING_WATCHED_VIDEO = "enable_video_pre_loader";
    private static final String ORANGE_KEY_SHUTTLE_BLACK_LIST = "shuttle_black_list";//下线黑名单
    /**
     * Switch values are compared as strings, so only exactly "1" enables; the disabled value is
     * also the default passed to every switch lookup, so a missing key reads as off.
     */
    private static final String ORANGE_ENABLED_VALUE = String.valueOf(1);//开关开启值
    private static final String ORANGE_DISABLED_VALUE = String.valueOf(0);//开关关闭值
    private static final String ORANGE_NAME_SPACE_YOUKU_MOBILE_SHUTTLE = "youku_mobile_shuttle";

    /**
     * These are the keys of the map that buildPlayerProxyParams hands to ProxyServer, so renaming
     * one changes what that server receives; two of them contain spaces.
     */
    private static final String PARAM_SHUTTLE_DISABLE_LOADING_CACHE = "shuttle_disable_loading_cache";
    private static final String PARAM_SHUTTLE_DISABLE_DRM_DECRYPT = "shuttle_disable_drm_decrypt";
    private static final String PARAM_M3U8_REQUEST_URL_BACKUP = "m3u8_request_url_backup";
    private static final String PARAM_SOURCE_DRM_KEY = "source drm key";
    private static final String PARAM_SOURCE_DRM_TYPE = "source drm Type";
    private static final String PARAM_DATA_SOURCE_START_TIME_MS = "datasource_start_time_ms";
    private static final String PARAM_VIDEO_TAIL_TIME = "video_tail_time";
    private static final String PARAM_PROXY_VIDEO_QUALITY = "proxy_video_quality";
    private static final String PARAM_IS_FREE_FLOW = "is_free_flow";

    // for system debug property
    private static final String SYS_PROP_ENABLE = "debug.shuttle_proxy.enable";
    /**
     * Read only when the main enable property is a hard override; otherwise the static block
     * forces it to empty and MP4 falls back to remote config.
     */
    private static final String SYS_PROP_ENABLE_MP4 = "debug.shuttle_proxy.mp4";
    /**
     * Setting a debug property to this value, or leaving it empty, defers the decision to remote
     * config.
     */
    private static final String SYS_PROP_VALUE_ORANGE = "orange";
    private static final String SYS_PROP_VALUE_ENABLE = String.valueOf(1);

    private static final String SYS_PROP_TOAST = "debug.youku_shuttle_proxy.toast";    // enable shuttle proxy的默认toast
    /**
     * Appended only to proxy URLs newly produced here; it starts with '&', so it is joined as one
     * more query parameter.
     */
    private static final String URL_DISABLE_NETCACHE_PARAMS = "&disable_netcache";  // 后缀

    /**
     * Sent as the DRM type whenever a DRM key is present in the params.
     */
    private static final String DRM_TYPE_PRIVATE = String.valueOf(2);

    /**
     * Makes init's setup run once per process, even under concurrent calls.
     */
    private static final AtomicBoolean IS_INITIALIZED = new AtomicBoolean(false);
    /**
     * Tri-state caches: -1 means not yet read from remote config, 0 off, 1 on. Each is assigned
     * only while it is -1, so once read, a later config change does not alter it for the life of
     * the process.
     */
    private static volatile int sIsEnabled = -1;
    private static volatile int sIsMp4Enabled = -1;
    private static volatile int sIsPreLoadingWatchedVideosEnabled = -1;

    private static final String STRING_EMPTY = "";

    /**
     * Device id cached by isInBlackList after the first non-empty read; used only for the
     * blacklist test.
     */
    private static String sUserId;
    /**
     * Set in init only when Logger.DEBUG is true, so without a debug build no proxy toast is
     * shown.
     */
    private static Context sContext; // for 飞梭状态toast

    /**
     * True only after setOrangeProxy succeeded; the built-in default config source does not count.
     */
    public static boolean checkIfHasOrangeProxy() {
        Logger.d(TAG, "checkIfHasOrangeProxy()");
        return sIsOrangeProxySet.get();
    }

    /**
     * Only the first call installs its source; compareAndSet makes a second or concurrent call log
     * an error and keep the first. Switch values already cached in the tri-state ints are not
     * re-read after the swap.
     */
    public static void setOrangeProxy(OrangeProxyInterface orangeProxy) {
        if (Logger.DEBUG)
            Logger.d(TAG, "setOrangeProxy() - orangeProxy:" + orangeProxy);
        if (sIsOrangeProxySet.compareAndSet(false, true)) {
            sOrangeProxyArf.set(orangeProxy);
        } else {
            Logger.e(TAG, "setOrangeProxy() - OrangeProxy has been set");
        }
    }

    /**
     * Config lookup behind all switches. The switch checks pass "0" as defaultValue and the
     * blacklist lookup passes null, so what an implementation returns for a missing key decides
     * those cases.
     */
    public interface OrangeProxyInterface {
        String get(String nameSpace, String key, String defaultValue);
    }

    /**
     * Adapter handed to CloudConfigWrapper in init, so the proxy library reads its settings
     * through the same replaceable config source. getParamConfig ignores its arguments and always
     * returns a new empty map.
     */
    public static class ShuttleOrangeConfig implements CloudConfigWrapper.CloudConfigWrapperIF {

        @Override
        public String getOrangeConfig(String key, String defaultValue) {
            return getShuttleOrangeConfig(key, defaultValue);
        }

        @Override
        public Map<String, String> getParamConfig(String key, String nameSpace, Map<String, String> defaultValue) {
            return new HashMap<>();
        }
    }

    /**
     * Flips once from false to true in setOrangeProxy and is never reset.
     */
    private static AtomicBoolean sIsOrangeProxySet = new AtomicBoolean(false);

    private static OrangeProxyInterface getOrangeProxy() {
        return sOrangeProxyArf.get();
    }

    /**
     * Active config source, starting with one that delegates to OrangeConfigProxy and replaced at
     * most once by setOrangeProxy.
     */
    private static AtomicReference<OrangeProxyInterface> sOrangeProxyArf = new AtomicReference<OrangeProxyInterface>(new OrangeProxyInterface() {
        @Override
        public String get(String nameSpace, String key, String defalultValue) {
            return OrangeConfigProxy.getInstance().getConfig(nameSpace, key, defalultValue);
        }
    });


    // 这些值，初始化就不再取了。
    private static final String sPropEnabledValue;

    /**
     * Empty unless the enable property is a hard override; not changed after the static block.
     */
    private static String sPropEnabledMp4Value;

    /**
     * True only when the toast property reads exactly "true"; any other value, including the
     * default "false", leaves toasts off.
     */
    private static final boolean sNeedToast;

    static {
        // System properties are read once at class load, so a changed property takes effect only
        // in a new process.
        sPropEnabledValue = SystemProperty.getPropertyWithDefault(SYS_PROP_ENABLE, STRING_EMPTY);
        if (Logger.DEBUG)
            Logger.d(TAG, "static initializer() - enable prop value:" + sPropEnabledValue);
        // The MP4 property matters only under a hard override. For example, enable=1 with mp4=1
        // forces MP4 on, while an empty enable property ignores the mp4 property entirely.
        if (!TextUtils.isEmpty(sPropEnabledValue) && !SYS_PROP_VALUE_ORANGE.equals(sPropEnabledValue)) {
            sPropEnabledMp4Value = SystemProperty.getPropertyWithDefault(SYS_PROP_ENABLE_MP4, STRING_EMPTY);
            if (Logger.DEBUG)
                Logger.d(TAG, "static initializer() - enable mp4 prop value:" + sPropEnabledMp4Value);
        } else {
            sPropEnabledMp4Value = STRING_EMPTY;
        }
        final String toast = SystemProperty.getPropertyWithDefault(SYS_PROP_TOAST, String.valueOf(Boolean.FALSE));
        // Compares against "true" exactly, so "TRUE" or "1" does not enable the toast.
        sNeedToast = String.valueOf(Boolean.TRUE).equals(toast);
        if (Logger.DEBUG)
            Logger.d(TAG, "static initializer() - sNeedToast:" + sNeedToast);
    }

    /**
     * @param context context used to initialize the proxy server.
     */
    public static void init(Context context) {
        if (Logger.DEBUG)
            Logger.d(TAG, "init() - sPropEnabledValue:" + sPropEnabledValue);
        // The result is discarded; the call still runs isInBlackList, which caches the device id
        // in sUserId before checkIfEnabled reads the switch.
        getOrangeShuttleProxyEnabled(); // update 一下
        if (checkIfEnabled()) {
            // Runs only when the proxy is enabled at call time; the server is initialized first,
            // then given its listener, and the UT reporter and config adapter are installed in the
            // same one-time block.
            if (IS_INITIALIZED.compareAndSet(false, true)) {
                ProxyServer.getInstance().init(context);

                ProxyServer.getInstance().registerCallback(new ProxyListenerImpl());

                UtWrapper.setReporter(UtProxy.generateOTTPlayerProxyUTReport());

                CloudConfigWrapper.setListener(new ShuttleOrangeConfig());

                if (Logger.DEBUG) {
                    // The application context is kept so this static field does not hold an
                    // Activity.
                    sContext = context.getApplicationContext();
                }

                initShuttleVPM();//初始化vpm
                Logger.e(TAG, "init() - initialized shuttle proxy");
            } else {
                Logger.e(TAG, "init() - shuttle proxy has been initialized, will not initialize again");
            }
        }
    }

    /**
     * 判断url是否是Proxy地址
     *
     * @param url 目标url
     * @return true代里是Proxy地址，否则不是
     */
    public static boolean checkIfProxyUrl(String url) {
        // Plain substring test on the loopback marker; null or empty gives false.
        return !TextUtils.isEmpty(url) && url.contains(SHUTTLE_URL_TAG);
    }

    public static boolean checkIfEnabled() {
        // A non-empty property other than "orange" decides alone: "1" enables, any other value
        // such as "0" or "true" disables, whatever the API level.
        if (!TextUtils.isEmpty(sPropEnabledValue) && !SYS_PROP_VALUE_ORANGE.equals(sPropEnabledValue)) {
            return SYS_PROP_VALUE_ENABLE.equals(sPropEnabledValue);
        }

        // Below API 21 the proxy is off unless the property forces it on; on 21 and above the
        // remote switch is read on the first call and cached in sIsEnabled.
        if (Build.VERSION.SDK_INT >= 21) {
            if (-1 == sIsEnabled) {
                sIsEnabled = getOrangeShuttleProxyEnabled();
            }
            return 1 == sIsEnabled;
        }
        return false;
    }

    public static boolean checkIfMp4Enabled() {
        if (Logger.DEBUG)
            Logger.d(TAG, "checkIfMp4Enabled() - sIsEnabled：" + sIsEnabled + " sPropEnabledMp4Value:" + sPropEnabledMp4Value + " sIsMp4Enabled:" + sIsMp4Enabled);
        // MP4 also needs the master switch: the property path returns false when checkIfEnabled is
        // false, even if the mp4 property is "1".
        if (!TextUtils.isEmpty(sPropEnabledMp4Value) && !SYS_PROP_VALUE_ORANGE.equals(sPropEnabledMp4Value)) {
            return checkIfEnabled() && SYS_PROP_VALUE_ENABLE.equals(sPropEnabledMp4Value);
        }
        // On API 21 and above the first remote read is cached in sIsMp4Enabled, and the result
        // still requires checkIfEnabled.
        if (Build.VERSION.SDK_INT >= 21) {
            if (-1 == sIsMp4Enabled) {
                sIsMp4Enabled = getOrangeShuttleProxyMp4Enabled();
            } else {
                getOrangeShuttleProxyMp4Enabled();
            }
            return checkIfEnabled() && 1 == sIsMp4Enabled;
        }
        Logger.e(TAG, "checkIfMp4Enabled() - ShuttleProxy is not enabled in the device below 5.0");
        return false;
    }

    public static boolean checkIfPreLoadingWatchedVideosEnabled() {
        if (Logger.DEBUG)
            Logger.d(TAG, "checkIfPreLoadingWatchedVideosEnabled() - sIsEnabled：" + sIsEnabled + " sIsPreLoadingWatchedVideosEnabled:" + sIsPreLoadingWatchedVideosEnabled);
        // Same shape as the MP4 check but with no property override: the remote preload switch is
        // cached on first read and combined with the master switch.
        if (Build.VERSION.SDK_INT >= 21) {
            if (-1 == sIsPreLoadingWatchedVideosEnabled) {
                sIsPreLoadingWatchedVideosEnabled = getOrangePreLoadingWatchedVideosEnabled();
            } else {
                getOrangePreLoadingWatchedVideosEnabled();
            }
            return checkIfEnabled() && 1 == sIsPreLoadingWatchedVideosEnabled;
        }
        Logger.e(TAG, "checkIfMp4Enabled() - ShuttleProxy is not enabled in the device below 5.0");
        return false;
    }

    /**
     * Value object read by getProxyUrl, startPreload and ShuttlePlaylist. Its private constructor
     * means instances come only from Builder, and the enclosing class reads its private fields
     * directly.
     */
    public static class ProxyUrlParams {
        private String url;
        private String backUrl;
        private String aliDrmKey;
        private String drmType;
        private int frontSkipTime;
        private int rearSkipTime;
        private String videoQuality;
        private boolean mobileDataFree;
        /**
         * Extra entries copied into the proxy parameter map last, so they override any built-in
         * key of the same name.
         */
        private HashMap<String, String> fakeM3u8Params;
        /**
         * When true, getProxyUrl returns right after computing the URL, without the position
         * callback or the result counter.
         */
        private boolean isPlayerPreload;

        private ProxyUrlParams() {
        }

        @Override
        public String toString() {
            // Lists every field except fakeM3u8Params.
            final StringBuilder sb = new StringBuilder();
            sb.append("ProxyUrlParams{");
            sb.append("url:").append(this.url);
            sb.append(", backUrl:").append(this.backUrl);
            sb.append(", aliDrmKey:").append(this.aliDrmKey);
            sb.append(", drmType:").append(this.drmType);
            sb.append(", frontSkipTime:").append(this.frontSkipTime);
            sb.append(", rearSkipTime:").append(this.rearSkipTime);
            sb.append(", videoQuality:").append(this.videoQuality);
            sb.append(", mobileDataFree:").append(this.mobileDataFree);
            sb.append(", isPlayerPreload:").append(this.isPlayerPreload);
            sb.append("}");
            return sb.toString();
        }

        /**
         * Unset fields keep Java defaults: null strings, zero skip times and false flags.
         * buildPlayerProxyParams treats these as absent or off.
         */
        public static class Builder {
            private String mUrl;
            private String mBackUrl;
            private String mAliDrmKey;
            private String mDrmType;
            private int mFrontSkipTime;
            private int mRearSkipTime;
            private String mVideoQuality;
            private boolean mMobileDataFree;
            private HashMap<String, String> mFakeM3u8Params;
            private boolean mIsPlayerPreload;

            public Builder(String url) {
                mUrl = url;
            }

            public Builder setUrl(String url) {
                mUrl = url;
                return this;
            }

            public Builder setBackUrl(String backUrl) {
                mBackUrl = backUrl;
                return this;
            }

            public Builder setDrmKey(String drmKey) {
                mAliDrmKey = drmKey;
                return this;
            }

            public Builder setDrmType(String drmType) {
                mDrmType = drmType;
                return this;
            }

            public Builder setFrontSkipTime(int skipTime) {
                mFrontSkipTime = skipTime;
                return this;
            }

            public Builder setRearSkipTime(int skipTime) {
                mRearSkipTime = skipTime;
                return this;
            }

            public Builder setVideoQuality(String videoQuality) {
                mVideoQuality = videoQuality;
                return this;
            }

            public Builder setMobileDataFree(boolean mobileDataFree) {
                mMobileDataFree = mobileDataFree;
                return this;
            }

            public Builder setFakeM3u8Params(HashMap<String, String> fakeM3u8Params) {
                mFakeM3u8Params = fakeM3u8Params;
                return this;
            }

            public Builder setIsPlayerPreload(boolean isPlayerPreload) {
                mIsPlayerPreload = isPlayerPreload;
                return this;
            }

            /**
             * Copies the builder's fields into a fresh instance; the fake-params map is shared by
             * reference, so later changes to the caller's HashMap show up in the built params.
             */
            public ProxyUrlParams build() {
                ProxyUrlParams params = new ProxyUrlParams();
                params.url = mUrl;
                params.backUrl = mBackUrl;
                params.aliDrmKey = mAliDrmKey;
                params.drmType = mDrmType;
                params.frontSkipTime = mFrontSkipTime;
                params.rearSkipTime = mRearSkipTime;
                params.videoQuality = mVideoQuality;
                params.mobileDataFree = mMobileDataFree;
                params.fakeM3u8Params = mFakeM3u8Params;
                params.isPlayerPreload = mIsPlayerPreload;

                return params;
            }
        }
    }

    /**
     * Entry point for a BasePlayerImpl. The first counter call records one request with no
     * dimensions. The second runs only on the enabled, non-preload path and records the video type
     * and whether the URL was rewritten.
     */
    public static String getProxyUrl(BasePlayerImpl player, ProxyUrlParams params) {
        commitGetShuttleProxyUrlVPM(null, null, false);

        String proxyUrl;
        if (!checkIfEnabled()) {
            Logger.e(TAG, "getProxyUrl() - player proxy is switched off");
            // Switched off: the source URL is returned unchanged, with no callback and no result
            // counter.
            proxyUrl = params.url;
        } else {
            if (player != null
                    && player.getVideoInfo() != null
                    && params != null) {
                // Stores the source URL on the video info before any conversion.
                player.getVideoInfo().setPlayProxyURL(params.url);
            }
            proxyUrl = getProxyUrl(params);
            if (params.isPlayerPreload) {
                return proxyUrl;
            }
            // Only a URL containing the loopback marker gets the callback; a pass-through, such as
            // an MP4 while the MP4 switch is off, skips it.
            if (player != null && checkIfProxyUrl(proxyUrl)) {
                player.setShuttleOriginUrl(params.url);

                // Keyed by the source URL, not the proxy URL; the callback captures player, and
                // stopProxy with the same source URL clears it.
                ProxyServer.getInstance().setInfoCallback(params.url, new PlayerProxyPlugin.PlayerInfoCallback() {
                    @Override
                    public int getPosition() {
                        int position = player.getCurrentPosition();
                        if (Logger.DEBUG)
                            Logger.d(TAG, "getPosition() - position:" + position);
                        return position;
                    }
                });
            }
            commitGetShuttleProxyUrlVPM(params.url, proxyUrl, true);

        }

        return proxyUrl;
    }

    /**
     * Mirrors the BasePlayerImpl overload step for step for a BaseMediaPlayer, with the same
     * counters, preload early return and callback keyed by the source URL.
     */
    public static String getProxyUrl(BaseMediaPlayer player, ProxyUrlParams params) {
        commitGetShuttleProxyUrlVPM(null, null, false);

        String proxyUrl;
        if (!checkIfEnabled()) {
            Logger.e(TAG, "getProxyUrl() - player proxy is switched off");
            proxyUrl = params.url;
        } else {
            if (player != null
                    && player.getVideoInfo() != null
                    && params != null) {
                player.getVideoInfo().setPlayProxyURL(params.url);
            }
            proxyUrl = getProxyUrl(params);

            // 如果是预加载，计算一次，不要回调，后面的操作也不要了
            if (params.isPlayerPreload) {
                return proxyUrl;
            }

            if (player != null && checkIfProxyUrl(proxyUrl)) {
                player.setShuttleOriginUrl(params.url);

                ProxyServer.getInstance().setInfoCallback(params.url, new PlayerProxyPlugin.PlayerInfoCallback() {
                    @Override
                    public int getPosition() {
                        int position = player.getCurrentPosition();
                        if (Logger.DEBUG)
                            Logger.d(TAG, "getPosition() - position:" + position);
                        return position;
                    }
                });
            }
            commitGetShuttleProxyUrlVPM(params.url, proxyUrl, true);
        }

        return proxyUrl;
    }

    /**
     * Returns 1 only when the master switch reads "1" and the device is not blacklisted; a missing
     * key reads as "0" and gives 0.
     */
    private static int getOrangeShuttleProxyEnabled() {
        final String orangeValue = getOrangeProxy().get(ORANGE_NAME_SPACE_SHUTTLE_CONFIG, ORANGE_KEY_ENABLE_SHUTTLE_PROXY, ORANGE_DISABLED_VALUE);
        if (Logger.DEBUG)
            Logger.d(TAG, "getOrangeShuttleProxyEnabled() - orange value:" + orangeValue);
        final boolean enabled = ORANGE_ENABLED_VALUE.equals(orangeValue) && !isInBlackList();
        if (Logger.DEBUG) Logger.d(TAG, "getOrangeShuttleProxyEnabled() - enabled:" + enabled);
        return enabled ? 1 : 0;
    }

    /**
     * Returns 1 only when the MP4 switch reads exactly "1"; the blacklist is not consulted here.
     */
    private static int getOrangeShuttleProxyMp4Enabled() {
        final String orangeValue = getOrangeProxy().get(ORANGE_NAME_SPACE_SHUTTLE_CONFIG, ORANGE_KEY_ENABLE_MP4, ORANGE_DISABLED_VALUE);
        if (Logger.DEBUG)
            Logger.d(TAG, "getOrangeShuttleProxyMp4Enabled() - orange value:" + orangeValue);
        final boolean enabled = ORANGE_ENABLED_VALUE.equals(orangeValue);
        if (Logger.DEBUG) Logger.d(TAG, "getOrangeShuttleProxyMp4Enabled() - enabled:" + enabled);
        return enabled ? 1 : 0;
    }

    /**
     * Returns 1 only when the preload switch reads exactly "1".
     */
    private static int getOrangePreLoadingWatchedVideosEnabled() {
        final String orangeValue = getOrangeProxy().get(ORANGE_NAME_SPACE_SHUTTLE_CONFIG, ORANGE_KEY_ENABLE_PRE_LOADING_WATCHED_VIDEO, ORANGE_DISABLED_VALUE);
        if (Logger.DEBUG)
            Logger.d(TAG, "getOrangePreLoadingWatchedVideosEnabled() - orange value:" + orangeValue);
        final boolean enabled = ORANGE_ENABLED_VALUE.equals(orangeValue);
        if (Logger.DEBUG) Logger.d(TAG, "getOrangePreLoadingWatchedVideosEnabled() - enabled:" + enabled);
        return enabled ? 1 : 0;
    }

    /**
     * Reads from the namespace used by the proxy library settings and the VPM heartbeat, separate
     * from the switches' namespace.
     */
    private static String getShuttleOrangeConfig(String key, String defaultValue) {
        return getOrangeProxy().get(ORANGE_NAME_SPACE_YOUKU_MOBILE_SHUTTLE, key, defaultValue);
    }

    /**
     * The blacklist is one string tested with contains and is not split. For example, list
     * "aaa,bbb" with device id "bbb" matches. A null or empty list, or no device id yet because
     * the MTop instance is null, means not blacklisted.
     */
    private static boolean isInBlackList() {
        final String blacklist = getOrangeProxy().get(ORANGE_NAME_SPACE_SHUTTLE_CONFIG, ORANGE_KEY_SHUTTLE_BLACK_LIST, null);

        if (TextUtils.isEmpty(sUserId) && MTopManager.getMtopInstance() != null) {
            sUserId = MTopManager.getMtopInstance().getUtdid();
        }

        if (Logger.DEBUG)
            Logger.d(TAG, "isInBlackList() - blacklist:" + blacklist + " sUserId:" + sUserId);

        return !TextUtils.isEmpty(blacklist) && !TextUtils.isEmpty(sUserId) && blacklist.contains(sUserId);
    }

    private static void commitGetShuttleProxyUrlVPM(String url, String proxyUrl, boolean success) {
        if (!success) {
            AppMonitor.Counter.commit("YKShuttleProxy", "YKShuttleProxy_GetProxyUrl", 1.0);
        } else {
            String type = STRING_EMPTY;
            String result;
            if (!TextUtils.isEmpty(url)) {
                if (url.contains(".mp4")) {
                    type = "mp4";
                } else if (url.contains(".m3u8")) {
                    type = "m3u8";
                }
                if (!url.equals(proxyUrl)) {
                    result = "1";
                } else {
                    result = "0";
                }
            } else {
                result = "0";
            }
            final JSONObject json = new JSONObject();
            json.put("videoType", type);
            json.put("result", result);
            AppMonitor.Counter.commit("YKShuttleProxy", "YKShuttleProxy_GetProxyUrl", json.toJSONString(), 1.0);
        }
    }

    /**
     * Builds the parameter map for ProxyServer. The two disable flags are always "true", and the
     * backup key is always present, empty when there is no backup. The DRM key and type go in
     * together only when a key exists. Skip times are added only when positive; for example,
     * frontSkipTime 0 and rearSkipTime 5000 give only video_tail_time=5000.
     */
    private static Map<String, String> buildPlayerProxyParams(ProxyUrlParams params) {
        Map<String, String> map = new HashMap<>();
        map.put(PARAM_SHUTTLE_DISABLE_LOADING_CACHE, String.valueOf(true));
        map.put(PARAM_SHUTTLE_DISABLE_DRM_DECRYPT, String.valueOf(true));
        if (TextUtils.isEmpty(params.backUrl)) {
            map.put(PARAM_M3U8_REQUEST_URL_BACKUP, STRING_EMPTY);
        } else {
            map.put(PARAM_M3U8_REQUEST_URL_BACKUP, params.backUrl);
        }
        if (!TextUtils.isEmpty(params.aliDrmKey)) {
            map.put(PARAM_SOURCE_DRM_KEY, params.aliDrmKey);
            map.put(PARAM_SOURCE_DRM_TYPE, DRM_TYPE_PRIVATE);
        }
        if (params.frontSkipTime > 0) {
            map.put(PARAM_DATA_SOURCE_START_TIME_MS, String.valueOf(params.frontSkipTime));
        }
        if (params.rearSkipTime > 0) {
            map.put(PARAM_VIDEO_TAIL_TIME, String.valueOf(params.rearSkipTime));
        }
        if (!TextUtils.isEmpty(params.videoQuality)) {
            map.put(PARAM_PROXY_VIDEO_QUALITY, params.videoQuality);
        }
        // Always written, as "1" or "0".
        if (params.mobileDataFree) {
            map.put(PARAM_IS_FREE_FLOW, String.valueOf(1));
        } else {
            map.put(PARAM_IS_FREE_FLOW, String.valueOf(0));
        }

        // Copied after the built-in entries, so a fake key such as "is_free_flow" replaces the
        // computed value.
        if (params.fakeM3u8Params != null) {
            Iterator<Map.Entry<String, String>> iterator = params.fakeM3u8Params.entrySet().iterator();
            Map.Entry<String, String> entry;
            while (iterator.hasNext()) {
                entry = iterator.next();
                Logger.d(TAG, "buildPlayerProxyParams() - fake m3u8 key:" + entry.getKey() + " value:" + entry.getValue());
                map.put(entry.getKey(), entry.getValue());
            }
        }

        return map;
    }

    /**
     * Core conversion shared by both public overloads. A URL without "m3u" counts as MP4 and comes
     * back unchanged while the MP4 check is false. A null or empty url is also returned as is.
     */
    private static String getProxyUrl(ProxyUrlParams params) {
        if (Logger.DEBUG)
            Logger.d(TAG, "getProxyUrl() - params:" + params);

        String url = params.url;
        if (!TextUtils.isEmpty(url)) {
            if (!checkIfMp4Enabled() && (-1 == url.indexOf("m3u"))) {
                Logger.e(TAG, "getProxyUrl() - mp4 function is not enabled");
                return url;
            }

            // Checked before conversion, so a URL that was already a proxy URL does not get the
            // suffix a second time.
            final boolean isProxyUrl = checkIfProxyUrl(url);

            Map<String, String> map = buildPlayerProxyParams(params);

            // Converts the source URL with the preload flag from params; addItem makes the same
            // call but always passes true for preload.
            url = ProxyServer.getInstance().getProxyUrl(params.url, true, map, false, params.isPlayerPreload);

            if (Logger.DEBUG)
                Logger.d(TAG, "getProxyUrl() - player proxy url:" + url);

            // 给新生成的proxy地址加后缀
            if (!isProxyUrl && checkIfProxyUrl(url)) {
                // The toast follows only a newly made proxy URL, not a pass-through or an already
                // proxied one.
                url += URL_DISABLE_NETCACHE_PARAMS;

                // url proxy enabled, will toast
                showShuttleProxyToast();
            }
        } else {
            Logger.e(TAG, "getProxyUrl() - url is null");
        }

        return url;
    }

    /**
     * Starts playback of a prepared ShuttlePlaylist. It needs at least one addItem with a
     * non-empty URL first, since that fills playlist, proxyPlayUrlList and proxyUrlParams. It
     * returns false when the proxy is off or the list is empty, and true otherwise, including the
     * preload case, which returns before anything is played.
     */
    public static boolean playbackPlaylist(BasePlayerImpl player, @NonNull ShuttlePlaylist shuttlePlaylist) {
        commitGetShuttleProxyUrlVPM(null, null, false);
        if (!checkIfEnabled()) {
            Logger.e(TAG, "preparePlaylist() - player proxy is switched off");
            return false;
        } else if (shuttlePlaylist.isEmpty()) {
            Logger.e(TAG, "preparePlaylist() - shuttlePlaylist is empty");
            return false;
        } else {
            if (Logger.DEBUG)
                Logger.d(TAG, "preparePlaylist() - ShuttlePlaylist:" + shuttlePlaylist.toString());
            if (player != null
                    && player.getVideoInfo() != null
                    && !shuttlePlaylist.isEmpty()) {
                // Uses the first clip's source URL, whatever startIndex is.
                player.getVideoInfo().setPlayProxyURL(shuttlePlaylist.playlist.get(0));
            }
            // proxyUrlParams is the first added clip's params unless setProxyParam replaced them.
            if (shuttlePlaylist.proxyUrlParams.isPlayerPreload) {
                return true;
            }
            // Index 0 of the two lists is the same clip, since addItem appends to both together.
            String url = shuttlePlaylist.playlist.get(0);
            String proxyUrl = shuttlePlaylist.proxyPlayUrlList.get(0);

            if (player != null && checkIfProxyUrl(proxyUrl)) {
                player.setShuttleOriginUrl(url);

                ProxyServer.getInstance().setInfoCallback(url, new PlayerProxyPlugin.PlayerInfoCallback() {
                    @Override
                    public int getPosition() {
                        int position = player.getCurrentPosition();
                        if (Logger.DEBUG)
                            Logger.d(TAG, "getPosition() - position:" + position);
                        return position;
                    }
                });
                // url proxy enabled, will toast
                showShuttleProxyToast();
            }

            commitGetShuttleProxyUrlVPM(url, proxyUrl, true);
            // The whole list of source URLs, the shared parameter map and startIndex go to
            // ProxyServer; the per-clip proxy URLs are not passed. Call setStartPosition after the
            // last addItem so startIndex reflects every duration.
            ProxyServer.playPlaylist(shuttlePlaylist.playlist, shuttlePlaylist.mapParam, shuttlePlaylist.startIndex);
            return true;
        }
    }

    /**
     * Accumulates clips for playlist playback. playlist, durationList and proxyPlayUrlList grow
     * together in addItem, so index i in each refers to the same clip; totalDuration is their
     * running sum.
     */
    public static class ShuttlePlaylist {
        private ArrayList<String> playlist = new ArrayList<String>(10);
        private ArrayList<Long> durationList = new ArrayList<Long>(10);
        private ArrayList<String> proxyPlayUrlList = new ArrayList<String>(10);

        private long totalDuration = 0L;
        private long startPosition = 0L;
        private long startClipPosition = 0L;
        private int startIndex = 0;
        private Map<String, String> mapParam;
        private ProxyUrlParams proxyUrlParams;

        public List<String> getProxyPlayUrlList() {
            return proxyPlayUrlList;
        }

        /**
         * Finds the clip holding startPosition by summing durations until the running end reaches
         * it. Example: durations 10000, 20000, 30000 with startPosition 25000. The first end,
         * 10000, is less, so startIndex becomes 1; the second end, 30000, is not, so it stays 1. A
         * position of exactly 10000 stays in clip 0, and a position past the total makes
         * startIndex equal to the clip count.
         */
        public void setStartPosition(long startPosition) {
            this.startPosition = startPosition;
            this.startIndex = 0;

            long accumulatedOffset = 0;
            long offset;
            final int N = durationList.size();
            for (int i = 0; i < N; i++) {
                offset = accumulatedOffset + durationList.get(i);
                if (offset < startPosition) {
                    startIndex++;
                } else {
                    // the start position lies in the current clip
                    break;
                }
                accumulatedOffset = offset;
            }
        }

        public boolean isEmpty() {
            // Based on playlist alone; clips skipped by addItem do not count.
            return playlist.size() < 1;
        }

        /**
         * Clears every list and the shared params, so the next addItem sets proxyUrlParams and
         * mapParam afresh.
         */
        public void reset() {
            playlist.clear();
            durationList.clear();
            proxyPlayUrlList.clear();
            totalDuration = 0L;
            startPosition = 0L;
            startIndex = 0;
            mapParam = null;
            proxyUrlParams = null;
        }

        /**
         * @param proxyUrlParams parameters of the clip to add
         * @param duration       in milliseconds
         * @return url playing url
         */
        public String addItem(@NonNull ProxyUrlParams proxyUrlParams, long duration) {
            if (Logger.DEBUG)
                Logger.d(TAG, "addItem() - params:" + proxyUrlParams);
            String url = proxyUrlParams.url;

            String proxyUrl;
            if (!TextUtils.isEmpty(url)) {
                if (!checkIfMp4Enabled() && (!url.contains("m3u"))) {
                    Logger.e(TAG, "getProxyUrl() - mp4 function is not enabled");
                    return url;
                }
                playlist.add(url);
                durationList.add(duration);
                totalDuration += duration;

                final boolean isProxyUrl = checkIfProxyUrl(url);

                Map<String, String> map = buildPlayerProxyParams(proxyUrlParams);

                proxyUrl = ProxyServer.getInstance().getProxyUrl(url, true, map, false, true);

                if (Logger.DEBUG)
                    Logger.d(TAG, "getProxyUrl() - player proxy url:" + proxyUrl);

                // 给新生成的proxy地址加后缀
                if (!isProxyUrl && checkIfProxyUrl(proxyUrl)) {
                    proxyUrl += URL_DISABLE_NETCACHE_PARAMS;
                }

                proxyPlayUrlList.add(proxyUrl);

                // Only the first added clip's params and map are kept for the whole playlist;
                // later clips' maps serve only their own proxy URL.
                if (null == this.proxyUrlParams) {
                    this.proxyUrlParams = proxyUrlParams;
                }

                if (null == mapParam) {
                    mapParam = map;
                }
            } else {
                proxyUrl = url;
                Logger.e(TAG, "addItem() - url is null");
            }
            return proxyUrl;
        }

        /**
         * Replaces the shared params and rebuilds the map; proxy URLs already computed for added
         * clips are left as they are.
         */
        public void setProxyParam(@NonNull ProxyUrlParams params) {
            this.proxyUrlParams = params;
            mapParam = buildPlayerProxyParams(params);
        }
    }

    /**
     * Returns the key only for self-DRM videos, else null; a null passed to setDrmKey makes
     * buildPlayerProxyParams leave out both DRM entries.
     */
    public static String getDrmKey(SdkVideoInfo videoInfo) {
        if (videoInfo != null && videoInfo.isSelfDrm()) {
            return videoInfo.getDrmKey();
        }
        return null;
    }

    /**
     * Same gating as getProxyUrl: proxy off, MP4 while MP4 is disabled, or an empty url does
     * nothing. No URL is returned, and no suffix, callback or counter is involved.
     */
    public static void startPreload(ProxyUrlParams params) {
        if (!checkIfEnabled()) {
            Logger.e(TAG, "startPreload() - player proxy is switched off");
            return;
        }
        if (Logger.DEBUG)
            Logger.d(TAG, "startPreload() - params:" + params);

        String url = params.url;
        if (!TextUtils.isEmpty(url)) {
            if (!checkIfMp4Enabled() && (-1 == url.indexOf("m3u"))) {
                Logger.e(TAG, "startPreload() - mp4 function is not enabled");
                return;
            }
            Map<String, String> map = buildPlayerProxyParams(params);

            ProxyServer.getInstance().startPreload(params.url, map, false);
        } else {
            Logger.e(TAG, "startPreload() - url is null");
        }
    }

    /**
     * Forwards a seek in milliseconds for the given URL; nothing happens when the proxy is off or
     * the url is empty.
     */
    public static void seek(String url, int msec) {
        if (!checkIfEnabled()) {
            Logger.e(TAG, "seek() - player proxy is switched off");
            return;
        }

        if (Logger.DEBUG)
            Logger.d(TAG, "seek() - url:" + url + " msec:" + msec);

        if (!TextUtils.isEmpty(url)) {
            ProxyServer.getInstance().seekTo(url, msec);
        } else {
            Logger.e(TAG, "seek() - url is null");
        }
    }

    /**
     * Tells the proxy server that loading began for this URL, flagged as ad or not; skipped when
     * the proxy is off or the url is empty.
     */
    public static void onPlayerStartLoading(String url, boolean isAd) {
        if (!checkIfEnabled()) {
            Logger.e(TAG, "onPlayerStartLoading() - player proxy is switched off");
            return;
        }

        if (Logger.DEBUG)
            Logger.d(TAG, "onPlayerStartLoading() - url:" + url + " isAd:" + isAd);

        if (!TextUtils.isEmpty(url)) {
            ProxyServer.getInstance().notifyLoadingStarted(url, isAd);
        } else {
            Logger.e(TAG, "onPlayerStartLoading() - url is null");
        }
    }

    /**
     * Counterpart of onPlayerStartLoading with the same gating, reporting that loading finished.
     */
    public static void onPlayerStopLoading(String url, boolean isAd) {
        if (!checkIfEnabled()) {
            Logger.e(TAG, "onPlayerStopLoading() - player proxy is switched off");
            return;
        }

        if (Logger.DEBUG)
            Logger.d(TAG, "onPlayerStopLoading() - url:" + url + " isAd:" + isAd);

        if (!TextUtils.isEmpty(url)) {
            ProxyServer.getInstance().notifyLoadingFinished(url, isAd);
        } else {
            Logger.e(TAG, "onPlayerStopLoading() - url is null");
        }
    }

    /**
     * @param url to stop the Proxy server with, same as play url.
     */
    public static void stopProxy(String url) {
        // Clears the position callback before stopping the server for that URL, which drops the
        // player reference captured in getProxyUrl or playbackPlaylist.
        if (!checkIfEnabled()) {
            Logger.e(TAG, "stopProxy() - player proxy is switched off");
            return;
        }

        if (Logger.DEBUG)
            Logger.d(TAG, "stopProxy() - url:" + url);

        if (!TextUtils.isEmpty(url)) {
            ProxyServer.getInstance().setInfoCallback(url, null);
            ProxyServer.getInstance().stopServer(url);
        } else {
            Logger.e(TAG, "stopProxy() - url is null");
        }
    }

    /**
     * -- 提供接口设置飞梭的快慢选区。
     *
     * @param isFast     对于设置提速还是减速
     * @param multiplier 提速，或者减速的倍数。
     */
    public static void setSpeedMultiplier(boolean isFast, float multiplier) {
        // No range check on multiplier here; the direction and value go straight to ProxyServer.
        if (!checkIfEnabled()) {
            Logger.e(TAG, "setSpeedMultiplier() - player proxy is switched off");
            return;
        }

        if (Logger.DEBUG)
            Logger.d(TAG, "setSpeedMultiplier() - use:" + isFast + " multiplier:" + multiplier);

        ProxyServer.getInstance().speedMultiplier(isFast, multiplier);
    }

    /**
     * -- 提供接口只看某个演员的片段
     *
     * @param startPos 片段开始位置
     * @param interval 片段时长
     */
    public static void watchOneActorOnly(int[] startPos, int interval[]) {
        // Both arrays go to ProxyServer.onlySee unchanged, with no length or null check here; the
        // log line copes with null through Arrays.toString.
        if (!checkIfEnabled()) {
            Logger.e(TAG, "watchOneActorOnly() - player proxy is switched off");
            return;
        }

        if (Logger.DEBUG)
            Logger.d(TAG, "watchOneActorOnly() - positions:" + Arrays.toString(startPos) + " durations:" + Arrays.toString(interval));

        ProxyServer.getInstance().onlySee(startPos, interval);
    }

    /**
     * Configures the VPM heartbeat from one config value. "false" in any letter case disables it;
     * anything else is parsed as the interval in milliseconds, with 60000 passed to strToLong as
     * the fallback. If the lookup throws, the defaults (enabled, 60000) stay.
     */
    public static void initShuttleVPM() {
        boolean bmbHeartBeatEnabled = true;
        long timeInterval = 60000L;
        try {
            final String vpm_heart_beat = getShuttleOrangeConfig("vpm_heart_beat_bmb_vod_play", "60000");
            if (Logger.DEBUG)
                Logger.d(TAG, "bmb vod play heart beat status='" + vpm_heart_beat + "'");
            if ("false".equalsIgnoreCase(vpm_heart_beat)) {
                bmbHeartBeatEnabled = false;
            } else {
                timeInterval = ShuttleUtils.strToLong(vpm_heart_beat, 60000L);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "default bmb vod play heart beat status");
        }
        VpmLogManager.getInstance().enableHeartBeatForBmbVodPlay(bmbHeartBeatEnabled, timeInterval);
    }

    /**
     * Shows the toast only when sNeedToast and sContext are both set, which requires a debug
     * build. Off the main thread it posts to a main-looper Handler, since Toast needs a looper
     * thread; on the main thread it runs at once.
     */
    private static void showShuttleProxyToast() {
        if (sNeedToast && null != sContext) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(sContext, "正在使用飞梭加速", Toast.LENGTH_SHORT).show();
                }
            };

            if (Looper.getMainLooper() != Looper.myLooper()) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

}
