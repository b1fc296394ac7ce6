package com.calbetra.m3u8Proxy;

import java.util.List;
import java.util.Map;

/**
 * The proxy's interface to the player: PlayerProxyImpl serves it, PlayerProxyClient forwards to it.
 */
public interface PlayerProxyPlugin {
    interface PlayerInfoCallback {
        int getPosition();
    }

    void startProxyServer();

    void stopServer(String url);

    void destroyCurrDrmSession();

    void destroyDrmSession(String url);

    void shutDownDrm();

    String getProxyUrl(String url, String backup);

    String getLocalVideoClip(Map<String, String> params);

    String getLocalURL(String url, boolean needsUpdate, Map<String, String> extra, boolean useStrict);

    String startPreload(String url, Map<String, String> extra, boolean callGet);

    void cancelPreload(List<String> urls);

    void notifyLoadingStarted(String url, boolean flag);

    void notifyLoadingFinished(String url, boolean flag);

    void registerCallback(NetWorkListener listener);

    void unregisterCallback(NetWorkListener listener);

    void speedMultiplier(boolean on, float scale);

    void releaseMemory();

    int getHistorySpeed();

    boolean netSpeedSupport4K();

    void onlySee(int[] positions, int[] durations);

    void seekTo(String url, int timeMs);

    void setInfoCallback(String url, PlayerInfoCallback callback);

    String getRealUrl(String url);

    void setFullScreenStatus(boolean full);

    String getProxyValueFromKey(String key);

    Object getProxyProperty(Object param);
}
