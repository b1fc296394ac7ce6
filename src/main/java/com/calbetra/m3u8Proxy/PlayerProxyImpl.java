/*
 * Serves as the single in-process entry point that the player calls to route media addresses
 * through a local proxy on 127.0.0.1. init must come first: it keeps the application context, sets
 * up HTTP and the mp4 cache, and starts the proxy server on a background task, which then hands
 * the shared event listener to LocalServerHelp and CacheDirHolder. Addresses containing "m3u8" go
 * to LocalServerHelp, and those containing "mp4" or "mp5" go to CacheDirHolder, for both playback
 * and preloads. Proxy events fan out from one internal listener to every callback registered here,
 * and playback hints reach TsMemoryManager by playlist key.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.text.TextUtils;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.cache.CacheManager;
import com.calbetra.m3u8Proxy.p2pvideocache.BackgroundProxyHelper;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2pCacheScheduler;
import com.calbetra.m3u8Proxy.p2pvideocache.PP2PEngineManager;
import com.calbetra.mp4proxy.Mp4CacheManager;
import com.calbetra.ottsdkwrapper.CacheKey;
import com.calbetra.ottsdkwrapper.FeatureFlags;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.p2p.OttP2PRemote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 内嵌代理的实现类
 */
public class PlayerProxyImpl implements PlayerProxyPlugin {

    /**
     * Set once by init to the application context. While it is non-null, later init calls return
     * at once.
     */
    private Context appContext = null;
    private NetWorkListener netListener = null;
    /**
     * The callbacks that netListener relays to. The list itself is the lock, both while
     * dispatching and in registerCallback and unregisterCallback.
     */
    private ArrayList<NetWorkListener> listeners = new ArrayList<>();


    /**
     * Holder idiom: the single instance is built on the first getInstance call.
     */
    private static class InstanceHolder {
        private static PlayerProxyImpl INSTANCE = new PlayerProxyImpl();
    }

    public static PlayerProxyImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private PlayerProxyImpl() {
        // This one listener is handed to LocalServerHelp and CacheDirHolder. Each method copies
        // the event to every registered callback in registration order. Dispatch holds the list
        // lock, so a callback registered or removed from another thread waits until the current
        // event has reached all callbacks.
        netListener = new NetWorkListener() {

            @Override
            public void onNetSpeedStatus(int currIndex, int lastTs, int fileSpeed, int netSpeed, int avgSpeed, int prevSpeed) {
                synchronized (listeners) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        NetWorkListener cb = listeners.get(i);
                        if (cb != null) {
                            cb.onNetSpeedStatus(currIndex, lastTs, fileSpeed, netSpeed, avgSpeed, prevSpeed);
                        }
                    }
                }
            }

            @Override
            public void onDuration(double time) {
                synchronized (listeners) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        NetWorkListener cb = listeners.get(i);
                        if (cb != null) {
                            cb.onDuration(time);
                        }
                    }
                }
            }

            @Override
            public void onNetException(ErrorCode preCode, String url, Exception ex, int speed, String errTs,
                                       int sucCnt, int period, int status, int preStatus, int retry, int totalRetry,
                                       int duration, String host, Map<String, String> extra) {
                synchronized (listeners) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        NetWorkListener cb = listeners.get(i);
                        if (cb != null) {
                            cb.onNetException(preCode, url, ex, speed, errTs, sucCnt, period, status, preStatus, retry, totalRetry, duration, host, extra);
                        }
                    }
                }
            }


            @Override
            public void onM3u8Info(ErrorCode preCode, String url, boolean isSuc, String source, int duration, Map<String, String> extra) {
                synchronized (listeners) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        NetWorkListener cb = listeners.get(i);
                        if (cb != null) {
                            cb.onM3u8Info(preCode, url, isSuc, source, duration, extra);
                        }
                    }
                }
            }

            @Override
            public void onTsInfo(ErrorCode preCode, String url, Map<String, String> extra) {
                synchronized (listeners) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        NetWorkListener cb = listeners.get(i);
                        if (cb != null) {
                            cb.onTsInfo(preCode, url, extra);
                        }
                    }
                }
            }
            @Override
            public void onRunningStatus(ErrorCode preCode, String url, Map<String, String> extra) {
                synchronized (listeners) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        NetWorkListener cb = listeners.get(i);
                        if (cb != null) {
                            cb.onRunningStatus(preCode, url, extra);
                        }
                    }
                }
            }

            @Override
            public void onBackupInfo(ErrorCode preCode, String url, Map<String, String> extra) {
                synchronized (listeners) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        NetWorkListener cb = listeners.get(i);
                        if (cb != null) {
                            cb.onBackupInfo(preCode, url, extra);
                        }
                    }
                }
            }
        };
    }

    /**
     * Delegates to HttpSetup.initAll. init passes the caller's context here rather than the
     * application context.
     */
    public void initHttp(Context context) {
        HttpSetup.initAll(context);
    }

    /**
     * Does nothing for a null context or once appContext is set. If getApplicationContext returns
     * null, appContext stays null, so a later call can try again. The steps run in order: mp4
     * cache, HTTP, client wiring, flags copied into AppContext, and last the server start on
     * TaskExecutor, so init returns before the server is up.
     */
    public void init(Context context) {
        OttLog.debug("PlayerProxyImpl", "init() - context:" + context);
        if (null==context || null!=appContext) {
            return;
        }
        appContext = context.getApplicationContext();
        if (appContext == null) {
            OttLog.error("PlayerProxyImpl", "failed to get application context");
            return;
        }
        Mp4CacheManager.getInstance().init(appContext);

        initHttp(context);

        PlayerProxyClient.getInstance().attachContext(appContext);
        PlayerProxyClient.getInstance().setPlayerProxy(this);

        // Sets a JVM system property under this service name to "started", where any code in the
        // process can read it.
        String proxy = "com.calbetra.m3u8Proxy.PlayerProxyService";
        System.setProperty(proxy, "started");
        // Overwrites the AppContext defaults with the current feature flags each time init gets
        // this far.
        AppContext.sourceTag = FeatureFlags.SourceFlags.getSourceTag();
        AppContext.p2pEnabled = FeatureFlags.PlayerFlags.isP2pOn();

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                startProxyServer();
            }
        });

    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Returns an empty string unless params has card_video_type exactly "1" and a non-empty
     * clip_id. In that case the path comes from CacheManager, keyed by clip_from, clip_id,
     * clip_definition and clip_duration; any of these except clip_id may be null.
     */
    @Override
    public String getLocalVideoClip(Map<String, String> params) {
        String localPath = "";

        if (params != null) {
            if (HttpStatusMapper.isOne(params.get("card_video_type"))) {
                String clipId = params.get("clip_id");
                if (!TextUtils.isEmpty(clipId)) {
                    String clipFrom = params.get("clip_from");
                    String clipDuration = params.get("clip_duration");
                    String definition = params.get("clip_definition");
                    CacheKey cacheKey = new CacheKey(clipFrom, clipId, definition, clipDuration);
                    localPath = CacheManager.getInstance().getCachePath(cacheKey);
                }
            }
        }
        return localPath;
    }

    /**
     * This interface entry never marks the request as a preload.
     */
    @Override
    public String getLocalURL(String originalUrl, boolean needsUpdate, Map<String, String> extra, boolean useStrict) {
        return getLocalUrl(originalUrl, needsUpdate, extra, useStrict, false);
    }

    public String getLocalUrl(String originalUrl, boolean needsUpdate, Map<String, String> extra, boolean useStrict, boolean isPreload) {
        OttLog.error("KKAGE", "getLocalURL preload:[ " + isPreload + "] [" + originalUrl);
        if (!TextUtils.isEmpty(originalUrl)) {

            if (originalUrl.contains("m3u8")) {
                originalUrl = LocalServerHelp.getLocalUrl(originalUrl, "127.0.0.1", AppContext.proxyPort, needsUpdate, extra, useStrict, isPreload);
            } else if (originalUrl.contains("mp4") || originalUrl.contains("mp5")) {
                originalUrl = CacheDirHolder.getLocalUrl(originalUrl, "127.0.0.1", AppContext.proxyPort, needsUpdate, extra, useStrict, isPreload);
            }
        }
        return originalUrl;
    }

    /**
     * Same as getLocalUrl, with the preload flag passed through.
     */
    public String getProxyUrl(String originalUrl, boolean needsUpdate, Map<String, String> extra, boolean useStrict, boolean isPreload) {
        return getLocalUrl(originalUrl, needsUpdate, extra, useStrict, isPreload);
    }

    /**
     * A null or empty list does nothing. A single address goes through getLocalUrl with
     * needsUpdate true and no preload flag, and count is ignored. Two or more addresses go to
     * CacheDirHolder.startPreloadList, whatever their type.
     */
    public static void startPreloadList(List<String> rawUrlList, Map<String, String> extra, int count) {
        if (rawUrlList != null && rawUrlList.size() > 0) {
            String url = rawUrlList.get(0);
            if (rawUrlList.size() == 1) {
                PlayerProxyImpl.getInstance().getLocalUrl(url, true, extra, false, false);
            } else {
                CacheDirHolder.startPreloadList(rawUrlList, extra, count);
            }
        }
    }

    /**
     * Runs from init on TaskExecutor. LocalProxyServer.start comes first. Then each helper
     * receives netListener before its shutdown call, followed by HTTP, memory and network-state
     * setup. P2P caching is set up only when OttP2PRemote.isReady runs the runnable it is given.
     */
    @Override
    public void startProxyServer() {
        final long startTime = System.currentTimeMillis();
        OttLog.debug("PlayerProxyImpl", "startProxyServer ...");
        LocalProxyServer.start(getAppContext(), AppContext.appId);
        // Logs the elapsed wall-clock time of LocalProxyServer.start alone, in milliseconds.
        long usedTime = System.currentTimeMillis() - startTime;
        OttLog.debug("PlayerProxyImpl", "startProxyServer_used_time(ms):" + String.valueOf(usedTime));

        LocalServerHelp.setListener(netListener);
        LocalServerHelp.shutdown();

        CacheDirHolder.setListener(netListener);
        CacheDirHolder.shutdown();

        HttpNetTool.init();
        TsMemoryManager.trimMemory(AppContext.memCacheSize, TsMemoryPool.getBlockSize());
        com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils.refreshNetEnable();
        com.calbetra.m3u8Proxy.PUtils.NetworkManager.getInstance().unregister();
        com.calbetra.m3u8Proxy.PUtils.NetworkManager.getInstance().register(getAppContext());
        com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils.reset();

        com.calbetra.m3u8Proxy.p2pvideocache.LocationInfoManager.requestLocation();

        OttP2PRemote.getInstance().isReady(appContext, new Runnable() {
            @Override
            public void run() {
                P2pCacheScheduler.getInstance().init(getAppContext());
                P2pCacheScheduler.getInstance().startTimer();
                BackgroundProxyHelper.checkBackgroundAvailable(appContext);
            }
        });
    }

    /**
     * Clears state for the address in both helpers, whichever type it is.
     */
    @Override
    public void stopServer(String url) {
        LocalServerHelp.clearByUrl(url);
        CacheDirHolder.clearByUrl(url);
    }

    /**
     * Acts only while DebugFlags.drmDebug is true. The current session is destroyed for each of
     * the DrmWrapper TYPE_IRDETO and TYPE_ALI instances that is non-null. The two methods below
     * follow the same pattern, per address and by release message.
     */
    @Override
    public void destroyCurrDrmSession() {
        if (DebugFlags.drmDebug) {
            DrmBase irdetoDrm = DrmWrapper.getInstance().getDrm(DrmWrapper.TYPE_IRDETO);
            if (irdetoDrm != null) {
                irdetoDrm.destroyCurrentSession();
            }
            DrmBase aliDrm = DrmWrapper.getInstance().getDrm(DrmWrapper.TYPE_ALI);
            if (aliDrm != null) {
                aliDrm.destroyCurrentSession();
            }
        }
    }

    @Override
    public void destroyDrmSession(String url) {
        if (DebugFlags.drmDebug) {
            DrmBase irdetoDrm = DrmWrapper.getInstance().getDrm(DrmWrapper.TYPE_IRDETO);
            if (irdetoDrm != null) {
                irdetoDrm.destroySessionAsync(url);
            }
            DrmBase aliDrm = DrmWrapper.getInstance().getDrm(DrmWrapper.TYPE_ALI);
            if (aliDrm != null) {
                aliDrm.destroySessionAsync(url);
            }
        }
    }

    @Override
    public void shutDownDrm() {
        if (DebugFlags.drmDebug) {
            DrmBase irdetoDrm = DrmWrapper.getInstance().getDrm(DrmWrapper.TYPE_IRDETO);
            if (irdetoDrm != null) {
                irdetoDrm.postReleaseMessage();
            }
            DrmBase aliDrm = DrmWrapper.getInstance().getDrm(DrmWrapper.TYPE_ALI);
            if (aliDrm != null) {
                aliDrm.postReleaseMessage();
            }
        }
    }

    @Override
    public void releaseMemory() {
        TsMemoryManager.releaseMemory();
    }

    /**
     * The value is TsMemoryManager.getActiveCount as it stands, with no conversion.
     */
    @Override
    public int getHistorySpeed() {
        return TsMemoryManager.getActiveCount();
    }

    /**
     * The result is TsMemoryManager.isMemoryLow as it stands.
     */
    @Override
    public boolean netSpeedSupport4K() {
        return TsMemoryManager.isMemoryLow();
    }

    /**
     * The arrays are captured as given and read later on TaskExecutor, so a caller that changes
     * them after this returns changes what updateRange sees.
     */
    @Override
    public void onlySee(final int[] startArray, final int[] endArray) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TsMemoryManager.updateRange(startArray, endArray, true);
            }
        });
    }

    /**
     * Maps the address to its playlist key through findM3u8Key, as the other per-playlist hints
     * here do, and stores i as that key's index limit.
     */
    @Override
    public void seekTo(String originalUrl, int i) {
        int id = LocalServerHelp.findM3u8Key(originalUrl, true);
        TsMemoryManager.setIndexLimit(id, i);
    }

    @Override
    public void setInfoCallback(String originalUrl, PlayerInfoCallback cb) {
        int id = LocalServerHelp.findM3u8Key(originalUrl, true);
        TsMemoryManager.setCallback(id, cb);
    }

    @Override
    public String getRealUrl(String originalUrl) {
        return LocalServerHelp.toOriginalUrl(originalUrl);
    }

    @Override
    public void setFullScreenStatus(boolean full) {

        TsMemoryCache.setLimitEnabled(full);
    }

    @Override
    public void speedMultiplier(boolean cmcc, float scale) {
        ProxyConfig.setSpeedMultiplier(cmcc, scale);
    }

    /**
     * The backup address is added only when non-empty, under a key that depends on the route. That
     * check also keeps null out of the ConcurrentHashMap, which rejects null values. Any other
     * address returns unchanged.
     */
    @Override
    public String getProxyUrl(String originalUrl, String backup) {
        Map<String, String> headers = new ConcurrentHashMap<>();
        OttLog.error("KKAGE", "getProxyUrl " + originalUrl);
        if (!TextUtils.isEmpty(originalUrl)) {
            if (originalUrl.indexOf("m3u8") != -1) {
                if (!TextUtils.isEmpty(backup)) {
                    headers.put("m3u8_request_url_backup", backup);
                }
                originalUrl = LocalServerHelp.getLocalUrl(originalUrl, headers);
            } else if ((originalUrl.indexOf("mp4") != -1) || (originalUrl.indexOf("mp5") != -1)) {
                if (!TextUtils.isEmpty(backup)) {
                    headers.put("mp4_request_url_backup", backup);
                }
                originalUrl = CacheDirHolder.getLocalUrl(originalUrl, headers);
            }
        }
        return originalUrl;
    }

    /**
     * Null or empty input returns an empty string, and an address that matches neither route
     * returns unchanged. For the two routes, the result is null when callGet is false.
     */
    @Override
    public String startPreload(String rawUrl, Map<String, String> extra, boolean callGet) {
        String localUrl = "";
        if (TextUtils.isEmpty(rawUrl)) {
            return localUrl;
        }
        localUrl = rawUrl;
        if (rawUrl.contains("m3u8")) {
            localUrl = preloadM3u8File(rawUrl, extra, callGet);
        } else if ((rawUrl.indexOf("mp4") != -1) || (rawUrl.indexOf("mp5") != -1)) {
            localUrl = preloadMp4File(rawUrl, extra, callGet);
        }
        return localUrl;
    }

    private String preloadM3u8File(String rawUrl, Map<String, String> extra, boolean callGet) {
        return preloadWithCallback(rawUrl, extra, callGet, null);
    }

    /**
     * startTime comes from datasource_start_time_ms only when that value is all digits; otherwise
     * it is 0. Strict mode follows is_ad when present, so "2" gives true and "0" false. A
     * non-numeric is_ad throws inside the try, leaves strict mode false and skips the preload_type
     * check. The preload starts only when extra is non-null and its "source drm Type" is neither
     * DRM type. callGet alone decides whether a local address is built.
     */
    public String preloadWithCallback(String rawUrl, Map<String, String> extra, boolean callGet, PreloadCallback cb) {
        String localUrl = null;
        boolean needStrict = false;
        int startTime = 0;

        if (extra != null && extra.containsKey("datasource_start_time_ms")) {
            String value = extra.get("datasource_start_time_ms");
            if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
                startTime = Integer.parseInt(value);
            }
        }

        try {
            if (extra != null) {
                String adIdentifier = extra.get("is_ad");
                if (null != adIdentifier && adIdentifier.length() > 0) {
                    needStrict = Integer.parseInt(adIdentifier) > 0;
                } else if ("ad".equals(extra.get("preload_type"))) {
                    needStrict = true;
                }
            }
        } catch (Throwable ex) {
            // ignored
        }

        if (extra != null) {
            String drmType = extra.get("source drm Type");
            if (!TextUtils.isEmpty(drmType) && (DrmWrapper.TYPE_IRDETO.equals(drmType) || DrmWrapper.TYPE_ALI.equals(drmType))) {
                if (DebugFlags.debug) {
                    OttLog.debug("PlayerProxyImpl", "startPreload drm do nothing");
                }
            } else {
                LocalServerHelp.startPreload2(getAppContext(), rawUrl, startTime, extra, cb);
            }
        }
        if (callGet) {
            // Built with needsUpdate false and isPreload true; useStrict carries the ad decision
            // made above.
            localUrl = LocalServerHelp.getLocalUrl(rawUrl, "127.0.0.1", AppContext.proxyPort, false, extra, needStrict, true);
        }
        return localUrl;
    }


    /**
     * Same null-extra and DRM rules as the playlist path, but with no strict mode: the local
     * address is always built with useStrict false. The preload starts with 512 * 1024 = 524288 as
     * its third argument.
     */
    private String preloadMp4File(String rawUrl, Map<String, String> extra, boolean callGet) {
        String localUrl = null;
        if (extra != null) {
            String drmType = extra.get("source drm Type");
            boolean is_drm = !TextUtils.isEmpty(drmType) && (DrmWrapper.TYPE_IRDETO.equals(drmType) || DrmWrapper.TYPE_ALI.equals(drmType));
            if (is_drm) {
                if (DebugFlags.debug) {
                    OttLog.debug("PlayerProxyImpl", "startPreload drm do nothing");
                }
            } else {
                CacheDirHolder.startPreload(getAppContext(), rawUrl, 512 * 1024);
            }
        }
        if (callGet) {
            localUrl = CacheDirHolder.getLocalUrl(rawUrl, "127.0.0.1", AppContext.proxyPort, false, extra, false, true);
        }
        return localUrl;
    }

    /**
     * Both helpers are cleared for every address, whatever its type.
     */
    @Override
    public void cancelPreload(List<String> rawUrls) {
        LocalServerHelp.clearPreload(rawUrls);
        CacheDirHolder.clearPreload(rawUrls);
    }

    /**
     * Forwards big to TsMemoryManager.setPausedFlag, and the method below forwards suc to
     * setCacheFlag. Each uses the playlist key that findM3u8Key gives for the address.
     */
    @Override
    public void notifyLoadingStarted(String originalUrl, boolean big) {
        int id = LocalServerHelp.findM3u8Key(originalUrl, true);
        TsMemoryManager.setPausedFlag(id, big);
    }

    @Override
    public void notifyLoadingFinished(String originalUrl, boolean suc) {
        int id = LocalServerHelp.findM3u8Key(originalUrl, true);
        TsMemoryManager.setCacheFlag(id, suc);
    }

    /**
     * Null is ignored, and a callback already present by equals is not added again, so each
     * registered callback gets each event once.
     */
    @Override
    public void registerCallback(NetWorkListener cb) {
        OttLog.debug("PlayerProxyImpl", "registerCallback() called with: cb = [" + cb + "]");
        if (cb != null) {
            synchronized (listeners) {
                if (!listeners.contains(cb)) {
                    listeners.add(cb);
                }
            }
        }
    }

    /**
     * Removes the first entry equal to cb. An unknown or null callback is ignored.
     */
    @Override
    public void unregisterCallback(NetWorkListener cb) {
        OttLog.debug("PlayerProxyImpl", "unregisterCallback() called with: cb = [" + cb + "]");
        if (cb != null) {
            synchronized (listeners) {
                int index = listeners.indexOf(cb);
                if (index >= 0) {
                    listeners.remove(index);
                }
            }
        }
    }

    /**
     * Some keys are queries; others are commands that act and return an empty string. App exit
     * stops every P2P engine. Background and foreground flip P2PCacheUtils.unpublishEnabled and
     * schedule or cancel the unpublish. Keys starting with ott_player_history: are passed whole to
     * LocalServerHelp.loadHistory. Unknown keys and any exception also give an empty string.
     */
    @Override
    public String getProxyValueFromKey(String key) {
        try {
            if ("ts_proxy_ver_value".equals(key)) {
                return "3.0.1.40";
            } else if ("ts_real_time_speed".equals(key)) {
                return String.valueOf(TsMemoryCache.realSpeed);
            } else if ("shuttle_limit_speed".equals(key)) {
                return String.valueOf(ProxyConfig.getLimitSpeed());
            } else if ("shuttle_app_exit".equals(key)) {
                if (DebugFlags.debug) OttLog.debug("PlayerProxyImpl", "getProxyValueFromKey key : " + key);
                PP2PEngineManager.getInstance().stopAll();
                return "";
            } else if ("shuttle_app_onbackground".equals(key)) {
                if (DebugFlags.debug)
                    OttLog.debug("PlayerProxyImpl", "getProxyValueFromKey key : " + key);
                P2PCacheUtils.unpublishEnabled = true;
                PP2PEngineManager.getInstance().scheduleUnpublish();
                return "";
            } else if ("shuttle_app_onforeground".equals(key)) {
                if (DebugFlags.debug)
                    OttLog.debug("PlayerProxyImpl", "getProxyValueFromKey key : " + key);
                P2PCacheUtils.unpublishEnabled = false;
                PP2PEngineManager.getInstance().cancelUnpublish();
                return "";
            } else if (!TextUtils.isEmpty(key) && key.startsWith("ott_player_history:")) {
                LocalServerHelp.loadHistory(key);
                return "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Only a JSONObject is handled. optString returns an empty string, not null, when "m3u8" is
     * absent, so findM3u8Key always runs. With a key above 0, a positive curDownTsInfo wins over
     * lastFailCdnIp. Otherwise, or on any error, the result is null.
     */
    @Override
    public Object getProxyProperty(Object param) {

        try {
            if (param instanceof JSONObject) {
                JSONObject json = (JSONObject) param;
                String rawUrl = json.optString("m3u8");
                int id = 0;
                if (rawUrl != null) {
                    id = LocalServerHelp.findM3u8Key(rawUrl, true);
                }

                long timeStamp = json.optLong("curDownTsInfo", -1L);
                long lastCdnIp = json.optLong("lastFailCdnIp", -1L);

                if (id > 0 && timeStamp > 0) {
                    return TsMemoryManager.getDownloadInfo(id, timeStamp);
                } else if (id > 0 && lastCdnIp > 0) {
                    return TsMemoryManager.getCdnIp(id, lastCdnIp);
                }
            }
        } catch (Throwable ex) {
            // ignored
        }

        return null;
    }


}
