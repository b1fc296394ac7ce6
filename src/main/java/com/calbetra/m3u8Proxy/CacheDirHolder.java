package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.mp4proxy.CacheScheduler;
import com.calbetra.mp4proxy.MemoryDataSourceFactory;
import com.calbetra.mp4proxy.PlayingUrlRegistry;
import com.youku.shuttleproxy.mp4cache.C;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The MP4 side of the local proxy: maps an MP4 URL to a local URL carrying mp4_proxy_key, which
 * the local server answers through the MP4 cache, prefetches the MP4 that plays into memory, and
 * has the start of others preloaded into the disk cache.
 */
public class CacheDirHolder {
    public static String rootDir;

    private static final AtomicInteger nextKey = new AtomicInteger(2);
    private static NetWorkListener listener;

    public static void setListener(NetWorkListener l) {
        listener = l;
    }

    /**
     * Forgets the playing MP4.
     */
    public static void shutdown() {
        MP4Data.setPlayingKey(0);
    }

    public static String getLocalUrl(String url, Map<String, String> extra) {
        return getLocalUrl(url, "127.0.0.1", AppContext.proxyPort, true, extra, false, false);
    }

    /**
     * http://host:port/<host/path>?a=b&mp4_proxy_key=K[&query]; the URL unchanged when it is not
     * http(s).
     */
    public static String getLocalUrl(String url, String host, int port, boolean canTs, Map<String, String> extra, boolean strict, boolean preload) {
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        int key = MP4Data.findKeyByUrl(url);
        if (key <= 0) {
            key = nextKey.getAndIncrement();
            MP4Data.putUrl(key, url);
        }
        if (!preload) {
            MP4Data.setPlayingKey(key);
            PlayingUrlRegistry.getInstance().updatePlayingUrl(url, true);
            // The prefetch starts at the start time in seconds, as the URL's duration= counts.
            int startSeconds = extra == null ? 0 : CommonUtils.parseInt(extra.get("datasource_start_time_ms"), 0) / 1000;
            MemoryDataSourceFactory.getInstance().prepare(Uri.parse(url), startSeconds);
        }
        String rest = url.substring(url.indexOf("://") + 3);
        int q = rest.indexOf('?');
        String path = q < 0 ? rest : rest.substring(0, q);
        String query = q < 0 ? "" : "&" + rest.substring(q + 1);
        String localUrl = "http://" + host + ":" + port + "/" + path + "?a=b&mp4_proxy_key=" + key + query;
        Map<String, String> status = new HashMap<>();
        status.put("status", "99971");
        status.put("proxyMP4UniqueId", localUrl);
        sendOnBackupInfo(key, ErrorCode.PROXY_MP4_REQ_OK, "99970", status);
        return localUrl;
    }

    /**
     * The key in a local URL, or the key of a source URL; 0 when there is none.
     */
    public static int findMp4Key(String uri, boolean local) {
        int key = CommonUtils.parseInt(CommonUtils.substringBetween(uri, "&mp4_proxy_key=", "&"), 0);
        return key > 0 ? key : MP4Data.findKeyByUrl(uri);
    }

    public static void clearByUrl(String url) {
        int key = findMp4Key(url, true);
        String source = MP4Data.getRequestUrl(key);
        if (source != null) {
            PlayingUrlRegistry.getInstance().updatePlayingUrl(source, false);
            MemoryDataSourceFactory.getInstance().release(C.getMediaKey(source));
            if (key == MP4Data.getPlayingKey()) {
                MP4Data.setPlayingKey(0);
            }
        }
    }

    /**
     * The MP4s stop counting as playing and their queued preloads are dropped; what is cached
     * stays.
     */
    public static void clearPreload(List<String> urls) {
        CacheScheduler.getInstance().cancel(urls);
        if (urls != null) {
            for (String url : urls) {
                PlayingUrlRegistry.getInstance().updatePlayingUrl(url, false);
            }
        }
    }

    /**
     * Has the first bytes of the MP4 put into the disk cache, when no MP4 plays from memory.
     */
    public static void startPreload(Context context, final String url, final int bytes) {
        CacheScheduler.getInstance().schedule(url, bytes);
    }

    /**
     * Plays the clip at startIndex of a play list and preloads the clips after it.
     */
    public static void startPreloadList(List<String> urls, Map<String, String> extra, int startIndex) {
        for (int i = Math.max(startIndex, 0); i < urls.size(); i++) {
            getLocalUrl(urls.get(i), "127.0.0.1", AppContext.proxyPort, true, extra, false, i > startIndex);
            if (i > startIndex) {
                startPreload(AppContext.context, urls.get(i), 512 * 1024);
            }
        }
    }

    public static void sendOnRunningStatus(final int key, final ErrorCode code, final String extra, Map<String, String> params) {
        final Map<String, String> map = new HashMap<>(params);
        CallbackExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRunningStatus(code, extra, map);
                }
            }
        });
    }

    public static void sendOnMp4Info(final int key, final ErrorCode code, final String extra, Map<String, String> params) {
        final Map<String, String> map = new HashMap<>(params);
        CallbackExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onM3u8Info(code, extra, true, "", 0, map);
                }
            }
        });
    }

    public static void sendOnBackupInfo(final int key, final ErrorCode code, final String extra, Map<String, String> params) {
        final Map<String, String> map = new HashMap<>(params);
        CallbackExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBackupInfo(code, extra, map);
                }
            }
        });
    }
}
