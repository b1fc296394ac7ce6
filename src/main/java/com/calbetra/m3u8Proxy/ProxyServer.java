package com.calbetra.m3u8Proxy;

import java.util.List;
import java.util.Map;

/**
 * PlayerProxyImpl under the name the shuttle proxy uses.
 */
public class ProxyServer {
    public static PlayerProxyImpl getInstance() {
        return PlayerProxyImpl.getInstance();
    }

    public static void playPlaylist(List<String> urls, Map<String, String> extra, int count) {
        PlayerProxyImpl.startPreloadList(urls, extra, count);
    }
}
