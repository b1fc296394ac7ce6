package com.calbetra.m3u8Proxy;

import android.util.SparseArray;

/**
 * The MP4 streams the proxy maps, under their keys: each one's source URL.
 */
public class MP4Data {
    private static final SparseArray<String> urls = new SparseArray<>();
    private static volatile int playingKey = 0;

    public static synchronized void putUrl(int key, String url) {
        urls.put(key, url);
    }

    public static synchronized void remove(int key) {
        urls.remove(key);
    }

    public static synchronized int findKeyByUrl(String url) {
        for (int j = 0; j < urls.size(); j++) {
            if (urls.valueAt(j).equals(url)) {
                return urls.keyAt(j);
            }
        }
        return 0;
    }

    public static synchronized boolean isKeyValid(int key) {
        return urls.get(key) != null;
    }

    public static synchronized String getRequestUrl(int key) {
        return urls.get(key);
    }

    public static void setPlayingKey(int key) {
        playingKey = key;
    }

    public static int getPlayingKey() {
        return playingKey;
    }
}
