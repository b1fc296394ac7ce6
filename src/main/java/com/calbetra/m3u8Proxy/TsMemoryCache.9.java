/*
 * Feeds a session's HLS playlist, read from M3u8Data, to the P2P and PCDN loaders. startLoad
 * builds one list of segment URLs (live) or segment keys (VOD) and passes it to P2pDataManager.
 * updateLiveTsList resends the live list whenever it grows, and updateLiveStream refetches the
 * live playlist in a loop on the caller's thread until isStopped is set. checkCartonAndStopFetch
 * clears fetchPp2pData when too many timestamps fall within three minutes, and may schedule
 * turning it back on. The loadStarted and pcdnStarted flags make the two start methods run once
 * per instance, while the static fields are shared by all instances.
 */
package com.calbetra.m3u8Proxy;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.PUtilsUrl;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UtWrapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class TsMemoryCache {

    public static String logTag = "TsMemoryThread";
    /**
     * Time of the last persisted speed write, which limits writes to one per 300000 ms.
     */
    private static long lastCheckTime = 0l;
    /**
     * Gets every speed passed to saveHistorySpeed, whether or not that call also persists it.
     */
    private static int instanceCount = 0;
    /**
     * When 1, live loads publish at once and updateLiveStream skips its no-request timeout.
     */
    private static int historyIndex = -1;

    /**
     * Cleared when too many timestamps fall in the window, and set again by the scheduled task
     * only if fetchActive is false when that task runs.
     */
    private boolean fetchPp2pData;
    private boolean pcdnEnabled;
    private TsFile currentTs;
    private ArrayList<TsFile> fileList;
    private int tsIndex;
    private boolean hasPost;
    private long fileLen;
    private long fillTime;
    private long createTime;
    private long lastFillTime;
    private int errorCount;
    TsFile currentSegment;
    private boolean isStopped;
    private boolean fetchActive;
    private boolean loadStarted;
    /**
     * Segment count at the last sync; updateLiveTsList acts only when the count has grown past it.
     */
    private int lastTsCount;
    private boolean pcdnStarted;
    private boolean liveLoadStarted;
    private long bufferTarget;
    /**
     * Millisecond timestamps, scanned as if oldest-first: the scan stops at the first recent entry
     * and treats everything after it as recent.
     */
    private ArrayList<Long> tsRequestTimes;
    private boolean hotVid;
    private boolean hotShowIdSaving;
    private boolean hotShowId;
    private boolean cacheEnabled;

    // param
    private final int sessionId;
    private final boolean isLive;
    private final String cacheKey;
    private final String playlistUrl;
    /**
     * Base time for the VOD delay in startLoad: loading waits until more than bufferTarget ms have
     * passed since this time.
     */
    private final long createTime2;

    private void checkCartonAndStopFetch() {
        try {

            if (!ProxyConfig.cartonCheckEnabled) {
                return;
            }
            int totalCount = tsRequestTimes.size();
            // Too few entries in total can never reach the threshold, so the scan is skipped.
            if (totalCount < ProxyConfig.cartonThreshold) {
                return;
            }

            // only requests of the last 3 minutes count
            long threshold = System.currentTimeMillis() - 180000L;
            int index = -1;
            // Finds the first entry inside the window; e.g. 10 entries, threshold 5, first recent
            // at index 6 gives contain 4, so nothing changes and the list is kept.
            for (int x = 0; x < totalCount; x++) {
                long t = tsRequestTimes.get(x).longValue();
                if (t >= threshold) {
                    index = x;
                    break;
                }
            }
            // Every entry is older than the window, so the list is emptied to keep it from
            // growing.
            if (index < 0) {
                // no valid attempt
                tsRequestTimes.clear();
                OttLog.info(logTag, "no valid carton; threshold=" + ProxyConfig.cartonThreshold);
                return;
            }

            int contain = totalCount - index;
            if (contain >= ProxyConfig.cartonThreshold) {  // carton
                // Clearing restarts the count, so the next trigger needs threshold new entries.
                tsRequestTimes.clear();
                fetchPp2pData = false;
                if (ProxyConfig.pp2pRestartDelay > 0) {
                    TaskExecutor.schedule(new Callable<Void>() {
                        @Override
                        public Void call() {
                            if (!fetchActive) {
                                fetchPp2pData = true;
                                OttLog.info(logTag, "restart fetching pp2p data after " + ProxyConfig.pp2pRestartDelay + " seconds");
                            }
                            return null;
                        }
                    }, ProxyConfig.pp2pRestartDelay, TimeUnit.SECONDS);
                }
            }

            OttLog.info(logTag, "carton count in 3 minutes=" + contain + "; threshold=" + ProxyConfig.cartonThreshold);
        } catch (Throwable e) {
            OttLog.errorWithThrowable(logTag, "error checkStopFetchPp2pDataIfCarton", e);
        }
    }

    private void startLoad() {
        if (!ProxyP2pUtil.isP2pEnabled()) {
            return;
        }
        // loadStarted is set before the work so a second call returns early; it is reset on
        // failure or on a VOD delay so a later call can retry.
        if (loadStarted) {
            return;
        }
        try {
            loadStarted = true;

            // params
            HashMap<String, String> configs = new HashMap<String, String>();
            // Cloud parameters are handed to P2pDataManager before startLoad so the load runs with
            // them.
            CloudConfigWrapper.restoreParams(configs);
            P2pDataManager.getInstance().setConfigs2(configs);

            int startIndex = 0;
            int playIndex = 0;
            // url
            ArrayList<String> urls = new ArrayList<String>();
            int count = M3u8Data.getSegmentCount(sessionId);
            // Reset on every call; it is set to the segment count only when a VOD load goes ahead.
            ProxyP2pUtil.vodTsCount = 0;
            if (isLive) {
                startIndex = M3u8Data.getLiveStartIndex(sessionId);
                for (int x = startIndex; x < count; x++) {
                    HlsMediaPlaylist.Segment seg = M3u8Data.getSegment(sessionId, x);
                    // Null segments are skipped, so urls may be shorter than count minus
                    // startIndex.
                    if (seg == null) {
                        continue;
                    }
                    String url = seg.getUrl(playlistUrl);
                    urls.add(url);
                }
                // Recording the count makes updateLiveTsList skip until the playlist grows.
                lastTsCount = count;
                playIndex = 0;
            } else {
                long bufferStartTime = System.currentTimeMillis() - createTime2;
                // whether vod delay copy to p2p
                if (bufferStartTime > bufferTarget && (hotVid || hotShowIdSaving || hotShowId || cacheEnabled)) {
                    playIndex = M3u8Data.getVodPlayIndex(sessionId);
                    startIndex = M3u8Data.getVodStartIndex(sessionId);

                    String cid = CommonUtils.extractParam(cacheKey, "vid=", "&", true);
                    String os = CommonUtils.extractParam(cacheKey, "&type=", "&", true);
                    if (TextUtils.isEmpty(os)) os = PUtilsUrl.getStreamType(cacheKey);
                    ProxyP2pUtil.vodTsCount = count;
                    // If vid or type is missing, urls stays empty but the load is still started.
                    if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(os)) {
                        for (int x = 0; x < count; x++) {
                            String u = M3u8Data.getSegmentUrl(sessionId, x);
                            if (u == null) continue;
                            // Skipped segments leave gaps, because each key keeps its own x-based
                            // index.
                            if (u.indexOf("ccode=0902&") >= 0 || u.indexOf("/ad/") >= 0) {
                                continue;  // omit ad segments
                            }
                            // Key form is cid_os_encodedBaseName_index, so a key is stable
                            // whichever host serves the segment.
                            u = cid + "_" + os + "_" + CommonUtils.encode(P2PCacheUtils.extractBaseName(u)) + "_" + getRealPp2pIndex(x);
                            if (DebugFlags.debug && x < 3) {
                                OttLog.debug(logTag, "vod tsUrl : " + u);
                            }
                            urls.add(u);
                        }
                    }
                } else {
                    OttLog.debug(logTag, "delay to start load for vod");
                    loadStarted = false;
                    return;
                }
            }

            // start
            String k = cacheKey;
            //测试key转换
            if (isLive && ProxyP2pTest.isFakeM3u8Url(cacheKey)) {
                k = ProxyP2pTest.getTestKey();
            }

            // Makes sure the VOD key carries a type parameter: a key ending in "&" gets "type=..."
            // and any other key gets "&type=...".
            if (!isLive && k != null && !k.contains("&type=")) {
                String type = PUtilsUrl.getStreamType(k);
                if (k.endsWith("&")) {
                    k += "type=" + type;
                } else {
                    k += "&type=" + type;
                }
                OttLog.debug(logTag, "m3u8 streamType : " + k);
            }

            P2pDataManager.getInstance().startLoad(k, urls, playIndex, startIndex, UtWrapper.UtStatus.isEnabled(), isLive);
            if (isLive) {
                // A live load is published only when historyIndex is 1 or the test helper matches
                // this session's playback type.
                if (historyIndex == 1 || ProxyP2pTest.isCurrentPlaybackType(sessionId)) {
                    P2pDataManager.getInstance().publish();
                    liveLoadStarted = true;
                }
            }

        } catch (Throwable e) {
            loadStarted = false;
            OttLog.errorWithThrowable(logTag, "error startLoad", e);
        }
        // Runs after both success and failure, but not after the early returns above.
        ProxyP2pUtil.trace("startLoad", null);
    }

    private void updateLiveTsList() {
        // Only live sessions with a started load need incremental updates.
        if (!isLive || !loadStarted) {
            return;
        }
        int count = M3u8Data.getSegmentCount(sessionId);
        if (count <= lastTsCount) {
            return;
        }
        lastTsCount = count;
        HlsMediaPlaylist playlist = M3u8Data.getPlaylist(sessionId);
        try {
            if (playlist == null || playlist.segments == null) {
                return;
            }
            int len = playlist.segments.size();
            if (len <= 0) {
                return;
            }

            // sync
            ArrayList<String> urls = new ArrayList<String>();
            for (int x = 0; x < playlist.segments.size(); x++) {
                HlsMediaPlaylist.Segment seg = playlist.segments.get(x);
                String url = seg.getUrl(playlistUrl);
                urls.add(url);
            }
            P2pDataManager.getInstance().updateLiveTsList(urls, playlist.mediaSequence);
        } catch (Throwable e) {
            OttLog.errorWithThrowable(logTag, "error updateLiveTsList", e);
        }
    }

    private void startPcdn() {
        if (!ProxyP2pUtil.isPcdnEnabled(isLive)) {
            return;
        }
        // One-shot: the flag is set before the fetcher is queued, so repeat calls do nothing.
        if (pcdnStarted) {
            return;
        }
        pcdnStarted = true;
        TaskExecutor.execute(M3u8Fetcher.createPcdn(sessionId, 4));
    }

    /**
     * Blocks the calling thread until isStopped is set, the no-request timeout fires, or the
     * method returns.
     */
    private void updateLiveStream(int index) {
        if (!this.isLive) {
            return;
        }

        long lastUpdateTime = M3u8Data.getUpdateTime(this.sessionId);
        while (!isStopped) {
            // sleep
            HlsMediaPlaylist hl = M3u8Data.getPlaylist(this.sessionId);
            // Defaults to 4000 ms; otherwise uses the duration of the segment at index relative to
            // mediaSequence, clamped at 0. Example: index 105, mediaSequence 100, duration 6.0
            // gives 6000 ms.
            long sleepTime = 4000;
            if (hl != null) {
                int i = index - hl.mediaSequence;
                if (i < 0) {
                    i = 0;
                }
                if (hl.segments != null && i < hl.segments.size()) {
                    sleepTime = (long) (hl.segments.get(i).duration * 1000);
                }
            }
            OttLog.debug(logTag, "updateLiveStream: startTime=" + lastUpdateTime + "; timeToUpdate=" + sleepTime);

            // Sleeps in slices of at most 200 ms so a stop is noticed within 200 ms.
            while (!isStopped) {
                long diff = lastUpdateTime + sleepTime - System.currentTimeMillis();
                if (diff <= 0) {
                    break;
                }
                if (diff > 200) {
                    diff = 200;
                }
                try {
                    Thread.sleep(diff);
                } catch (Throwable e) {

                }
            }

            if (isStopped) {
                return;
            }

            long timeNow = System.currentTimeMillis();
            // Unless historyIndex is 1, stops the session's download once noTsRequestTimeout has
            // passed since createTime.
            if (historyIndex != 1) {
                if (timeNow - createTime > ProxyConfig.noTsRequestTimeout) {
                    OttLog.debug(logTag, "NO TS REQUEST after " + ProxyConfig.noTsRequestTimeout + "ms");
                    TsMemoryManager.stopDownload(sessionId);
                    break;
                }
            }

            // fetch m3u8
            M3u8Fetcher.create(this.sessionId, -1, true).run();

            // start pcdn
            if (pcdnEnabled && pcdnStarted) {
                M3u8Fetcher.createPcdn(this.sessionId, 0).run();
            }
            long startTime = M3u8Data.getUpdateTime(this.sessionId);

            // get m3u8
            int lastExpired = 0;
            if (hl != null) {
                // End sequence before the refetch; it is 0 when there was no playlist, so the
                // first successful fetch counts as changed.
                lastExpired = hl.mediaSequence + hl.getSegmentCount();
            }
            hl = M3u8Data.getPlaylist(this.sessionId);

            // check
            long timeTmp = 1000;
            if (hl == null) {
                // A failed fetch moves the base 1000 ms later, so the next wait is shorter than a
                // full segment.
                lastUpdateTime += timeTmp;
                OttLog.debug(logTag, "updateLiveStream: fail to fetch m3u8");
                continue;
            }

            int expired = hl.mediaSequence + hl.getSegmentCount();
            // An unchanged playlist is retried half a segment later, e.g. 6000 ms becomes 3000 ms.
            timeTmp = sleepTime / 2;
            // playlist not updated
            if (lastExpired >= expired) {
                lastUpdateTime += timeTmp;
                OttLog.debug(logTag, "updateLiveStream: m3u8 unchanged");
                continue;
            }

            // ok
            if (timeNow >= startTime) {
                OttLog.debug(logTag, "updateLiveStream: error running playlist fetcher");
                continue;
            }
            // The next wait is measured from the time taken before this fetch.
            lastUpdateTime = timeNow;
        }
    }

    /**
     * Persists the speed at most once per 300000 ms with a blocking commit; on failure
     * lastCheckTime is left unchanged, so the next call tries again.
     */
    private static void saveHistorySpeed(int speed) {
        instanceCount = speed;
        long timeNow = System.currentTimeMillis();
        long diff = timeNow - lastCheckTime;
        if (diff > 300000) {
            try {
                SharedPreferences prefs = AppContext.context.getSharedPreferences("tsmemory_history_speed",
                        Context.MODE_PRIVATE);
                prefs.edit().putInt("history_speed", speed).commit();
                lastCheckTime = timeNow;
            } catch (Throwable e) {

            }
        }
    }

    private static class DownloadResult {

        boolean ready = false;
        boolean slowSpeed = false;
        long startTime = 0l;
    }

    private static class DownloadControl {

        private boolean ready = false;
        private boolean finished = false;
        private boolean failed = false;
        private TsMemoryHighStream owner = null;
    }

    /**
     * Exposes the wrapped TsFile's index through IP2p.ITsData; tsFile must be set before getIndex
     * is called.
     */
    private class TsDataAdapter implements IP2p.ITsData {

        private TsFile tsFile;

        @Override
        public int getIndex() {
            return tsFile.index;
        }
    }
    
}
