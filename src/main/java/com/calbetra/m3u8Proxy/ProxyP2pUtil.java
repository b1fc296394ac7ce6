package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UtWrapper;
import com.calbetra.p2p.OttP2PRemote;
import com.edge.pcdn.PcdnManager;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The switches of the P2P, P2P-cache and PCDN paths, each read from the remote configuration at
 * the moment of use; the running state of the playing stream's P2P and PCDN loads; and the
 * reports of the P2P cache.
 */
public class ProxyP2pUtil {
    private static final String TAG = "ProxyP2pUtil";

    /**
     * The segment count of the VOD stream loaded into P2P, 0 when none is.
     */
    public static int vodTsCount = 0;

    private static volatile boolean pp2pRunning = false;
    private static volatile boolean livePcdnRunning = false;
    private static volatile boolean vodPcdnRunning = false;

    private static boolean config(String key, boolean def) {
        return CloudConfigWrapper.getBooleanConfig(key, def);
    }

    public static boolean isP2pClosed() {
        return !AppContext.p2pEnabled || config("proxy.p2p.close", false);
    }

    public static boolean isP2pEnabled() {
        return !isP2pClosed();
    }

    public static boolean isPp2pEnabled() {
        return isP2pEnabled() && config("proxy.pp2p.enable", true);
    }

    public static boolean isPP2PEnabled() {
        return isPp2pEnabled();
    }

    public static boolean isVodPp2pEnabled() {
        return isPp2pEnabled() && config("proxy.pp2p.vod.enable", true);
    }

    public static boolean isLivePp2pEnabled() {
        return isPp2pEnabled() && config("proxy.pp2p.live.enable", true);
    }

    /**
     * Whether a VOD stream may read segments from peers and the local P2P cache.
     */
    public static boolean isVodFetchEnabled() {
        return config("proxy.pp2p.vod.fetch", true);
    }

    public static boolean isLiveFetchEnabled() {
        return config("proxy.pp2p.live.fetch", true);
    }

    /**
     * Whether a played VOD stream is loaded into P2P so its segments can be shared.
     */
    public static boolean isTsCacheEnabled() {
        return config("proxy.pp2p.ts.cache", false);
    }

    public static boolean isPp2pCacheEnabled() {
        return isPp2pEnabled() && config("proxy.pp2p.cache.enable", true);
    }

    public static boolean isPp2pCacheDownEnabled() {
        return config("proxy.pp2p.cache.down.enable", true);
    }

    public static boolean isUploadEnabled() {
        return config("proxy.pp2p.upload.enable", true);
    }

    public static boolean isPcdnEnabled() {
        return isP2pEnabled() && config("proxy.pcdn.enable", false);
    }

    public static boolean isPcdnEnabled(boolean live) {
        return isPcdnEnabled() && config(live ? "proxy.pcdn.live.enable" : "proxy.pcdn.vod.enable", true);
    }

    public static boolean isHostP2pEnabled() {
        return config("proxy.p2p.host.enable", false);
    }

    public static boolean isP2pDomain() {
        return config("proxy.p2p.domain.enable", false);
    }

    /**
     * P2P stops while the device is low on memory, when so configured.
     */
    public static boolean isMemoryCloseEnabled() {
        return config("proxy.pp2p.mem.close", false);
    }

    public static boolean isMemoryClosed() {
        return isMemoryCloseEnabled() && TsMemoryManager.isMemoryLow();
    }

    public static boolean isMemOrangeClosed() {
        return isMemoryClosed();
    }

    public static boolean isP2pBlocked() {
        return isP2pClosed() || isMemoryClosed() || !PUtils.NetworkStateUtils.isP2PNetEnabled();
    }

    public static boolean canUpload() {
        return isUploadEnabled() && !isP2pBlocked();
    }

    /**
     * The region gate: allowed unless a region list is configured that lacks the engine's region.
     */
    public static boolean isRegionAllowed() {
        String regions = CloudConfigWrapper.getStringConfig("proxy.pp2p.region", "");
        if (TextUtils.isEmpty(regions)) {
            return true;
        }
        String region = OttP2PRemote.getInstance().getValue("region_name");
        return !TextUtils.isEmpty(region) && ("," + regions + ",").contains("," + region + ",");
    }

    public static boolean isRegion() {
        return isRegionAllowed();
    }

    public static boolean isRegionEnabled() {
        return isRegionAllowed();
    }

    public static String getTtid() {
        return CloudConfigWrapper.getStringConfig("proxy.ttid", AppContext.sourceTag);
    }

    /**
     * Whether the app's channel id is on the configured list of ids the P2P cache is closed for.
     */
    public static boolean isTtidClosed() {
        String closed = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.close.ttid", "");
        String ttid = getTtid();
        return !TextUtils.isEmpty(closed) && !TextUtils.isEmpty(ttid) && Pattern.matches(closed, ttid);
    }

    public static void loadConfig(boolean force) {
        OttLog.debug(TAG, "config: pp2p=" + isPp2pEnabled() + "; cache=" + isPp2pCacheEnabled() + "; region=" + isRegion());
    }

    public static boolean isAccsReady() {
        return OttP2PRemote.getInstance().isAccsReady();
    }

    /**
     * Waits up to 3 s for the engine's message channel; without block, returns at once.
     */
    public static void waitForAccs(boolean block) {
        for (int i = 0; block && i < 30 && !isAccsReady(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void setPp2pRunning(boolean running) {
        pp2pRunning = running;
    }

    public static boolean isPp2pRunning() {
        return pp2pRunning;
    }

    /**
     * Whether the playing stream's segments are being loaded through the P2P engine.
     */
    public static boolean isPrivateP2pStarted() {
        return pp2pRunning && P2pWrapper.getInstance().isPeerMgrReady();
    }

    public static boolean isPp2pStarted() {
        return isPrivateP2pStarted();
    }

    public static void setPcdnRunning(boolean live) {
        if (live) {
            livePcdnRunning = true;
        } else {
            vodPcdnRunning = true;
        }
    }

    public static boolean isPcdnRunning(boolean live) {
        return live ? livePcdnRunning : vodPcdnRunning;
    }

    public static boolean checkPcdnAvailible(boolean live) {
        return isPcdnEnabled(live) && isPcdnRunning(live);
    }

    /**
     * The PCDN address of a stream, or the URL itself when PCDN has none.
     */
    public static String getP2pUrl(String url, boolean live) {
        String pcdn = PcdnManager.PCDNGet(live ? "live" : "vod", url, "");
        return TextUtils.isEmpty(pcdn) ? url : pcdn;
    }

    /**
     * Stops the P2P and PCDN loads of the playing stream.
     */
    public static void stopPlaying() {
        P2pWrapper.getInstance().stopLoad();
        pp2pRunning = false;
        livePcdnRunning = vodPcdnRunning = false;
        vodTsCount = 0;
    }

    public static void shutdownP2p() {
        stopPlaying();
    }

    public static void report(ErrorCode code, String extra, HashMap<String, String> values) {
        ProxyErrorReporter.notifyBackupInfo(0, code, extra, values);
    }

    public static void reportEvent(ErrorCode code, String extra, HashMap<String, String> values) {
        report(code, extra, values);
    }

    public static void reportAlarm(ErrorCode code, String extra, HashMap<String, String> values) {
        report(code, extra, values);
    }

    public static void sendEvent(String event, HashMap<String, String> values) {
        UtWrapper.UtEventSender.sendEvent(event, values);
    }

    public static void trace(String step, Object detail) {
        OttLog.debug(TAG, step + ": " + detail);
    }
}
