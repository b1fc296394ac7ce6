/*
 * Process-wide holder for the disk cache, HTTP client, data source factories and download
 * machinery used by the proxy. init stores the context and calls initDownloads, which builds the
 * download helper, download manager and tracker on its own handler thread, so the getters for
 * those objects can return null until that posted work has run. The cache and its directory are
 * created lazily on first use and shared by playback and downloads. updatePlaybackState counts
 * active playbacks and registers them with the helper's priority task manager, while
 * waitWhilePlaying lets callers back off for up to a second while any playback is active.
 */
package com.calbetra.mp4proxy;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.ProxyPreload;
import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.ext.okhttp.OkHttpDataSourceFactory;
import com.youku.shuttleproxy.mp4cache.offline.DownloadManager;
import com.youku.shuttleproxy.mp4cache.offline.DownloaderConstructorHelper;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;
import com.youku.shuttleproxy.mp4cache.upstream.DefaultDataSourceFactory;
import com.youku.shuttleproxy.mp4cache.upstream.FileDataSourceFactory;
import com.youku.shuttleproxy.mp4cache.upstream.HttpDataSource;
import com.youku.shuttleproxy.mp4cache.upstream.cache.Cache;
import com.youku.shuttleproxy.mp4cache.upstream.cache.CacheDataSinkFactory;
import com.youku.shuttleproxy.mp4cache.upstream.cache.CacheDataSourceFactory;
import com.youku.shuttleproxy.mp4cache.upstream.cache.CacheUtil;
import com.youku.shuttleproxy.mp4cache.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.youku.shuttleproxy.mp4cache.upstream.cache.SimpleCache;
import com.youku.shuttleproxy.mp4cache.util.Log;
import com.youku.shuttleproxy.mp4cache.util.PriorityTaskManager;
import com.yunos.tv.common.http.HttpDnsLookupHelper;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public class Mp4CacheManager {
    private boolean initialized;
    private String cacheName = "youku_proxy_mp4";

    private Context appContext;
    private Handler handler;
    private DataSource.Factory playbackFactory = null;
    private DataSource.Factory downloadFactory = null;
    private DataSource.Factory httpFactory = null;
    private OkHttpClient okHttpClient = null;
    private Cache cache;
    private File cacheDir;
    private DownloadManager downloadManager;
    private AliYkDownloadTracker downloadTracker;
    private DownloaderConstructorHelper downloaderHelper;
    
    /**
     * Final because it also serves as the monitor that waitWhilePlaying waits on.
     */
    private final AtomicInteger playingCount = new AtomicInteger(0);
    /**
     * Counts playbacks flagged isYoukuNet; the busy flag stays set until this drops to zero or
     * below.
     */
    private AtomicInteger busyCount = new AtomicInteger(0);

    private boolean managerStarted = false;
    /**
     * Set by getCache, so it reads 0 until the cache has been created.
     */
    private long maxCacheSize = 0;
    private boolean cacheSizeLogged = false;

    public static Mp4CacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Context context) {
        this.appContext = context;
        initialized = true;

        initDownloads();
        Log.e("KKAGE", "init AliYkDownloadManager");
    }

    public long getMaxCacheSize() {
        return maxCacheSize;
    }
    
    public DataSource.Factory createDataSourceFactory() {
        // Every call builds a new HTTP factory and replaces downloadFactory, while the OkHttp
        // client underneath is shared; reads go through the cache, with the file factory used to
        // read cached data.
        if (!initialized) {
            return null;
        }
        downloadFactory = createHttpFactory();
        return buildCacheFactory(new DefaultDataSourceFactory(appContext, downloadFactory),
                new FileDataSourceFactory(), getCache());
    }

    public DataSource.Factory getDataSourceFactory() {
        // Before init, createDataSourceFactory returns null, which leaves this field null so that
        // the next call tries again.
        if (playbackFactory == null) {
            playbackFactory = createDataSourceFactory();
        }
        return playbackFactory;
    }

    public DataSource.Factory getDownloadFactory() {
        // downloadFactory is set whenever createDataSourceFactory runs, including while the
        // tracker is being built, so it may still be null right after init.
        if (initialized) {
            initDownloads();
        }
        return downloadFactory;
    }

    public HttpDataSource.Factory createHttpFactory() {
        if (!initialized) {
            return null;
        }
        if (okHttpClient == null) {
            setupHttpClient3(appContext);
        }
        return new OkHttpDataSourceFactory(okHttpClient, cacheName);
    }

    public DownloadManager getDownloadManager() {
        if (initialized) {
            initDownloads();
        }
        return downloadManager;
    }

    public AliYkDownloadTracker getDownloadTracker() {
        if (initialized) {
            initDownloads();
        }
        return downloadTracker;
    }

    public DownloaderConstructorHelper getDownloaderHelper() {
        return downloaderHelper;
    }

    public synchronized void updatePlaybackState(boolean playing, boolean isYoukuNet) {
        // Each start registers priority 0 with the shared task manager and increments
        // playingCount, and a stop undoes both, so calls must come in pairs for the counts to
        // return to zero. downloaderHelper must already exist, which requires the task posted by
        // initDownloads to have run.
        if (playing) {
            downloaderHelper.getPriorityTaskManager().add(0);
            playingCount.addAndGet(1);
            if (playingCount.get() > 0) {
                OttLog.error("KKAGE", "xxxxxx" + "\u5f00\u542f\u64ad\u653e\u6a21\u5f0f\uff0c\u6682\u505c\u4e0b\u8f7d\uff01-->[" + playingCount.get());
            }
        } else {
            downloaderHelper.getPriorityTaskManager().remove(0);
            playingCount.addAndGet(-1);
            if (playingCount.get() <= 0 && busyCount.get() > 0) {
                OttLog.error("KKAGE", "xxxxxx" + "\u5173\u95ed\u64ad\u653e\u6a21\u5f0f\uff0c\u6062\u590d\u4e0b\u8f7d\uff01-->[" + playingCount.get());
            }
        }
        if (isYoukuNet) {
            // Example: two isYoukuNet playbacks start and busyCount is 2; one stops and busyCount
            // is 1, so the busy flag stays set; the second stop clears it.
            if (playing) {
                busyCount.addAndGet(1);
                ProxyPreload.setHttpNetIsBusyingForPlayMp4(true);
            } else {
               busyCount.addAndGet(-1);
               if (busyCount.get() <= 0) {
                   ProxyPreload.setHttpNetIsBusyingForPlayMp4(false);
               }
            }
        }
    }

    public synchronized void setPlaybackMode(boolean playing) {
        updatePlaybackState(playing, true);
    }

    public boolean waitWhilePlaying() {
        // Waits at most 1000 ms on playingCount's monitor, then reports whether any playback is
        // still active so the caller can loop.
        if (playingCount.get() > 0) {    // 正在播放视频要停止下载
            synchronized (playingCount) {
                try {
                    OttLog.debug("KKAGE", "waitPlayingMode wait.");
                    playingCount.wait(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return playingCount.get() > 0;
    }

    public long getCachedLength(String key) {
        if (!initialized) {
            return 0;
        }
        long cachedLength = getCache().getCachedLength(key, 0, Long.MAX_VALUE);
        // Negative results and Long.MAX_VALUE are both reported as 0 cached bytes.
        return (cachedLength < 0 || cachedLength == Long.MAX_VALUE) ? 0 : cachedLength;
    }

    public long getContentLength(String key) {
        return initialized ? getCache().getContentLength(key) : 0;
    }

    public synchronized void removeCache(String url) {
        if (!initialized) {
            return;
        }
        CacheUtil.remove(getCache(), url);
    }

    private void setupHttpClient3(Context context) {
        OttLog.debug("KKAGE", "setupHttpClient() - context:" + context);
        HttpDnsLookupHelper.addDomainMap("api-pre.video.example", "203.0.113.10");
        HttpDnsLookupHelper.addDomainMap("api.pre.video.example", "203.0.113.10");
        HttpDnsLookupHelper.addDomainMap("api-beta.tv.video.example", "203.0.113.10");
        HttpDnsLookupHelper.addDomainMap("playlist-a1-pre.video.example", "203.0.113.10");
        HttpDnsLookupHelper.addDomainMap("api-beta-prepub.video.example", "203.0.113.10");
        HttpDnsLookupHelper.addDomainMap("playlist-a2-pre3.video.example", "203.0.113.10");
        HttpDnsLookupHelper.addDomainMap("ugc.cdn1.tv.media.example", "203.0.113.20");

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.dns(new HttpDnsLookupHelper(context, true));
            builder.readTimeout(AppContext.readTimeout, TimeUnit.MILLISECONDS);
            builder.connectTimeout(AppContext.connectTimeout, TimeUnit.MILLISECONDS);
            okHttpClient = builder.build();
            OttLog.debug("KKAGE", "setupHttpClient()");
        } catch (Exception e) {
            OttLog.debug("KKAGE", "setupHttpClient() - caught exception:" + e);
            e.printStackTrace();
        }
    }

    private synchronized void initDownloads() {
        // managerStarted is set before the asynchronous build, so calls made before the posted
        // task finishes still return here and the objects are built only once.
        if (downloadManager != null || managerStarted) {
            return;
        }
        managerStarted = true;
        final int maxParallelPreload = 5;
        final int concurrentCount = 5;

        // The objects below are created on this thread, and the same handler is handed to the
        // tracker.
        HandlerThread thread = new HandlerThread("actionEventProcessThread");
        thread.start();
        handler = new Handler(thread.getLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                downloaderHelper = new DownloaderConstructorHelper(getCache(),
                        createHttpFactory(),
                        null, null,
                        new PriorityTaskManager());
                downloadManager = new DownloadManager(downloaderHelper,
                        maxParallelPreload, concurrentCount, new File(getCacheDir(), "actions"));
                // createDataSourceFactory also sets downloadFactory as a side effect here.
                downloadTracker = new AliYkDownloadTracker(appContext, createDataSourceFactory(), handler,
                        new File(getCacheDir(), "tracked_actions"));
                downloadManager.addListener(downloadTracker);
            }
        });
    }

    public synchronized Cache getCache() {
        if (cache == null) {
            File cacheDir = new File(getCacheDir(), "downloads");
            // The budget is half the free external storage, capped at 1 GiB: 3 GiB free gives 1
            // GiB, and 600 MB free gives 300 MB.
            long MAX_CACHE_DIR_SIZE = Environment.getExternalStorageDirectory().getFreeSpace() / 2;
            if (MAX_CACHE_DIR_SIZE > 1073741824L) MAX_CACHE_DIR_SIZE = 1073741824L;
            this.maxCacheSize = MAX_CACHE_DIR_SIZE;
            OttLog.error("KKAGE", String.format(Locale.getDefault(),
                    "MAX_CACHE_DIR_SIZE:[%d MB]",
                    MAX_CACHE_DIR_SIZE / 1024 / 1024));
            cache = new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(MAX_CACHE_DIR_SIZE));
        }
        return cache;
    }

    private File getCacheDir() {
        if (cacheDir == null) {
            // Falls back to internal storage when the external files directory is unavailable; the
            // result is kept for later calls.
            cacheDir = appContext.getExternalFilesDir(null);
            if (cacheDir == null) {
                cacheDir = appContext.getFilesDir();
            }
        }
        return cacheDir;
    }

    private static CacheDataSourceFactory buildCacheFactory(
            DefaultDataSourceFactory upstreamFactory,
            DataSource.Factory cacheReadDataSourceFactory,
            Cache cache) {
        // Cached data is written in files of at most 524288 bytes, that is 512 KB.
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                cacheReadDataSourceFactory,
                new CacheDataSinkFactory(cache, 524288L),
                2,
                null);
    }

    /**
     * The holder class is loaded on the first getInstance call, so class initialization creates
     * the single instance lazily and only once.
     */
    private static class InstanceHolder {
        private static Mp4CacheManager INSTANCE = new Mp4CacheManager();
    }
}
