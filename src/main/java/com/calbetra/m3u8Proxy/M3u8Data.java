package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.playlist.MasterPlaylist;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the proxy knows of each stream it maps, under the stream's key: its source and local URLs,
 * the playlists fetched for it and their fetch state, its settings and a trace of what happened.
 * Segment indexes of a live stream count from its media sequence; those of a VOD stream from 0.
 */
public class M3u8Data {
    public enum M3U8STATUS { NONE, DOWNLOADING, FINISHED }

    private static final SparseArray<Info> infos = new SparseArray<>();
    private static volatile int playingKey = 0;

    public static class Info {
        final int key;
        boolean isAd;
        String localUrl;
        String url;
        int startMs;
        int backupKey;
        String backupUrl;
        final long createTime = System.currentTimeMillis();
        long localUrlTime;
        M3U8STATUS status = M3U8STATUS.NONE;
        M3U8STATUS pcdnStatus = M3U8STATUS.NONE;
        HlsMediaPlaylist mainPlaylist;
        HlsMediaPlaylist pcdnPlaylist;
        MasterPlaylist masterPlaylist;
        Map<String, List<String>> responseHeaders;
        long cacheTime;
        long updateTime;
        String drmKey;
        String drmType;
        String clipMediaKey;
        boolean active;
        boolean disableDrmDecrypt;
        boolean disableLoadingCache;
        int videoTailTime;
        final List<String> trace = new ArrayList<>();

        Info(int key) {
            this.key = key;
        }

        @Override
        public synchronized String toString() {
            return "key=" + key + "; url=" + url + "; local=" + localUrl + "; status=" + status + "; active=" + active
                    + "; segments=" + (mainPlaylist == null ? -1 : mainPlaylist.getSegmentCount()) + "; trace=" + trace;
        }
    }

    private static Info get(int key) {
        synchronized (infos) {
            return infos.get(key);
        }
    }

    private static Info obtain(int key) {
        synchronized (infos) {
            Info info = infos.get(key);
            if (info == null) {
                info = new Info(key);
                infos.put(key, info);
            }
            return info;
        }
    }

    /**
     * Records a stream under key, and its backup stream under backupKey when there is one.
     */
    public static void putUrlInfo(int key, boolean isAd, String localUrl, String url, int startMs, int backupKey, String backupUrl) {
        Info info = obtain(key);
        synchronized (info) {
            info.isAd = isAd;
            if (localUrl != null) {
                info.localUrl = localUrl;
                info.localUrlTime = System.currentTimeMillis();
            }
            info.url = url;
            info.startMs = startMs;
            if (backupKey > 0) {
                info.backupKey = backupKey;
                info.backupUrl = backupUrl;
            }
        }
        if (backupKey > 0 && !TextUtils.isEmpty(backupUrl)) {
            putUrlInfo(backupKey, isAd, null, backupUrl, startMs, 0, null);
        }
    }

    public static Info getByKey(int key) {
        return get(key);
    }

    public static boolean isKeyValid(int key) {
        Info info = get(key);
        return info != null && !TextUtils.isEmpty(info.url);
    }

    public static int findKeyByUrl(String url) {
        synchronized (infos) {
            for (int i = 0; i < infos.size(); i++) {
                if (url != null && url.equals(infos.valueAt(i).url)) {
                    return infos.keyAt(i);
                }
            }
        }
        return 0;
    }

    public static int findKeyByLocalUrl(String localUrl) {
        synchronized (infos) {
            for (int i = 0; i < infos.size(); i++) {
                if (localUrl != null && (localUrl.equals(infos.valueAt(i).localUrl) || localUrl.equals(infos.valueAt(i).url))) {
                    return infos.keyAt(i);
                }
            }
        }
        return 0;
    }

    public static String getUrl(int key) {
        Info info = get(key);
        return info == null ? null : info.url;
    }

    public static String getRequestUrl(int key) {
        return getUrl(key);
    }

    public static String getM3u8Url(int key) {
        return getUrl(key);
    }

    public static String getPlayUrl(int key) {
        return getUrl(key);
    }

    public static String getLocalUrl(int key) {
        Info info = get(key);
        return info == null ? null : info.localUrl;
    }

    public static String getBackupUrl(int key) {
        Info info = get(key);
        return info == null ? null : info.backupUrl;
    }

    public static int getBackupKey(int key) {
        Info info = get(key);
        return info == null ? 0 : info.backupKey;
    }

    public static boolean isFileUrl(int key) {
        String url = getUrl(key);
        return url != null && url.startsWith("file://");
    }

    public static long getStartTime(int key) {
        Info info = get(key);
        return info == null ? 0 : info.createTime;
    }

    public static long getLocalUrlTime(int key) {
        Info info = get(key);
        return info == null ? 0 : info.localUrlTime;
    }

    // Fetch state of the main (or the PCDN) playlist.

    public static M3U8STATUS getStatus(int key, boolean pcdn) {
        Info info = get(key);
        if (info == null) {
            return M3U8STATUS.NONE;
        }
        synchronized (info) {
            return pcdn ? info.pcdnStatus : info.status;
        }
    }

    public static M3U8STATUS getDownloadStatus(int key, boolean pcdn) {
        return getStatus(key, pcdn);
    }

    private static void setStatus(int key, boolean pcdn, M3U8STATUS status) {
        Info info = obtain(key);
        synchronized (info) {
            if (pcdn) {
                info.pcdnStatus = status;
            } else {
                info.status = status;
            }
            info.notifyAll();
        }
    }

    /**
     * Notes that a fetcher is queued; its own run marks the download started.
     */
    public static void markM3u8Fetching(int key) {
        markStage(key, "m3u8FetcherQueued");
    }

    public static void markDownloadStarted(int key, boolean pcdn) {
        setStatus(key, pcdn, M3U8STATUS.DOWNLOADING);
    }

    public static void markDownloadFinished(int key, boolean pcdn) {
        setStatus(key, pcdn, M3U8STATUS.FINISHED);
    }

    /**
     * Waits up to ms for the fetch state to change.
     */
    public static void waitForStatus(int key, boolean pcdn, int ms) {
        Info info = get(key);
        if (info == null) {
            return;
        }
        synchronized (info) {
            if ((pcdn ? info.pcdnStatus : info.status) == M3U8STATUS.DOWNLOADING) {
                try {
                    info.wait(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public static void waitStatus(int key, boolean pcdn, int ms) {
        waitForStatus(key, pcdn, ms);
    }

    // Playlists.

    public static void setMainPlaylist(int key, HlsMediaPlaylist playlist, Map<String, List<String>> headers) {
        Info info = obtain(key);
        synchronized (info) {
            info.mainPlaylist = playlist;
            if (playlist != null) {
                info.masterPlaylist = null;
                info.responseHeaders = headers;
                info.cacheTime = info.updateTime = System.currentTimeMillis();
            }
        }
    }

    public static void setMasterPlaylist(int key, MasterPlaylist playlist, Map<String, List<String>> headers) {
        Info info = obtain(key);
        synchronized (info) {
            info.masterPlaylist = playlist;
            info.responseHeaders = headers;
            info.cacheTime = info.updateTime = System.currentTimeMillis();
        }
    }

    public static void setPcdnPlaylist(int key, HlsMediaPlaylist playlist) {
        Info info = obtain(key);
        synchronized (info) {
            info.pcdnPlaylist = playlist;
            if (playlist != null) {
                info.updateTime = System.currentTimeMillis();
            }
        }
    }

    public static HlsMediaPlaylist getMainPlaylist(int key) {
        Info info = get(key);
        return info == null ? null : info.mainPlaylist;
    }

    public static HlsMediaPlaylist getPlaylist(int key) {
        return getMainPlaylist(key);
    }

    public static HlsMediaPlaylist getMediaPlaylist(int key) {
        return getMainPlaylist(key);
    }

    public static MasterPlaylist getMasterPlaylist(int key) {
        Info info = get(key);
        return info == null ? null : info.masterPlaylist;
    }

    public static HlsMediaPlaylist getPcdnPlaylist(int key) {
        Info info = get(key);
        return info == null ? null : info.pcdnPlaylist;
    }

    public static Map<String, List<String>> getResponseHeaders(int key) {
        Info info = get(key);
        return info == null ? null : info.responseHeaders;
    }

    /**
     * When the playlist now held was fetched.
     */
    public static long getCacheTime(int key) {
        Info info = get(key);
        return info == null ? 0 : info.cacheTime;
    }

    public static long getUpdateTime(int key) {
        Info info = get(key);
        return info == null ? 0 : info.updateTime;
    }

    public static long getLastUpdateTime(int key) {
        return getUpdateTime(key);
    }

    /**
     * Drops the playlists of a stream that is no longer played; a later play fetches them again.
     */
    public static void clearPlaylistData(int key) {
        Info info = get(key);
        if (info != null) {
            synchronized (info) {
                info.mainPlaylist = info.pcdnPlaylist = null;
                info.masterPlaylist = null;
                info.status = info.pcdnStatus = M3U8STATUS.NONE;
            }
        }
    }

    // Segments.

    private static HlsMediaPlaylist.Segment segmentOf(HlsMediaPlaylist pl, int index) {
        if (pl == null) {
            return null;
        }
        int i = pl.hasEndTag ? index : index - pl.mediaSequence;
        return i >= 0 && i < pl.segments.size() ? pl.segments.get(i) : null;
    }

    public static HlsMediaPlaylist.Segment getSegment(int key, int index) {
        return segmentOf(getMainPlaylist(key), index);
    }

    public static HlsMediaPlaylist.Segment getTsInfo(int key, int index) {
        return getSegment(key, index);
    }

    public static HlsMediaPlaylist.Segment getTsSegment(int key, int index) {
        return getSegment(key, index);
    }

    public static String getSegmentUrl(int key, int index) {
        HlsMediaPlaylist pl = getMainPlaylist(key);
        HlsMediaPlaylist.Segment s = segmentOf(pl, index);
        return s == null ? null : s.getUrl(pl.getBaseUrl());
    }

    public static String getTsUrl(int key, int index) {
        return getSegmentUrl(key, index);
    }

    public static String getPcdnUrl(int key, int index) {
        HlsMediaPlaylist pl = getPcdnPlaylist(key);
        HlsMediaPlaylist.Segment s = segmentOf(pl, index);
        return s == null ? null : s.getUrl(pl.getBaseUrl());
    }

    public static int getSegmentCount(int key) {
        HlsMediaPlaylist pl = getMainPlaylist(key);
        return pl == null ? 0 : pl.getSegmentCount();
    }

    public static int getTsCount(int key) {
        return getSegmentCount(key);
    }

    public static int getStartSequence(int key) {
        HlsMediaPlaylist pl = getMainPlaylist(key);
        return pl == null || pl.hasEndTag ? 0 : pl.mediaSequence;
    }

    public static long getSegmentStartTimeMs(int key, int index) {
        HlsMediaPlaylist.Segment s = getSegment(key, index);
        return s == null ? -1 : (long) (s.startTime * 1000);
    }

    public static long getTsPosition(int key, int index) {
        return getSegmentStartTimeMs(key, index);
    }

    /**
     * The index of the segment that holds the position (ms): 0 for a position at or before the
     * start, -1 past the end.
     */
    public static int findSegmentIndex(int positionMs, HlsMediaPlaylist pl) {
        if (pl == null || pl.segments.isEmpty()) {
            return -1;
        }
        if (positionMs <= 0) {
            return 0;
        }
        for (int i = 0; i < pl.segments.size(); i++) {
            HlsMediaPlaylist.Segment s = pl.segments.get(i);
            if (positionMs < (s.startTime + s.duration) * 1000) {
                return i;
            }
        }
        return -1;
    }

    public static int findSegmentIndexByTime(int positionMs, HlsMediaPlaylist pl) {
        return findSegmentIndex(positionMs, pl);
    }

    /**
     * The segment playback starts with: the one at the stream's start position, numbered as the
     * segments are (from the media sequence for live).
     */
    public static int getCurrentSegmentNo(int key) {
        Info info = get(key);
        int i = info == null ? -1 : findSegmentIndex(info.startMs, info.mainPlaylist);
        return getStartSequence(key) + (i < 0 ? 0 : i);
    }

    public static int getDownloadingTsNo(int key) {
        return getCurrentSegmentNo(key);
    }

    public static int getVodStartIndex(int key) {
        return getCurrentSegmentNo(key);
    }

    public static int getVodPlayIndex(int key) {
        return getCurrentSegmentNo(key);
    }

    public static int getLiveStartIndex(int key) {
        return getStartSequence(key);
    }

    /**
     * The last segment before the video's tail (its end credits), or -1 when none is set.
     */
    public static int getTailTsIndex(int key) {
        Info info = get(key);
        if (info == null || info.videoTailTime <= 0) {
            return -1;
        }
        return findSegmentIndex(info.videoTailTime - 1, info.mainPlaylist);
    }

    public static boolean hasTsDownloader(int key) {
        return TsMemoryManager.hasDownloadTask(key);
    }

    public static boolean isFullyLoaded(int key) {
        HlsMediaPlaylist pl = getMainPlaylist(key);
        return pl != null && pl.hasEndTag;
    }

    public static boolean isEncrypted(int key) {
        HlsMediaPlaylist pl = getMainPlaylist(key);
        if (pl != null) {
            for (HlsMediaPlaylist.Segment s : pl.segments) {
                if (s.keyLine != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isCheckKeyUrl(int key) {
        return CloudConfigWrapper.getBooleanConfig("sysplayer.proxy.check.keyurl", true);
    }

    public static boolean isForceReplaceKeyUrl(int key) {
        return CloudConfigWrapper.getBooleanConfig("sysplayer.proxy.force.keyurl", false);
    }

    /**
     * The per-segment key of a DRM stream: its key tag.
     */
    public static String getTsKey(int key, int index) {
        HlsMediaPlaylist.Segment s = getSegment(key, index);
        return s == null ? null : s.keyLine;
    }

    public static String getSegmentExtra(int key, int index) {
        return getTsKey(key, index);
    }

    /**
     * Whether the segments are FLV rather than TS, so the TS packet checks do not apply.
     */
    public static boolean isAliflv(int key) {
        String url = getSegmentUrl(key, getStartSequence(key));
        String path = url == null ? null : Uri.parse(url).getPath();
        return path != null && path.toLowerCase().contains("flv");
    }

    public static boolean isTsCheckDisabled(int key) {
        return isAliflv(key);
    }

    public static boolean skipTsLengthCheck(int key) {
        return isAliflv(key);
    }

    // Settings of a stream.

    public static void setDrmKey(int key, String drmKey) {
        Info info = obtain(key);
        synchronized (info) {
            info.drmKey = drmKey;
        }
    }

    public static void setDrmType(int key, String drmType) {
        Info info = obtain(key);
        synchronized (info) {
            info.drmType = drmType;
        }
    }

    public static String getDrmType(int key) {
        Info info = get(key);
        return info == null ? null : info.drmType;
    }

    public static void setClipMediaKey(int key, String clipMediaKey) {
        Info info = obtain(key);
        synchronized (info) {
            info.clipMediaKey = clipMediaKey;
        }
    }

    public static void setDisableDrmDecrypt(int key, boolean disable) {
        Info info = obtain(key);
        synchronized (info) {
            info.disableDrmDecrypt = disable;
        }
    }

    public static boolean isDrmDecryptDisabled(int key) {
        Info info = get(key);
        return info != null && info.disableDrmDecrypt;
    }

    public static void setDisableLoadingCache(int key, boolean disable) {
        Info info = obtain(key);
        synchronized (info) {
            info.disableLoadingCache = disable;
        }
    }

    public static boolean isLoadingCacheDisabled(int key) {
        Info info = get(key);
        return info != null && info.disableLoadingCache;
    }

    public static void setVideoTailTime(int key, int ms) {
        Info info = obtain(key);
        synchronized (info) {
            info.videoTailTime = ms;
        }
    }

    public static int getVideoTailTime(int key) {
        Info info = get(key);
        return info == null ? 0 : info.videoTailTime;
    }

    // Which stream is played.

    public static void setActive(int key, boolean active) {
        Info info = obtain(key);
        synchronized (info) {
            info.active = active;
        }
    }

    public static boolean isRunning(int key) {
        Info info = get(key);
        return info != null && info.active;
    }

    public static void setPlayingKey(int key) {
        playingKey = key;
    }

    public static int getPlayingKey() {
        return playingKey;
    }

    public static int getPlayingIndex() {
        return playingKey;
    }

    public static int getCurrentKey() {
        return playingKey;
    }

    public static int getCurrentId() {
        return playingKey;
    }

    public static boolean isPlaying(int key) {
        return key > 0 && key == playingKey && isRunning(key);
    }

    // Trace.

    public static void markStage(int key, String stage) {
        Info info = get(key);
        if (info != null) {
            synchronized (info) {
                info.trace.add(stage);
            }
        }
    }

    public static void addStep(int key, String step) {
        markStage(key, step);
    }

    public static void appendTrace(int key, String step) {
        markStage(key, step);
    }

    public static void markEvent(int key, String event) {
        markStage(key, event);
    }

    public static String getInfo(int key) {
        Info info = get(key);
        return info == null ? "no stream for key " + key : info.toString();
    }

    public static String getKeyInfo(int key) {
        return getInfo(key);
    }
}
