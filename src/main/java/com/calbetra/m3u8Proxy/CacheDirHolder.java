package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.mp4proxy.Mp4CacheManager;
import com.calbetra.mp4proxy.PlayingUrlRegistry;
import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The MP4 side of the local proxy: maps an MP4 URL to a local URL carrying mp4_proxy_key, which
 * the local server answers through the MP4 cache, and preloads the start of an MP4 into that
 * cache.
 */
public class CacheDirHolder {
    private static final String TAG = "CacheDirHolder";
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
        }
        String rest = url.substring(url.indexOf("://") + 3);
        int q = rest.indexOf('?');
        String path = q < 0 ? rest : rest.substring(0, q);
        String query = q < 0 ? "" : "&" + rest.substring(q + 1);
        return "http://" + host + ":" + port + "/" + path + "?a=b&mp4_proxy_key=" + key + query;
    }

    public static int findMp4Key(String uri, boolean local) {
        return CommonUtils.parseInt(CommonUtils.substringBetween(uri, "&mp4_proxy_key=", "&"), 0);
    }

    public static void clearByUrl(String url) {
        int key = findMp4Key(url, true);
        String source = MP4Data.getRequestUrl(key);
        if (source != null) {
            PlayingUrlRegistry.getInstance().updatePlayingUrl(source, false);
            if (key == MP4Data.getPlayingKey()) {
                MP4Data.setPlayingKey(0);
            }
        }
    }

    /**
     * The MP4s stop counting as playing; what is cached stays.
     */
    public static void clearPreload(List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                PlayingUrlRegistry.getInstance().updatePlayingUrl(url, false);
            }
        }
    }

    /**
     * Reads the first bytes of the MP4 through the MP4 cache, in the background.
     */
    public static void startPreload(Context context, final String url, final int bytes) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DataSource source = Mp4CacheManager.getInstance().getDataSourceFactory().createDataSource();
                try {
                    source.open(new DataSpec(Uri.parse(url), 0, bytes, null));
                    byte[] buf = new byte[AppContext.readBufferSize];
                    while (source.read(buf, 0, buf.length) > 0) {
                    }
                } catch (Exception e) {
                    OttLog.warn(TAG, "preload " + url + ": " + e);
                } finally {
                    try {
                        source.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Preloads the first count MP4s of a play list, the first one for playing.
     */
    public static void startPreloadList(List<String> urls, Map<String, String> extra, int count) {
        for (int i = 0; i < urls.size() && i < count; i++) {
            getLocalUrl(urls.get(i), "127.0.0.1", AppContext.proxyPort, true, extra, false, i > 0);
            startPreload(AppContext.context, urls.get(i), 512 * 1024);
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
                    listener.onTsInfo(code, extra, map);
                }
            }
        });
    }
}
