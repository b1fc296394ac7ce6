package com.calbetra.mp4proxy;

import android.net.Uri;

import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.offline.DownloadAction;
import com.youku.shuttleproxy.mp4cache.offline.DownloadManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the MP4 preloads back while a source plays: they go to the download manager when no
 * memory source is open, or when the memory prefetch lets them go (resume). A preload of the URL
 * that plays is dropped.
 */
public class CacheScheduler {
    private final LinkedHashMap<String, Long> pendingPreloads = new LinkedHashMap<>();
    private int openSources;
    private boolean paused;
    private String currentUrl;

    private static class InstanceHolder {
        private static final CacheScheduler INSTANCE = new CacheScheduler();
    }

    public static CacheScheduler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void setCurrentUrl(String url) {
        currentUrl = url;
    }

    public synchronized void onSourceOpened() {
        openSources++;
        pause();
    }

    public synchronized void onSourceClosed() {
        if (openSources > 0) {
            openSources--;
        }
        if (openSources == 0) {
            resume();
        }
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        submitPending();
    }

    /**
     * Queues a preload of the first length bytes of url into the disk cache.
     */
    public synchronized void schedule(String url, long length) {
        pendingPreloads.put(url, length);
        submitPending();
    }

    /**
     * Drops the queued preloads of the given URLs, or all of them for null.
     */
    public synchronized void cancel(List<String> urls) {
        if (urls == null) {
            pendingPreloads.clear();
        } else {
            pendingPreloads.keySet().removeAll(urls);
        }
    }

    private void submitPending() {
        DownloadManager downloadManager = Mp4CacheManager.getInstance().getDownloadManager();
        if (paused || downloadManager == null) {
            return;
        }
        Iterator<Map.Entry<String, Long>> iterator = pendingPreloads.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> preload = iterator.next();
            iterator.remove();
            String url = preload.getKey();
            if (!url.equals(currentUrl)) {
                OttLog.debug("CacheScheduler", "preload " + preload.getValue() + " bytes of " + url);
                downloadManager.handleAction(new DownloadAction(Uri.parse(url), C.getMediaKey(url), preload.getValue()));
            }
        }
    }
}
