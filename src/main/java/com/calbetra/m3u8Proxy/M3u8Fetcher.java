/*
 * Fetches an HLS playlist for a key kept in M3u8Data, parses it and stores the result back into
 * M3u8Data as the main, master or PCDN playlist. Depending on the mode, the playlist comes from a
 * local file URL, from a preloaded copy on disk, or over HTTP from either the direct URL or a P2P
 * URL. The factory methods choose one of four modes: normal, PCDN, preload or backup. run() picks
 * the source and skips work that is already done, then hands the HTTP work to httpM3U8Action,
 * which wraps httpM3U8Action2. For a plain normal VOD fetch it then asks TsMemoryManager to start
 * on the first segment that has no preloaded file. Outcomes are reported through LocalServerHelp
 * with a map of stats and a code. Callers read the failure state through getters and can wait on
 * the instance monitor, which is notified when an HTTP attempt ends.
 */
package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsPlaylistParser;
import com.calbetra.m3u8Proxy.playlist.MasterPlaylist;
import com.calbetra.m3u8Proxy.upstream.ParserException;
import com.calbetra.m3u8Proxy.upstream.UnrecognizedInputFormatException;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Implements Runnable so it can be handed to an executor. The PCDN retry paths call run() again on
 * this same instance, so its fields carry over from one attempt to the next.
 */
public final class M3u8Fetcher implements Runnable {
    private static final String TAG = "M3u8Fetcher";
    /**
     * Key into M3u8Data; for a backup fetcher this holds the backup key, not the key the caller
     * passed in.
     */
    private final int mM3u8Key;
    /**
     * Start position in milliseconds for a normal fetch. It picks the first segment to
     * pre-download and is passed to the parser as cmSeekMs for VOD lists; the other factories pass
     * 0.
     */
    private final int mSeekMiliSecond;
    private final boolean mUsePcdn;
    private final boolean mIsBackup;
    private final boolean mIsPreload;
    private final boolean mForceDownload;
    /**
     * Set by shouldDrop() or internally when a preload yields an unusable list. If set before the
     * body is read, the body is neither read nor parsed; if set after parsing, nothing is stored
     * and no success is reported.
     */
    private boolean mShouldDrop = false;
    private boolean mFinished = false;
    private String mM3u8RequestUrl;
    private final boolean mIsFileUrl;
    /**
     * 0 while no failure has been seen, 1 when the HTTP response is not successful or a local file
     * is not a media playlist, 2 when an exception is caught during the fetch.
     */
    private int mFailOrException = 0;
    /**
     * Holds the HTTP response code of a non-successful response; it stays 0 for local files and
     * for exceptions.
     */
    private int mFailCode = 0;//失败的便条码
    private HttpNetTool.RequestWrapper mWrapper = null;

    private M3u8Fetcher(int m3u8Key, int seekMiliSecond,
                        boolean usePcdn, boolean isBackUp, boolean isPreload, boolean forceDownload) {
        if (isBackUp) {
            // A backup fetcher works under the backup key, so every M3u8Data call below uses that
            // key, not m3u8Key.
            mM3u8Key = M3u8Data.getBackupKey(m3u8Key);
        } else {
            mM3u8Key = m3u8Key;
        }
        mSeekMiliSecond = seekMiliSecond;
        mUsePcdn = usePcdn;
        mIsBackup = isBackUp;
        mIsPreload = isPreload;
        mForceDownload = forceDownload;
        // The URL and file flag are read with the resolved key, so a backup fetcher uses the
        // backup entry's URL. The URL is read once here and not refreshed between retries.
        mM3u8RequestUrl = M3u8Data.getUrl(mM3u8Key);
        mIsFileUrl = M3u8Data.isFileUrl(mM3u8Key);
    }

    /**
     * This is the only mode whose start time reaches the parser and that can trigger the first-TS
     * pre-download in run().
     */
    public static M3u8Fetcher create(int m3u8Key, int startMs, boolean forceDownload) {
        return new M3u8Fetcher(m3u8Key, startMs, false, false, false, forceDownload);
    }

    /**
     * The retry count is set after construction because the constructor does not take it. Each
     * failed PCDN attempt that schedules a retry decrements it.
     */
    public static M3u8Fetcher createPcdn(int m3u8Key, int pcdnConnectRetryCount) {
        M3u8Fetcher pcdn = new M3u8Fetcher(m3u8Key, 0, true, false, false, false);
        pcdn.mPcdnConnectRetryCount = pcdnConnectRetryCount;
        return pcdn;
    }

    public static M3u8Fetcher createPreload(int m3u8Key) {
        return new M3u8Fetcher(m3u8Key, 0, false, false, true, false);
    }

    public static M3u8Fetcher createBackup(int m3u8Key) {
        return new M3u8Fetcher(m3u8Key, 0, false, true, false, false);
    }


    /**
     * This only takes effect if it is set before httpM3U8Action2 checks the flag before reading
     * the body or before storing; a drop after the store has no effect.
     */
    public void shouldDrop() {
        mShouldDrop = true;
    }

    /**
     * Becomes true only once an HTTP attempt reaches the finally block of httpM3U8Action2. File
     * loads, preload hits, skipped duplicates and the PCDN early returns leave it false.
     */
    public boolean isFinished() {
        return mFinished;
    }

    /**
     * 返回失败的类型
     */
    public int getFailOrException() {
        return mFailOrException;
    }

    /**
     * 返回失败的错误码
     */
    public int getFailCode() {
        return mFailCode;
    }

    public HttpNetTool.RequestWrapper getHistoryRequest() {
        return mWrapper;
    }

    @Override
    public void run() {
        // The stage name records the force flag. Every return inside the try block below skips the
        // matching result stage at the end of this method.
        M3u8Data.markStage(mM3u8Key, "startM3u8Download_" + mForceDownload);
        try {
            OttLog.debug(TAG, "M3u8Fetcher force=" + mForceDownload + "; pcdn=" + mUsePcdn + "; preload=" + mIsPreload + "; isfile=" + mIsFileUrl);
            // A file URL is handled entirely here. There is no preload lookup and no HTTP request,
            // and the condition in the finally block excludes file URLs from the first-TS step.
            if (mIsFileUrl) {
                // Load from local file
                try {
                    String url = mM3u8RequestUrl.substring("file://".length());
                    if (url.length() > 0 && url.charAt(0) != '/') {
                        // file url without a leading slash, e.g. file://tmp/xxx.m3u8
                        url = "/" + url;
                    }
                    FileInputStream is = new FileInputStream(new File(url));
                    HlsPlaylist obj = parseM3U8Stream(mM3u8Key, is, mM3u8RequestUrl);
                    HlsMediaPlaylist hlsMediaPlaylist = null;
                    if (obj instanceof HlsMediaPlaylist) {
                        hlsMediaPlaylist = (HlsMediaPlaylist) obj;
                    }
                    // The result is stored even when it is null, which clears the key's main
                    // playlist. A master playlist read from a file is not stored as a master and
                    // counts as failure 1.
                    M3u8Data.setMainPlaylist(mM3u8Key, hlsMediaPlaylist, null);
                    if (null == hlsMediaPlaylist) {
                        mFailOrException = 1;
                    }
                } catch (Throwable e) {
                    mFailOrException = 2;
                    OttLog.errorWithThrowable(TAG, "M3u8Fetcher error parse local m3u8 file: " + mM3u8RequestUrl, e);
                    M3u8Data.setMainPlaylist(mM3u8Key, null, null);
                }
                // The file outcome is reported with the same code pair as an HTTP success, or with
                // failure flag 0, and exp_code carries the failure type 1 or 2.
                Map<String, String> extra = new HashMap<>();
                extra.put("url", mM3u8RequestUrl);
                if (mFailOrException == 0) {
                    extra.put("pk_extra", "99300");
                    extra.put("succ", "1");
                    LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_OK, "99300", extra);
                } else {
                    extra.put("pk_extra", "100100");
                    extra.put("succ", "0");
                    extra.put("exp_code", String.valueOf(mFailOrException));
                    LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_REQ_RES_NO_OK, "100100", extra);
                }
                // This returns from inside the try, so the finally block still runs but the result
                // stage at the end is skipped.
                return;
            }
            // A preloaded copy is consulted only for a plain fetch: not forced, not PCDN and not
            // backup.
            if (!mForceDownload && !mUsePcdn && !mIsBackup) {
                // 查询预加载是否可用
                File preloaded = PreloadLookup.findPreloadM3u8(mM3u8RequestUrl);
                if (null != preloaded) {
                    try {
                        FileInputStream fis = new FileInputStream(preloaded);
                        HlsPlaylist obj = parseM3U8Stream(mM3u8Key, fis, mM3u8RequestUrl);
                        HlsMediaPlaylist hlsMediaPlaylist = null;
                        if (obj instanceof HlsMediaPlaylist) {
                            hlsMediaPlaylist = (HlsMediaPlaylist) obj;
                        }
                        if (null != hlsMediaPlaylist) {
                            // try to check its TS file
                            if (hlsMediaPlaylist.getSegmentCount() > 0
                                    && hlsMediaPlaylist.segments.get(0).getUrl(mM3u8RequestUrl).startsWith(
                                    "http://127.0.0.1:")) {
                                // Bad m3u8. Delete.
                                preloaded.delete();
                                hlsMediaPlaylist = null;
                            }
                        }
                        if (null != hlsMediaPlaylist) {
                            // On a usable preload the list is stored without headers and run()
                            // returns. mImmeStartTs is still false at this point, so the first-TS
                            // step in finally is skipped. Any parse error is caught below and
                            // falls through to the network.
                            M3u8Data.setMainPlaylist(mM3u8Key, hlsMediaPlaylist, null);
                            OttLog.debug(TAG, "M3u8Fetcher use preload " + M3u8Data.getKeyInfo(mM3u8Key));
                            return;
                        }
                    } catch (Throwable e) {
                        OttLog.errorWithThrowable(TAG, "M3u8Fetcher error parse preload", e);
                    }
                }
            }

            // This is read from cloud config with a default of true. It is assigned before the
            // duplicate checks so that the finally block sees it even when run() returns early
            // from them.
            mImmeStartTs = CloudConfigWrapper.getBooleanFallback("sysplayer.proxy.start.tscache.changeurl", true);
            // Non-forced fetches are de-duplicated per channel (main or PCDN). If a download is in
            // progress the fetch returns; if a complete VOD list with an end tag is already stored
            // it also returns. Live lists have no end tag and are fetched again.
            if (!mForceDownload) {
                M3u8Data.M3U8STATUS current = M3u8Data.getDownloadStatus(mM3u8Key, mUsePcdn);
                OttLog.debug(TAG, "download status for key=" + mM3u8Key + ": " + current);
                if (M3u8Data.M3U8STATUS.DOWNLOADING == current) {
                    return;
                } else {
                    HlsMediaPlaylist main;
                    if (mUsePcdn) {
                        main = M3u8Data.getPcdnPlaylist(mM3u8Key);
                    } else {
                        main = M3u8Data.getMainPlaylist(mM3u8Key);
                    }
                    if (null != main && main.hasEndTag) {
                        // Downloaded VOD m3u8
                        OttLog.debug(TAG, "skip duplicated download m3u8 for key=" + mM3u8Key);
                        return;
                    }
                }
            }
            httpM3U8Action();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OttLog.debug(TAG, "M3u8Fetcher immeStartTsCache " + mImmeStartTs + "; force=" + mForceDownload + "; preload=" + mIsPreload);
            // The first-TS step runs only for a plain normal fetch with mImmeStartTs on. A forced
            // refresh, a preload, a backup or a PCDN fetch never starts TS downloads here.
            if (!mIsFileUrl && !mUsePcdn && !mIsBackup && !mIsPreload && !mForceDownload && mImmeStartTs) {
                try {
                    HlsMediaPlaylist cache = M3u8Data.getMainPlaylist(mM3u8Key);
                    // This return sits inside finally, so it also skips the PCDN retry check and
                    // the result stage at the end of run().
                    if (null == cache || !cache.hasEndTag) {
                        OttLog.debug(TAG, "live stream doesn't support download first TS immediately");
                        return;
                    }
                    // download first TS immediately
                    int segNo = M3u8Data.findSegmentIndex(mSeekMiliSecond, cache);
                    if (segNo < 0) {
                        OttLog.debug(TAG, "M3u8Fetcher cannot find start segment=" + segNo + "; seek ms=" + mSeekMiliSecond);
                        segNo = 0;
                    }
                    // The scan covers at most PRELOAD_CONTINUE_TS_COUNT segments starting at
                    // segNo, and newNo becomes the first one without a preloaded file. With segNo
                    // 3, if segments 3 and 4 have files and 5 has none, newNo is 5. If every
                    // segment in the window has a file, newNo stays at segNo.
                    int newNo = segNo;
                    for (int i = segNo; i < segNo + ProxyPreload.PRELOAD_CONTINUE_TS_COUNT && i < cache.segments.size(); ++i) {
                        String urlM3U8 = M3u8Data.getUrl(mM3u8Key);
                        HlsMediaPlaylist.Segment segment = cache.segments.get(i);
                        String tsUrl = segment.getUrl(cache.getBaseUrl());
                        File preloadFile = PreloadLookup.findPreloadTs(urlM3U8, tsUrl, i);
                        if (null == preloadFile) {
                            newNo = i;
                            break;
                        }
                    }
                    OttLog.debug(TAG, "M3u8Fetcher findIndex=" + newNo + "; segNo=" + segNo);
                    // Pre-download at least 1 TS for VOD
                    if (ProxyConfig.preDownloadFirstTs) {
                        TsMemoryManager.acquireStreamInternal(mM3u8Key, newNo, false, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A PCDN retry needs four things: a recorded failure, retries left, this key still
            // being the current one, and no PCDN list stored. It reruns run() on this instance
            // after 15 seconds and shares the count with the retry in httpM3U8Action2.
            if (mFailOrException != 0 && mPcdnConnectRetryCount > 0 && mM3u8Key == M3u8Data.getCurrentKey() && M3u8Data.getPcdnPlaylist(mM3u8Key) == null) {
                OttLog.debug(TAG, "Error download pcdn m3u8, retry");
                mPcdnConnectRetryCount--;
                TaskExecutor.schedule(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        OttLog.debug(TAG, "try connect pcdn again2, left retry count=" + mPcdnConnectRetryCount);
                        run();
                        return null;
                    }
                },15,TimeUnit.SECONDS);
            }
        }
        // This is reached only when run() falls through its try and finally blocks without
        // returning. It records whether a main playlist now exists for the key.
        M3u8Data.markStage(mM3u8Key, "fetchM3u8Result_" + (M3u8Data.getMainPlaylist(mM3u8Key) != null));
    }

    /**
     * markDownloadFinished runs on every exit from httpM3U8Action2, including the early PCDN
     * returns that happen before markDownloadStarted and any thrown error. This keeps the
     * DOWNLOADING status checked in run() from sticking.
     */
    private void httpM3U8Action() {
        try {
            httpM3U8Action2();
        } finally {
            M3u8Data.markDownloadFinished(mM3u8Key, mUsePcdn);
        }
    }

    /**
     * Performs one HTTP fetch of the playlist, buffers it in memory if configured, parses it,
     * stores it by channel and reports stats. The PCDN checks at the top can return before any
     * request is made; those returns skip the finally block, so mFinished is not set and no waiter
     * is notified.
     */
    private void httpM3U8Action2() {
        OttLog.debug(TAG, "httpM3U8Action enter. usePcdn=" + mUsePcdn + "; preload=" + mIsPreload);

        String urlStr = mM3u8RequestUrl;
        // For PCDN there are three cases: a live PCDN list (refetch when stale), a VOD PCDN list
        // (nothing to do), or none yet (build a P2P URL from the main list).
        if (mUsePcdn) {
            if (mIsPreload) {
                // PCDN is not preloaded
                return;
            }
            final HlsMediaPlaylist list = M3u8Data.getPcdnPlaylist(mM3u8Key);
            // A live PCDN list is fetched again from its own sourceUrl only when its last update
            // is more than 4000 ms old. Updated 3500 ms ago, the cached list is used; updated 4500
            // ms ago, it is downloaded again.
            if (null != list && !list.hasEndTag) {
                urlStr = list.sourceUrl;
                long lastModify = M3u8Data.getLastUpdateTime(mM3u8Key); // 当前更新时间
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastModify > 4000) {
                    OttLog.info(TAG, "httpM3U8Action use live stream");
                    // expired list; so re-download PCDN m3u8
                } else {
                    OttLog.info(TAG, "httpM3U8Action use cached live stream");
                    return;
                }
            } else if (null != list) {
                OttLog.debug(TAG, "httpM3U8Action already has pcdn, return");
                return;
            } else {
                // A PCDN URL cannot be built before the main playlist exists, because the main
                // list's end tag decides whether the P2P URL is requested as live.
                final HlsMediaPlaylist mainList = M3u8Data.getMainPlaylist(mM3u8Key);
                if (null == mainList) {
                    OttLog.debug(TAG, "httpM3U8Action no main play list, return");
                    return;
                }
                String requestUrl = ProxyP2pUtil.getP2pUrl(mM3u8RequestUrl, !mainList.hasEndTag);
                // A null URL, or one equal to the request URL, means P2P did not start. The PCDN
                // slot is cleared to null and run() is scheduled again after 5 seconds while
                // retries remain.
                if (null == requestUrl || requestUrl.equals(mM3u8RequestUrl)) {
                    M3u8Data.setPcdnPlaylist(mM3u8Key, null);
                    OttLog.info(TAG, "error start p2p");

                    if (mPcdnConnectRetryCount > 0){
                        mPcdnConnectRetryCount--;
                        TaskExecutor.schedule(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                OttLog.debug(TAG, "try connect pcdn again, left retry count=" + mPcdnConnectRetryCount);
                                run();
                                return null;
                            }
                        }, 5, TimeUnit.SECONDS);
                    }
                    return;
                }
                urlStr = requestUrl;
            }
            OttLog.debug(TAG, "httpM3U8Action use p2p url: " + urlStr);
        }
        // The download is marked as started only after the PCDN checks, so the early returns above
        // never leave a started download unmatched.
        M3u8Data.markDownloadStarted(mM3u8Key, mUsePcdn);
        HttpNetTool.RequestWrapper conn = null;
        mWrapper = null;
        Map<String, String> extra = new HashMap<>();
        long startTime = 0;
        String exp_code = "";
        try {
            long requestTime = 0;
            long parseTime = 0;
            int responseCode = 0;
            // Non-preload fetches signal networking on here and off in the finally block, so the
            // two calls stay paired even when an error is thrown.
            if (!mIsPreload) {
                ProxyPreload.httpNetworking(true);
            }
            startTime = System.currentTimeMillis();
            HttpNetTool.SRC_TYPE type = HttpNetTool.SRC_TYPE.OTHER;
            // If the host resolves to a non-empty IP through ProxyConfig.lookupHost, the request
            // is tagged with the other SRC_TYPE. A parse or lookup error leaves the type as OTHER.
            try {
                Uri uri = Uri.parse(urlStr);
                String ip = ProxyConfig.lookupHost(uri.getHost());
                if (!TextUtils.isEmpty(ip)) {
                    type = HttpNetTool.SRC_TYPE.YOUKU;
                }
            } catch (Throwable t) {
            }
            // getRequestHeader is called with null, so no Range header is sent.
            conn = HttpNetTool.request(urlStr, getRequestHeader(null), true,type);
            responseCode = HttpNetTool.getResponseCode(conn);
            // The mapped code is computed before the success check, so both the failure branch and
            // the exception handler can report it.
            int extraCode = HttpStatusMapper.convertCode(1, responseCode);
            exp_code = String.valueOf(extraCode);
            // requestTime marks the point after the response arrived. req_time is that time minus
            // startTime, and parse_time is measured from it.
            requestTime = System.currentTimeMillis();
            M3u8Data.markStage(mM3u8Key, "m3u8DownloadConnected");
            Map<String, List<String>> headers = HttpNetTool.getHeaderFields(conn);
            OttLog.debug(TAG, "httpM3U8Action " + "responseCode : " + responseCode);


            // These fields are put in for every response, successful or not, and travel with
            // whichever report is sent below.
            extra.put("pk_stat_type", "pk_m3m8");
            extra.put("url", urlStr);
            extra.put("bk_url", String.valueOf(false));
            extra.put("res_code", String.valueOf(responseCode));
            extra.put("ip", HttpNetTool.getRemoteIp(conn));
            extra.put("req_time", String.valueOf(requestTime - startTime));
            extra.put("header_str", CommonUtils.headersToString(headers));
            extra.put("res_info", HttpNetTool.getResponseInfo(conn));
            extra.put("psid", CommonUtils.extractParam(urlStr, "psid=", "&", true));
            extra.put("pk_m3m8_play_preload", mIsPreload ? "1" : "0");

            if (HttpNetTool.isSuccessful(conn)) {
                OttLog.debug(TAG, "httpM3U8Action " + "connIsSuccessful RequestDataDrop : " + mShouldDrop);
                HlsPlaylist obj = null;
                HlsMediaPlaylist hlsMediaPlaylist = null;
                // When a drop was requested, the body is never read and hlsMediaPlaylist stays
                // null; the store step below is then skipped as well.
                if (!mShouldDrop) {
                    String psid = conn.getPsid();
                    InputStream m3u8File = HttpNetTool.getInputStream(conn);

                    //m3u8 cache to memory
                    if (ProxyConfig.cacheM3u8InMemory) {
                        long t1 = System.nanoTime();
                        byte[] buf = null;
                        int recv = 0;
                        int len = HttpNetTool.getContentLength(conn);
                        // With a known length, the buffer starts at min(len, 50 KiB) and grows by
                        // 50 KiB capped at len. For a 120 KiB body it grows 50, then 100, then 120
                        // KiB; the loop ends when read returns 0 or less.
                        if (len >= 0) {
                            // 200 OK
                            buf = new byte[Math.min(len, STREAM_MAX_CAPTICITY)];
                            for (int n = 0; (n = m3u8File.read(buf, recv, buf.length - recv)) > 0; ) {
                                recv += n;
                                long t2 = System.nanoTime();
                                long use_time = (t2 - t1);
                                // Speed is in bits per second: bytes × 8 × 10^9 / elapsed ns. It
                                // is updated only after 100 ms, after 200 KiB, or once all bytes
                                // arrived. For example, 102400 bytes in 0.5 s gives 1,638,400.
                                if (use_time > 100000000 || recv > 200 * 1024 || (recv == len)) {
                                    TsMemoryCache.realSpeed = ((long) recv * 8 * 1000000000l) / use_time;
                                }
                                if (recv == buf.length && recv < len) {
                                    byte[] tmpBuf = new byte[(int) Math.min((long) len, (long) buf.length + STREAM_EXT_SIZE)];
                                    System.arraycopy(buf, 0, tmpBuf, 0, recv);
                                    buf = tmpBuf;
                                }
                            }
                            // If the body ends before Content-Length is reached, only the bytes
                            // actually received are handed to the parser.
                            len = recv;
                        } else {
                            // transfer-encoding: chunked
                            len = 0;
                            int maxLen = STREAM_MAX_CAPTICITY;
                            buf = new byte[STREAM_MAX_CAPTICITY];
                            for (int n; (n = m3u8File.read(buf, len,
                                    maxLen - len)) > 0; ) {
                                len += n;
                                if (len >= maxLen) {
                                    maxLen += STREAM_EXT_SIZE;
                                    byte[] tmpBuf = new byte[maxLen];
                                    System.arraycopy(buf, 0, tmpBuf, 0, len);
                                    buf = tmpBuf;
                                }
                                long t2 = System.nanoTime();
                                long use_time = (t2 - t1);
                                // There is no all-bytes-received condition here because the total
                                // length is unknown.
                                if (use_time > 100000000 || len > 200 * 1024) {
                                    TsMemoryCache.realSpeed = ((long) len * 8 * 1000000000l) / use_time;
                                }
                            }
                        }
                        OttLog.debug(TAG, "download m3u8 cost=" + (System.nanoTime() - t1) + "ns");
                        M3u8Data.markStage(mM3u8Key, "finishDownloadM3u8");
                        m3u8File = new ByteArrayInputStream(buf, 0, len);
                    }

                    // Liveness is judged from the main list stored before this parse, so a first
                    // fetch with nothing stored counts as not live.
                    HlsMediaPlaylist curPlayList = M3u8Data.getMainPlaylist(mM3u8Key);
                    boolean isLive = (curPlayList != null && !curPlayList.hasEndTag);

                    int cmSeekMs = -1;
                    OttLog.debug(TAG, "M3u8Fetcher: file=" + mIsFileUrl + "; pcdn=" + mUsePcdn + "; back=" + mIsBackup + "; preload=" + mIsPreload + "; force=" + mForceDownload + "; live=" + isLive + "; url=" + urlStr);
                    // The seek time reaches the parser only for a plain normal fetch, with
                    // mImmeStartTs and seekInM3u8Enabled both on and the stream not live; in every
                    // other case -1 is passed.
                    if (!mIsFileUrl && !mUsePcdn && !mIsBackup && !mIsPreload && !mForceDownload) {
                        if (mImmeStartTs && ProxyConfig.seekInM3u8Enabled) {
                            if (isLive) {
                                cmSeekMs = -1;
                            } else {
                                cmSeekMs = mSeekMiliSecond;
                            }
                        }
                    }

                    obj = parseM3U8Stream(mM3u8Key, m3u8File, urlStr, psid, cmSeekMs);

                    if (obj instanceof HlsMediaPlaylist) {
                        hlsMediaPlaylist = (HlsMediaPlaylist) obj;
                    }
                    parseTime = System.currentTimeMillis();
                    // A preload keeps only a non-empty VOD list. Anything else sets mShouldDrop so
                    // nothing is stored, and is reported with the raw lines attached only when a
                    // list was parsed but is empty.
                    if ((null == hlsMediaPlaylist || hlsMediaPlaylist.isEmpty() || !hlsMediaPlaylist.hasEndTag) && mIsPreload) {
                        mShouldDrop = true;
                        if(null != hlsMediaPlaylist && !hlsMediaPlaylist.isEmpty()){
                            OttLog.info(TAG,"httpM3U8Action live media should not use preload");
                        }else{
                            OttLog.info(TAG, "httpM3U8Action no media play list for preload");
                        }
                        extra.put("ts_count", String.valueOf(0));
                        extra.put("ts_dis_count", String.valueOf(0));
                        extra.put("parse_time", String.valueOf(parseTime - requestTime));
                        extra.put("succ", String.valueOf(0));
                        extra.put("pk_extra_sub", "34902");
                        if (null != hlsMediaPlaylist && hlsMediaPlaylist.isEmpty()) {
                            extra.put("pk_extra", CommonUtils.joinLines(hlsMediaPlaylist.getLines()));
                        }
                        LocalServerHelp.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "34902", extra);
                    }
                }
                // The result is stored by channel. A PCDN fetch stores only a media list, so a
                // master result becomes null there. A failed parse on the main channel stores null
                // as the main playlist.
                if (!mShouldDrop) {
                    if (mUsePcdn) {
                        M3u8Data.setPcdnPlaylist(mM3u8Key, hlsMediaPlaylist);
                    } else {
                        if (obj instanceof MasterPlaylist) {
                            M3u8Data.setMasterPlaylist(mM3u8Key, (MasterPlaylist) obj, headers);
                        } else {
                            M3u8Data.setMainPlaylist(mM3u8Key, hlsMediaPlaylist, headers);
                        }
                    }
                    if (null != hlsMediaPlaylist && !hlsMediaPlaylist.hasEndTag) {
                        OttLog.debug(TAG, "httpM3U8Action: live stream start=" + hlsMediaPlaylist.mediaSequence + ", count=" + hlsMediaPlaylist.getSegmentCount());
                        if (DebugFlags.enabled) {
                            for (HlsMediaPlaylist.Segment segment : hlsMediaPlaylist.getSegments()) {
                                OttLog.debug(TAG, "httpM3U8Action: live stream segment[" + segment.sequence + "]=" + segment.getUrl(hlsMediaPlaylist.getBaseUrl()));
                            }
                        }
                    }
                    OttLog.debug(TAG, "httpM3U8Action " + "hlsMediaPlaylist parse finished.");


                    // play_preload_time measures from the key's start time in M3u8Data, not from
                    // this request; a null list reports zero segments.
                    long endTime = System.currentTimeMillis();
                    int tsCount = (null != hlsMediaPlaylist) ? hlsMediaPlaylist.getSegmentCount() : 0;
                    int tsDiscoutinuityCount = (null != hlsMediaPlaylist) ? hlsMediaPlaylist.getDiscontinuityCount() : 0;
                    extra.put("play_preload_time", String.valueOf(endTime - M3u8Data.getStartTime(mM3u8Key)));

                    extra.put("ts_count", String.valueOf(tsCount));
                    extra.put("ts_dis_count", String.valueOf(tsDiscoutinuityCount));
                    extra.put("parse_time", String.valueOf(parseTime - requestTime));
                    extra.put("save_time", String.valueOf(endTime - parseTime));
                    extra.put("succ", String.valueOf(1));
                    // The success report depends on the mode: backup, preload and normal each use
                    // their own ErrorCode and reporting method.
                    if (mIsBackup) {
                        extra.put("pk_extra", "99300");
                        LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_BACKUP_OK, "99300", extra);
                    } else if (mIsPreload) {
                        extra.put("pk_extra", "99601");
                        LocalServerHelp.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99601", extra);
                    } else {
                        extra.put("pk_extra", "99300");
                        LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_OK, "99300", extra);
                    }
                }
            } else {
                // A non-successful response sets failure 1 and keeps the HTTP code in mFailCode,
                // which is what drives the PCDN retry check in run().
                mFailOrException = 1;
                mFailCode = responseCode;
                OttLog.error(TAG, "httpM3U8Action " + "responseCode : " + responseCode + " ,extra : " + exp_code);

                extra.put("succ", String.valueOf(0));
                extra.put("exp_code", TextUtils.isEmpty(exp_code) ? "" : exp_code);

                extra.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_M3U8_FAILED " + responseCode);

                if (mIsBackup) {
                    extra.put("pk_extra", TextUtils.isEmpty(exp_code) ? "" : exp_code);
                    LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_BACKUP_EXCEPTION, exp_code, extra);
                } else if (mIsPreload) {
                    extra.put("pk_extra", "99602");
                    LocalServerHelp.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99602", extra);
                } else {
                    extra.put("pk_extra", TextUtils.isEmpty(exp_code) ? "" : exp_code);
                    LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_REQ_RES_NO_OK, exp_code, extra);
                }
                HttpNetTool.release(conn);
            }
        } catch (Throwable e) {
            // A caught throwable sets failure 2, which the PCDN retry check in run() also treats
            // as a failure. The report chosen depends on the mode.
            mFailOrException = 2;
            OttLog.errorWithThrowable(TAG, "httpM3U8Action exception:" + M3u8Data.getKeyInfo(mM3u8Key), e);
            extra.put("succ", String.valueOf(0));
            extra.put("exp_code", TextUtils.isEmpty(exp_code) ? "" : exp_code);
            // A backup fetch that throws is reported once, as a backup exception.
            if (mIsBackup) {
                extra.put("err_msg", "M3U8_EXP_CODE 99110 ,m3u8_serve_exception " + e.getMessage());
                extra.put("pk_extra", "99110");
                LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_BACKUP_EXCEPTION, "99110", extra);
            } else if (mIsPreload) {
                extra.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_M3U8_EXCEPTION exception : " + e.getMessage());
                extra.put("pk_extra", "99610");
                LocalServerHelp.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99610", extra);
            } else {
                extra.put("err_msg", "M3U8_EXP_CODE 34906 ,m3u8_serve_exception " + e.getMessage());
                extra.put("pk_extra", "34906");
                LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_REQUEST_EXCEPTION, "34906", extra);
            }
            HttpNetTool.release(conn);
        } finally {
            // Release runs on every path that reaches the try. The other steps end networking for
            // non-preload fetches, mark the fetch finished and then wake threads waiting on this
            // instance's monitor.
            HttpNetTool.release(conn);
            if (!mIsPreload) {
                ProxyPreload.httpNetworking(false);
            }
            mFinished = true;
            //通知seek可以放行了
            synchronized (M3u8Fetcher.this) {
                try {
                    OttLog.debug(TAG, "serveM3u8 m3u8ImmediateRequest notifyAll");
                    M3u8Fetcher.this.notifyAll();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Initial buffer size and growth step for the in-memory copy, 51200 bytes each.
     */
    private static final int STREAM_MAX_CAPTICITY = 50 * 1024;
    private static final int STREAM_EXT_SIZE = 50 * 1024;
    // whether to start TS caching right after the m3u8 is fetched (cloud config)
    private boolean mImmeStartTs = false;
    // remaining pcdn connect retries
    private int mPcdnConnectRetryCount = 0;


    /**
     * Used for file and preload copies, which have no psid and no seek position.
     */
    public static HlsPlaylist parseM3U8Stream(int id, InputStream is, String url) {
        return parseM3U8Stream(id, is, url, null, -1);
    }

    /**
     * Parses the stream with HlsPlaylistParser and then post-processes it. Media lists get a DRM
     * session, and a master list is reduced to one proxied variant. Each exception type is
     * reported with its own code, and null is returned after any exception.
     */
    public static HlsPlaylist parseM3U8Stream(int id, InputStream is, String url, String psid, int cmSeekMs) {
        OttLog.debug(TAG, "parseM3U8Stream enter");
        HlsPlaylist obj = null;
        try {
            obj = new HlsPlaylistParser().parse(Uri.parse(url), is, psid, id, cmSeekMs);
            // An empty media list is reported with its raw lines but still returned, so callers
            // receive it and decide what to do with it.
            if (obj instanceof HlsMediaPlaylist && ((HlsMediaPlaylist) obj).isEmpty()) {
                OttLog.error(TAG, "parseM3U8Stream list is empty 34902");

                Map<String, String> extra = new HashMap<>();
                extra.put("34902", "34902");
                extra.put("pk_extra_sub", "34902");
                extra.put("pk_extra", CommonUtils.joinLines(((HlsMediaPlaylist) obj).getLines()));
                LocalServerHelp.sendOnM3u8Info(id, ErrorCode.PROXY_M3U8_PARSE_EXCEPTION, "34902", extra);
            }
            if (obj instanceof HlsMediaPlaylist) {
                setDrmSession(url, (HlsMediaPlaylist) obj, id);
            }
            // Only one variant is kept, at index size − 1 − masterVariantOffset, clamped at 0.
            // With 4 variants and an offset of 1 the index is 2; with an offset of 5 it is 0. The
            // list is then replaced by that single variant.
            if (obj instanceof MasterPlaylist) {
                MasterPlaylist master = (MasterPlaylist) obj;
                if (master.variants != null) {
                    int p = master.variants.size();
                    if (p > 0) {
                        --p;
                        p -= ProxyConfig.masterVariantOffset;
                        if (p < 0) {
                            p = 0;
                        }
                        MasterPlaylist.Variant variant = master.variants.get(p);
                        String url2 = CommonUtils.resolveUrl(master.getBaseUrl(), variant.url);
                        // These headers travel in the local proxy URL of the chosen variant. The
                        // start time is always added, even when it is -1, while the other headers
                        // are added only when their condition holds.
                        HashMap<String, String> pUrlHeader = new HashMap<>();
                        if (M3u8Data.isDrmDecryptDisabled(id)) {
                            pUrlHeader.put("shuttle_disable_drm_decrypt", "true");
                        }
                        int videoTailTime = M3u8Data.getVideoTailTime(id);
                        if (videoTailTime > 0) {
                            pUrlHeader.put("video_tail_time", String.valueOf(videoTailTime));
                        }
                        pUrlHeader.put("datasource_start_time_ms", String.valueOf(cmSeekMs));
                        if (M3u8Data.isLoadingCacheDisabled(id)) {
                            pUrlHeader.put("shuttle_disable_loading_cache", "true");
                        }
                        variant.proxyUrl = LocalServerHelp.getLocalUrl(url2, pUrlHeader);
                        master.variants.clear();
                        master.variants.add(variant);
                        OttLog.info(TAG, "selected index=" + p + " for master playlist");
                    }
                }
            }
            return obj;
        } catch (UnrecognizedInputFormatException e) {
            // The default code is used unless the message contains one of two marker substrings,
            // each of which selects its own code.
            String exMsg = e != null ? e.getMessage() : "";
            OttLog.error(TAG, "parseM3U8Stream UnrecognizedInputFormatException : " + exMsg);
            String proxyExtraCode = "34907";
            if (!TextUtils.isEmpty(exMsg)) {
                if (exMsg.contains("yk_web_anti_flow_limit_captcha_20171111")) {
                    proxyExtraCode = "34908";
                } else if (exMsg.contains("yk_web_anti_flow_limit_wait_20171111")) {
                    proxyExtraCode = "34909";
                }
            }
            e.printStackTrace();
            String errLog = OttLog.getStackTrace(e) +
                    "line : " + CommonUtils.getErrorLine(e, HlsPlaylistParser.class.getName()) +
                    ",class:" + CommonUtils.getErrorClass(e);
            OttLog.error(TAG, "parseM3U8Stream UnrecognizedInputFormatException : " + errLog);
            Map<String, String> extra = new HashMap<>();
            extra.put("34907", "parseM3U8Stream UnrecognizedInputFormatException " + errLog);
            extra.put("pk_extra", proxyExtraCode);
            LocalServerHelp.sendOnM3u8Info(id, ErrorCode.PROXY_M3U8_PARSE_EXCEPTION, proxyExtraCode, extra);
        } catch (ParserException e) {
            e.printStackTrace();
            String errLog = OttLog.getStackTrace(e) +
                    "line : " + CommonUtils.getErrorLine(e, HlsPlaylistParser.class.getName()) +
                    ",class:" + CommonUtils.getErrorClass(e);
            OttLog.error(TAG, "parseM3U8Stream ParserException : " + errLog);
            Map<String, String> extra = new HashMap<>();
            extra.put("34903", "parseM3U8Stream ParserException " + errLog);
            extra.put("pk_extra", "34903");
            LocalServerHelp.sendOnM3u8Info(id, ErrorCode.PROXY_M3U8_PARSE_EXCEPTION, "34903", extra);
        } catch (Throwable e) {
            e.printStackTrace();
            String errLog = OttLog.getStackTrace(e) +
                    "line : " + CommonUtils.getErrorLine(e, HlsPlaylistParser.class.getName()) +
                    ",class:" + CommonUtils.getErrorClass(e);
            OttLog.error(TAG, "parseM3U8Stream IOException : " + errLog);
            Map<String, String> extra = new HashMap<>();
            extra.put("99105", "parseM3U8Stream IOException " + errLog);
            extra.put("pk_extra", "99105");
            LocalServerHelp.sendOnRunningStatus(id, ErrorCode.PROXY_RUNNING_M3U8_ERROR, "99105", extra);
        }
        return null;
    }

    /**
     * Builds the request headers: no-cache headers, a closed connection and a user agent. Range is
     * copied only when extra contains it; the single call here passes null, so no Range header is
     * sent.
     */
    private static Map<String, String> getRequestHeader(Map<String, String> extra) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache,no-store");
        headers.put("Pragma", "no-cache");
        headers.put("Connection", "close");
        headers.put("User-Agent", CommonUtils.getUserAgent(extra));
        if (null != extra && extra.containsKey("Range")) {
            headers.put("Range", extra.get("Range"));
        }
        return headers;
    }

    /**
     * Starts a DRM session only when the URL's type key is registered in DrmWrapper and decryption
     * is not disabled for the id. The type checked first takes its session data from the
     * playlist's drmInfo; the second takes it from the registered type value. Nothing happens when
     * that data is empty or no DrmBase exists for the type.
     */
    private static void setDrmSession(String url, HlsMediaPlaylist mediaPlaylist, int id) {
        String typeKey = CommonUtils.getDrmTypeKey(url);
        if (DrmWrapper.getInstance().containsTypeKey(typeKey)) {
            DrmWrapper.TypeValue typeValue = DrmWrapper.getInstance().getTypeValue(typeKey);
            String drmType = null != typeValue ? typeValue.type : "";
            if (DebugFlags.enabled) {
                OttLog.debug(TAG, "setDrmSession drmType : " + drmType);
            }
            if (DrmWrapper.TYPE_IRDETO.equals(drmType) && !M3u8Data.isDrmDecryptDisabled(id)) {
                if (null != mediaPlaylist && !TextUtils.isEmpty(mediaPlaylist.drmInfo)) {
                    DrmBase drm = DrmWrapper.getInstance().getDrm(drmType);
                    if (null != drm) {
                        if (DebugFlags.enabled) {
                            OttLog.debug(TAG, "setDrmSession drmValue : " + mediaPlaylist.drmInfo);
                        }
                        drm.createSessionAsync(mediaPlaylist.drmInfo, null);
                    }
                }
            } else if (DrmWrapper.TYPE_ALI.equals(drmType) && !M3u8Data.isDrmDecryptDisabled(id)) {
                DrmBase drm = DrmWrapper.getInstance().getDrm(drmType);
                String drmValue = (null != typeValue) ? typeValue.value : "";
                if (null != drm && !TextUtils.isEmpty(drmValue)) {
                    if (DebugFlags.enabled) {
                        OttLog.debug(TAG, "setDrmSession drmValue : " + drmValue);
                    }
                    drm.createSessionAsync(drmValue, null);
                }
            }
        }
    }
}
