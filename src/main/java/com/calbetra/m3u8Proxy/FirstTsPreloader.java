/*
 * Downloads one HLS media segment into memory ahead of playback, keeping at most one active
 * preloader in a static slot guarded by the class lock. start builds the instance, whose
 * constructor creates a TsMemoryFile and submits runDownloads to TaskExecutor. runDownloads acts
 * as a watchdog: each pass submits downloadSegment on another task and waits on a per-attempt
 * DownloadSignal, bumping the file's allowedIndex to abandon an attempt that overruns the segment
 * duration or stalls. downloadSegment, isActive and stop share that allowedIndex generation
 * counter and the isExit flag, so any attempt whose captured allowedIndex no longer matches stops
 * writing.
 */
package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirstTsPreloader {
    /**
     * The single active preloader. start only fills it when it is empty and stop clears it, both
     * under the class lock, so a second start is ignored until stop runs.
     */
    private static FirstTsPreloader current = null;

    /**
     * Used as the key for trace entries and compared in stop: a stop carrying a smaller id than
     * this one is ignored, so an older stop cannot cancel a newer preload.
     */
    private final int preloadId;
    /**
     * Sequence number taken from TsMemoryCache at construction and passed to every writeData call
     * made for this preload.
     */
    private final int memoryId;
    private final String url;
    /**
     * Segment to fetch. getUrl resolves it against url, and its duration in seconds sets the
     * millisecond wait budget in runDownloads and the microsecond duration in downloadSegment.
     */
    private final HlsMediaPlaylist.Segment playlist;
    /**
     * the drm type is Irdeto or not
     */
    private final boolean isIrdeto;
    /**
     * Is Youku source
     */
    private final HttpNetTool.SRC_TYPE srcType;
    /**
     * whether the ts host is matched by config
     */
    private final boolean hasHost;

    /**
     * Used in place of segmentLength in the relative speed computed in downloadSegment's finally
     * block when the response gave no positive content length.
     */
    private int averageSpeed = 0;
    /**
     * Memory target for the segment. It is created in the constructor before the worker starts,
     * read through getSegments and released by stop.
     */
    private TsMemoryFile segments = null;
    /**
     * Set by stop, by retry exhaustion, and by a chunked or invalid-length response. It ends
     * runDownloads' loop and makes isActive false, so an in-flight read also stops.
     */
    private boolean isExit = false;
    /**
     * Lets the slow-download notification fire at most once per preloader; it is cleared just
     * before that notification is sent.
     */
    private boolean checkSpeed = true;
    /**
     * Set when runDownloads leaves its loop, just before notifyAll on this instance.
     */
    private boolean finished = false;

    /**
     * Creates and launches a preloader only when none is active; otherwise the request is dropped
     * with a debug log, whatever its preloadId.
     */
    public static void start(int preloadId, String url, HlsMediaPlaylist.Segment playlist, String drmType, int tsIndex) {
        synchronized (FirstTsPreloader.class) {
            if (current != null) {
                OttLog.debug("FirstTsDownloader", "somebody has started preload, ignore current command");
            } else {
                current = new FirstTsPreloader(preloadId, url, playlist, drmType, tsIndex);
            }
        }
    }

    public static FirstTsPreloader getInstance() {
        synchronized (FirstTsPreloader.class) {
            return current;
        }
    }

    /**
     * Returns the active preloader's memory file, or null when no preloader is active.
     */
    public static TsMemoryFile getSegments() {
        synchronized (FirstTsPreloader.class) {
            return current != null ? current.segments : null;
        }
    }

    /**
     * Detaches the active preloader unless nextPreloadId is below its id. With an active id of 5,
     * stop(4, n) changes nothing while stop(5, n) or stop(7, n) tears it down. Teardown runs
     * outside the class lock, so a new start can proceed while the old instance is being released.
     */
    public static void stop(int nextPreloadId, int availableMemoryCount) {
        final FirstTsPreloader instance;
        synchronized (FirstTsPreloader.class) {
            if (current != null && nextPreloadId < current.preloadId) {
                // ignore
                return;
            }

            instance = current;
            current = null;
        }

        if (instance != null) {
            synchronized (instance) {
                if (!instance.segments.isComplete()) {
                    // 未完成下载就被打断, 记录错误码和切片index
                    M3u8Data.appendTrace(instance.preloadId, "firstTsDownloadFail_" + instance.segments.index);
                }

                // Invalidates the running attempt: isActive and the request's isCancel compare
                // against the value captured when the attempt began, so the downloader quits at
                // its next check.
                instance.segments.allowedIndex++;

                // Drops references to at most availableMemoryCount leading blocks, bounded by the
                // list size. This runs under the memory file's own monitor.
                synchronized (instance.segments) {
                    for (int i = 0; i < availableMemoryCount && i < instance.segments.blocks.size(); i++) {
                        instance.segments.blocks.set(i, null); // release memory
                    }
                }
                instance.segments.close();

                // Once this is set, runDownloads leaves its loop after the current watchdog pass.
                instance.isExit = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public int getPreloadId() {
        return preloadId;
    }

    public int getMemoryId() {
        return memoryId;
    }

    /**
     * Resolves the DRM flag, source type and host match, creates the memory file, then submits
     * runDownloads, so downloading is already under way when start returns.
     */
    private FirstTsPreloader(final int preloadId, String url, HlsMediaPlaylist.Segment playlist, String drmType, int tsIndex) {
        this.preloadId = preloadId;
        this.memoryId = TsMemoryCache.nextSequence();
        this.url = url;
        this.playlist = playlist;

        // Irdeto content skips two checks: the leading 0x47 byte test on the first chunk and the
        // multiple-of-188 length test.
        this.isIrdeto = DrmWrapper.TYPE_IRDETO.equals(drmType);
        {
            String host = null;
            String redirectHost = null;
            // Parse failures are swallowed, leaving host or redirectHost null for the config
            // matches below.
            try {
                // host comes from the playlist url and decides srcType; redirectHost comes from
                // the resolved segment url and decides hasHost.
                host = Uri.parse(this.url).getHost();
                redirectHost = Uri.parse(playlist.getUrl(this.url)).getHost();
            } catch (Throwable ignore) {
            }

            // srcType selects the request path in HttpNetTool and, when YOUKU, enables the CDN
            // speed update after a successful download. hasHost enables Range resume and lets the
            // watchdog stop waiting once the segment duration has passed.
            this.srcType = !TextUtils.isEmpty(ProxyConfig.matchYoukuHost(host)) ? HttpNetTool.SRC_TYPE.YOUKU : HttpNetTool.SRC_TYPE.OTHER;
            this.hasHost = !TextUtils.isEmpty(ProxyConfig.matchBreakWaitHost(redirectHost));
        }
        // Created before the async task starts, so the worker always sees a TsMemoryFile.
        this.segments = new TsMemoryFile(null, tsIndex);

        OttLog.debug("FirstTsDownloader", "init: is youku source=" + this.srcType);

        // 开启异步下载任务
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runDownloads(FirstTsPreloader.this.segments);
            }
        });
    }

    /**
     * Each pass is one download attempt. This thread never reads data itself; it only waits,
     * judges the outcome and adjusts allowedIndex, retryCount and isExit.
     */
    private void runDownloads(final TsMemoryFile tsFile) {
        while (!isExit && !tsFile.isComplete()) {
            long requestTime = System.currentTimeMillis(); // 本次请求开始的时间
            // A fresh signal per attempt means a late notify from an abandoned attempt cannot wake
            // the wait of a later one.
            final DownloadSignal downloader = new DownloadSignal();

            // 打开新的线程下载切片到内存
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Swallowing everything here guarantees that done is set and the watchdog is
                    // woken even if downloadSegment throws.
                    try {
                        downloadSegment(tsFile);
                    } catch (Throwable ignore) {
                    }

                    synchronized (downloader) {
                        downloader.done = true;
                        downloader.notify();
                    }
                }
            });

            // wait inside this block releases the monitor, which lets the worker take it to set
            // done and notify.
            synchronized (downloader) {
                // Segment duration in milliseconds; a 6.0 s segment gives 6000.
                long duration = (long) (playlist.duration * 1000f);

                // 最长等待时间
                long maxWaitMillis = (long) (Config.maxWaitRatio * duration);
                // The wait budget is Config.maxWaitRatio times the duration, floored at
                // Config.minWaitMillis. For example, a ratio of 1.5 on 6000 ms gives 9000 ms
                // unless the floor is higher.
                if (maxWaitMillis < Config.minWaitMillis) {
                    maxWaitMillis = Config.minWaitMillis;
                }

                // Bytes already in memory when this attempt started; the stall test measures
                // progress from here.
                long lastTime = tsFile.downloaded;
                long currentDuration;

                boolean lowspeed = false;
                // Polls every 100 ms while elapsed time is under the segment duration. When
                // hasHost is false the time test is bypassed, so only completion or the stall test
                // ends the wait.
                while (duration > (currentDuration = System.currentTimeMillis() - requestTime) || !hasHost) { // 判断是否等待超过应该播放的ts的时长

                    if (downloader.done) {
                        break;
                    }
                    try {
                        downloader.wait(100);
                    } catch (Throwable ignore) {
                    }

                    // Stall: past the wait budget with less than 10 KiB gained in this attempt.
                    // With a 9000 ms budget, reaching 9100 ms with 8000 new bytes sets lowspeed.
                    if (currentDuration > maxWaitMillis && tsFile.downloaded - lastTime < 10 * 1024) {
                        lowspeed = true;
                        break;
                    }
                }

                // An overrun or a stall abandons the attempt through allowedIndex and counts a
                // retry, but does not set isExit, so the outer loop starts another attempt.
                if (currentDuration > duration || lowspeed) {
                    tsFile.allowedIndex++; // 让异步下载线程自杀
                    tsFile.retryCount++; // 增加重试
                } else if (downloader.done && !tsFile.isComplete()) {
                    tsFile.retryCount++; // 增加重试
                    if (tsFile.retryCount >= Config.retryLimit) {
                        isExit = true;
                    }
                }
                OttLog.debug("FirstTsDownloader", "downloadTs: async download index(" + tsFile.index + ") status=" + downloader.done + "; cost=" + currentDuration
                        + "/" + duration + "/" + lowspeed + "; isExit=" + isExit + "; wait for available memory=" + tsFile.waitMillis);
            }
        }

        // Anyone waiting on this instance's monitor, the same one stop holds, is woken once the
        // loop is over.
        this.finished = true;
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * One HTTP attempt: it snapshots allowedIndex, requests the segment (with a Range header when
     * resuming), checks the response, streams data into tsFile and reports the outcome. The
     * finally block then rates the speed, may report slowness and closes the connection.
     */
    private void downloadSegment(TsMemoryFile tsFile) {
        int segmentLength = 0;
        long requestTime = 0;
        int tmpLength = 0;
        BufferedInputStream inputStream = null;
        // Stays 0 unless the attempt resumes with Range; every speed figure below counts bytes
        // from this base.
        int downloaded = 0; // 断点续传的起始位置
        tsFile.waitMillis = 0;
        // Generation snapshot for this attempt; every isActive call and isCancel compares
        // tsFile.allowedIndex against it.
        int allowedIndex = tsFile.allowedIndex;

        String tsUrl = playlist.getUrl(url);
        tsFile.contentType = tsUrl;
        // Segment duration in microseconds; 6.0 s gives 6,000,000.
        long dur = (long) (playlist.duration * 1000000f);

        OttLog.debug("FirstTsDownloader", "downloadTs: enter tsIndex(" + tsFile.index + "), tsUrl: " + tsUrl);

        requestTime = System.currentTimeMillis();

        HttpNetTool.Connection conn = null;
        Map<String, String> headers = null;
        Map<String, String> headerCopy = null;

        if (isActive(tsFile, allowedIndex)) { // 判断如果主线程结束下载了，就自杀
            // This map holds report parameters only; the HTTP request is sent with requestHeader.
            headers = new HashMap<String, String>();

            headers.put("psid", CommonUtils.extractValue(tsUrl, "psid=", "&", true));
            headers.put("proxy_vod_from_p2p_cache", "false");
            headers.put("bk_url", "false");

            // Resuming needs both a matched host and the global range switch.
            boolean enableRange = this.hasHost && ProxyConfig.rangeEnabled;

            try {
                // Paired with httpNetworking(false) in finally, which also runs on each early
                // return inside this try.
                ProxyPreload.httpNetworking(true);

                Map<String, String> requestHeader = new HashMap<String, String>();
                if (!isActive(tsFile, allowedIndex)) {
                    return;
                }

                // resume broken transfer
                if (tsFile.downloaded > 0 && enableRange) {
                    requestHeader.put("Range", "bytes=" + tsFile.downloaded + "-");
                }

                // The listener stores the obtained IP in redirectUrl for the later speed update,
                // lets HttpNetTool cancel once allowedIndex moves, and passes the retry count as
                // the request index.
                conn = HttpNetTool.request(tsUrl, addNoCacheHeaders(requestHeader), new HttpNetTool.netToolListener() {

                    @Override
                    public void onIpObtain(String ip) {
                        OttLog.debug("FirstTsDownloader", "downloadTs: index(" + tsFile.index + ") onIpObtain=" + ip);
                        tsFile.redirectUrl = ip;
                    }

                    @Override
                    public boolean isCancel() {
                        return allowedIndex != tsFile.allowedIndex;
                    }

                    @Override
                    public int getRequestIndex() {
                        return tsFile.retryCount;
                    }

                    @Override
                    public String getValueByKey(String key) {
                        if ("force_used_local_dns".equals(key)) {
                            return "false";
                        }
                        return "";
                    }
                }, srcType);

                headers.put("url", tsUrl);

                M3u8Data.appendTrace(preloadId, "firstTsDownloadConnected_" + tsFile.index);

                int rspCode = HttpNetTool.getResponseCode(conn);
                Map<String, List<String>> sourceHeaders = HttpNetTool.getResponseHeaders(conn);
                String sourceCode = CommonUtils.headersToString(sourceHeaders);
                headerCopy = new HashMap<String, String>();
                CommonUtils.copyHeaders(headerCopy, sourceHeaders, false);
                String strVia = headerCopy.get("Via");
                // The status code, adjusted using the Via header and mapped by HttpStatusMapper,
                // becomes the error extra if the response is not OK.
                String pkExtra = String.valueOf(HttpStatusMapper.convertCode(2, HttpStatusMapper.convertCodeByVia(rspCode, strVia)));
                tsFile.responseHeaders = sourceHeaders;

                long responseTime = System.currentTimeMillis();
                OttLog.debug("FirstTsDownloader", "downloadTs: responseCode: " + rspCode + " extra : " + pkExtra);
                headers.put("pk_stat_type", "pk_ts_cache");
                headers.put("seg_no", String.valueOf(tsFile.index));
                headers.put("res_code", String.valueOf(rspCode));
                headers.put("header_str", sourceCode);
                headers.put("res_info", HttpNetTool.getResponseInfo(conn));
                headers.put("ip", HttpNetTool.getServerIp(conn));

                // keep report params on tsFile
                if (tsFile != null) {
                    tsFile.headers = headers;
                }

                // A chunked response is reported and sets isExit, ending the whole preload rather
                // than just this attempt.
                if (sourceHeaders != null) {
                    List<String> transferEncoding = sourceHeaders.get("Transfer-Encoding");
                    if (transferEncoding != null && transferEncoding.contains("chunked")) {
                        headers.put("succ", "0");
                        headers.put("pk_extra", "100003");
                        ProxyErrorReporter.sendOnTsInfo(0, ErrorCode.PROXY_TS_REQ_RES_NO_OK, "100003", headers);
                        isExit = true;
                        OttLog.debug("FirstTsDownloader", "exit downloadTs for data chunked");
                        return;
                    }
                }

                // A non-OK response stores pkExtra in sourceUrl, reports and returns. runDownloads
                // then sees done with an incomplete file and counts a retry.
                if (HttpNetTool.isResponseOk(conn)) {
                    segmentLength = HttpNetTool.getContentLength(conn);
                } else {
                    if (tsFile != null) {
                        tsFile.sourceUrl = pkExtra;
                        tsFile.headers = headers;
                    }
                    headers.put("succ", "0");
                    headers.put("pk_extra", pkExtra);
                    headers.put("99768", String.valueOf(NetworkUtils.isNetworkConnected()));
                    headers.put("99770", "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_NOT_CONNECT");
                    // Once tsFile.speed reaches Config.retryLimit the failure goes out through
                    // sendOnTsInfo; below that it is sent as a backup notification.
                    if (tsFile.speed >= Config.retryLimit) {
                        headers.put("pk_extra", "99770");
                        ProxyErrorReporter.sendOnTsInfo(0, ErrorCode.PROXY_TS_REQ_RES_NO_OK, "99770", headers);
                        return;
                    } else {
                        try {
                            ProxyErrorReporter.notifyBackupInfo(0, ErrorCode.PROXY_NOTIFY_INFO, "99770", headers);
                        } catch (Throwable ignore) {
                        }
                    }
                    return;
                }

                // A negative size is taken as still unknown, so only the first positive content
                // length is kept and a later Range response cannot shrink it.
                if (segmentLength > 0 && tsFile.size < 0) {
                    tsFile.size = segmentLength;
                }

                if (isActive(tsFile, allowedIndex)) { // 下载
                    // valid content size
                    if (!isValidContentLength(tsFile.size, headers)) {
                        isExit = true;
                        OttLog.debug("FirstTsDownloader", "exit downloadTs for invalid content length");
                        return;
                    }

                    OttLog.verbose("FirstTsDownloader", "downloadTs: tsIndex(" + tsFile.index + "), content length=" + segmentLength + ", file size=" + tsFile.size);

                    // Reads are gathered in this buffer and handed to tsFile in chunks of at least
                    // 20 KiB, unless a read returns 0 or the stream ends.
                    inputStream = new BufferedInputStream(HttpNetTool.getInputStream(conn), AppContext.readBufferSize);
                    byte[] buffer = new byte[AppContext.readBufferSize];
                    int bufferOffset = 0;

                    boolean checkHeader = true;
                    int readCount = 0;

                    // support header range
                    if (enableRange && tsFile.downloaded > 0) {
                        downloaded = tsFile.downloaded;
                        readCount = tsFile.downloaded;
                        OttLog.debug("FirstTsDownloader", "downloadTs: support header range, range start=" + readCount);
                    }

                    long ts = System.nanoTime();
                    long wms = 0;
                    int timeouts = 0; // 超时次数设置

                    int timeoutCount = 1;

                    while (isActive(tsFile, allowedIndex)) {
                        try {
                            tmpLength = inputStream.read(buffer, bufferOffset, AppContext.readBufferSize - bufferOffset);

                            // At end of stream, any pending bytes are flushed as tmpLength. With
                            // nothing pending, tmpLength stays negative and the loop breaks below.
                            if (tmpLength < 0) { // 说明已经读完了
                                if (bufferOffset > 0) {
                                    tmpLength = bufferOffset;
                                    bufferOffset = 0;
                                }
                            } else {
                                bufferOffset += tmpLength;

                                // With a 64 KiB buffer and 8 KiB reads, the third read brings
                                // bufferOffset to 24 KiB, which is then flushed as one chunk.
                                if (bufferOffset < 20 * 1024 && tmpLength > 0) { // buffer未满20k则继续读
                                    if (DebugFlags.verbose) {
                                        OttLog.debug("FirstTsDownloader", "buffer offset=" + bufferOffset);
                                    }
                                    continue;
                                }
                                tmpLength = bufferOffset;
                                bufferOffset = 0;
                            }

                            if (DebugFlags.verbose) {
                                OttLog.debug("FirstTsDownloader", "read count=" + tmpLength + "; total read=" + readCount);
                            }

                            // check the leading symbol 0x47
                            if (tmpLength > 0 && checkHeader && !enableRange) {
                                checkHeader = false;
                                if (buffer[0] != 0x47 && !isIrdeto) {
                                    OttLog.error("FirstTsDownloader", "downloadTs readStream[tsIndex:" + tsFile.index + "] download file no no no ts file");
                                    break;
                                }
                            }

                            if (tmpLength > 0) {
                                int writeOffset = 0;
                                // Without Range, a retry re-reads from byte 0 and skips bytes
                                // already stored. With 50,000 stored, readCount 40,960 and a
                                // 20,480-byte chunk, writeOffset is 9,040 and 11,440 bytes are
                                // written; chunks wholly below the stored count are skipped.
                                if (enableRange || readCount + tmpLength > tsFile.downloaded) {
                                    writeOffset = !enableRange && tsFile.downloaded > readCount ? tsFile.downloaded - readCount : 0;
                                    int length = tsFile.writeData(memoryId, buffer, writeOffset, tmpLength - writeOffset, allowedIndex);
                                    // Milliseconds writeData spent waiting for memory; they are
                                    // subtracted from the speed interval and from the finish time.
                                    wms = tsFile.waitMillis;

                                    // A short write means TsMemoryFile could not take the data within
                                    // this attempt, so reading stops.
                                    if (length != tmpLength - writeOffset) {
                                        OttLog.debug("FirstTsDownloader", "NO MEMORY222");
                                        break;
                                    }
                                }
                                readCount += tmpLength;

                                if (readCount == tsFile.size) {
                                    break;
                                }
                            } else if (tmpLength < 0) {
                                break;
                            }

                            // The elapsed time in nanoseconds, minus memory waits, gives a speed
                            // in bits per second. The speed is updated after 100 ms, after 200 KiB
                            // since the base, or when the whole length is read; 250,000 bytes in
                            // 500,000,000 ns gives 4,000,000.
                            long interval = (System.nanoTime() - ts - 1000000 * wms);
                            if (interval > 1000 * 100000 || readCount - downloaded > 200 * 1024 ||
                                    readCount == segmentLength) {
                                TsMemoryCache.realSpeed = (readCount - downloaded) * 1000L * 8 * 1000000 / interval;
                            }

                            // Advances in tenths of segmentLength. For a length of 1,000,000,
                            // progress of 120,000 bytes makes timeoutCount 2, so the next log
                            // waits until progress passes 200,000.
                            if ((readCount - downloaded) * 10 > (timeoutCount * segmentLength)) {
                                int count = (readCount - downloaded) * 10 / segmentLength + 1;
                                timeoutCount = count;

                                OttLog.debug("FirstTsDownloader", "real time speed2=" + TsMemoryCache.realSpeed);
                            }
                        } catch (SocketTimeoutException e) {
                            // read timeout
                            timeouts++;
                            OttLog.verbose("FirstTsDownloader", "downloadTs: tsIndex(" + tsFile.index + "); read count=" + readCount + "; timeout count=" + timeouts);
                            if (timeouts >= Config.maxReadTimeouts) {
                                throw e;
                            }
                        }
                    }
                    OttLog.verbose("FirstTsDownloader", "downloadTs: tsIndex(" + tsFile.index + ") readCount=" + readCount + "; contentLength=" + segmentLength);
                    CommonUtils.closeQuietly(inputStream);
                    inputStream = null;

                    long downloadDone = System.currentTimeMillis() - wms;
                    headers.put("pk_ts_from", "cdn");

                    // Success is only reported when a positive content length was given and the
                    // file is complete.
                    if (segmentLength > 0 && tsFile.isComplete()) {
                        synchronized (FirstTsPreloader.this) {
                            // pending is the request-to-finish time in milliseconds, excluding the
                            // time spent waiting for memory.
                            tsFile.pending = (int) (downloadDone - requestTime);
                        }

                        M3u8Data.appendTrace(preloadId, "firstTsDownloadFinished_" + tsFile.index);

                        OttLog.debug("FirstTsDownloader", "0x" + Integer.toHexString(hashCode()) + ": downloadTs: index=" + tsFile.index + "; time=" + (downloadDone - requestTime) + "; duration=" + (dur));
                        headers.put("req_start_time", String.valueOf(requestTime));
                        headers.put("req_end_time", String.valueOf(responseTime));
                        headers.put("downloaded_time", String.valueOf(downloadDone));
                        headers.put("req_time", String.valueOf(downloadDone - requestTime));
                        headers.put("duration", String.valueOf(dur));
                        headers.put("retry_count", String.valueOf(tsFile.speed));
                        headers.put("content_length", String.valueOf(tsFile.size));
                        headers.put("99760", "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_SUCCESS");
                        headers.put("succ", "1");
                        headers.put("pk_extra", "99760");
                        ProxyErrorReporter.sendOnTsInfo(0, ErrorCode.PROXY_TS_REQ_OK, "99760", headers);

                        // The CDN speed is recorded in bits per second: 1,000,000 bytes in 2000 ms
                        // gives 4,000,000. The IP comes from onIpObtain, or else from the
                        // connection.
                        if (srcType == HttpNetTool.SRC_TYPE.YOUKU) {
                            String cdnIp = tsFile.redirectUrl;
                            if (TextUtils.isEmpty(cdnIp)) {
                                cdnIp = HttpNetTool.getServerIp(conn);
                            }
                            try {
                                String cdnHost = Uri.parse(conn.getUrl()).getHost();
                                HttpNetTool.updateSpeed(cdnHost, cdnIp, (tsFile.size - downloaded) * 8000f / (downloadDone - requestTime));
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Subclasses are tested first because SocketTimeoutException and SocketException
                // are both IOExceptions.
                headers.put("retry_count", String.valueOf(tsFile.speed));
                String code = "99761";
                String tip = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_ERROR";
                if (e instanceof SocketTimeoutException) {
                    code = "99762";
                    tip = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_TIMEOUT";
                } else if (e instanceof SocketException) {
                    code = "99763";
                    tip = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_SOCKET_ERROR";
                } else if (e instanceof IOException) {
                    code = "99764";
                    tip = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_IO_ERROR";
                }

                String pkExtra = tip + " exception: " + Log.getStackTraceString(e);
                try {
                    pkExtra += "; line=" + NetworkUtils.findLineNumber(e, FirstTsPreloader.class.getName()) + "; class=" + e.getClass().getSimpleName();
                } catch (Throwable ignore) {
                }
                headers.put(code, tip);
                headers.put("err_msg", "ProxyConst.PROXY_EXTRA_TS_MEMORY_EXCEPTION" + "(" + code + ")" + "downloadTs_exception " + pkExtra);
                headers.put("pk_extra", code);
                headers.put("succ", "0");
                // Uses the same threshold as the non-OK path to choose between sendOnTsInfo and a
                // backup notification.
                if (tsFile.speed >= Config.retryLimit) {
                    ProxyErrorReporter.sendOnTsInfo(0, ErrorCode.PROXY_NOTIFY_INFO, code, headers);
                } else {
                    try {
                        ProxyErrorReporter.notifyBackupInfo(0, ErrorCode.PROXY_NOTIFY_INFO, code, headers);
                    } catch (Throwable ignore) {
                    }
                }

                tsFile.sourceUrl = code;
                tsFile.headers = headers;

                OttLog.errorWithThrowable("FirstTsDownloader", "downloadTs exception, tsIndex=" + tsFile.index, e);
            } finally {
                // ratio is elapsed time over segment duration times Config.speedFactor: 3000 ms
                // for a 6,000,000 µs segment at factor 1 gives 0.5. speed scales this by
                // segmentLength over the bytes actually gained, so receiving 250,000 of 1,000,000
                // bytes at ratio 0.5 gives 2.0.
                long totalTime = System.currentTimeMillis() - requestTime;
                float ratio = 1;
                if (dur > 0) {
                    ratio = totalTime * 1000f / dur * Config.speedFactor;
                }
                float speed = 0;
                int downloadLength = tsFile.downloaded - downloaded;
                // A negative gain falls back to size minus the base, and the result is floored at
                // 1 so the division never divides by zero.
                if (downloadLength < 0) {
                    downloadLength = tsFile.size - downloaded;
                }
                downloadLength = downloadLength < 1 ? 1 : downloadLength;
                if (segmentLength > 0) {
                    speed = segmentLength * ratio / downloadLength;
                } else {
                    speed = averageSpeed * ratio / downloadLength;
                }
                OttLog.debug("FirstTsDownloader", "downloadTs: index=" + tsFile.index + ": speed=" + ratio + "; relate=" + speed + "; duration=" +
                        dur + "; cost=" + totalTime + "; wait=0");

                if (checkSpeed) {
                    // Because this is in finally, early returns such as a non-OK response also
                    // reach it with an incomplete file. The report copies the parameters with the
                    // success markers removed.
                    if (!tsFile.isComplete() || ratio > Config.slowThreshold || speed > Config.slowThreshold) {
                        if (!tsFile.prefetched) {
                            checkSpeed = false;
                            OttLog.info("FirstTsDownloader", "downloadTs: download slowly. index=" + tsFile.index + "; duration=" + dur + "; speed=" + ratio);
                            Map<String, String> newHeaders = new HashMap<String, String>();
                            newHeaders.putAll(headers);
                            newHeaders.remove("succ");
                            newHeaders.remove("99760");
                            newHeaders.put("99785", "ProxyConst.PROXY_EXTRA_TS_CACHE_SLOW_SPEED");
                            newHeaders.put("pk_extra", "99785");
                            try {
                                ProxyErrorReporter.notifyBackupInfo(0, ErrorCode.PROXY_NOTIFY_INFO, "99785", newHeaders);
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                }
                // inputStream may already be null after the normal close above.
                CommonUtils.closeQuietly(inputStream);
                HttpNetTool.disconnect(conn);
                ProxyPreload.httpNetworking(false);
            }
        }
    }

    /**
     * 由于可能收到异步线程拉取模式的影响，tsFile.allowedIndex会变化
     *
     * @param tsFile       下载ts的对象
     * @param allowedIndex 悲观锁的原始值
     * @return 成功则返回true，其它情况返回false
     */
    private boolean isActive(TsMemoryFile tsFile, int allowedIndex) {
        // Reads both values under this instance's monitor, the same monitor stop holds while it
        // bumps allowedIndex and sets isExit.
        synchronized (FirstTsPreloader.this) {
            return !isExit && allowedIndex == tsFile.allowedIndex;
        }
    }

    /**
     * The length passes if it is a multiple of 188, if the content is Irdeto, or when
     * skipTsLengthCheck returns true; it must then fit 1.5 times into TsMemoryPool's maximum, so
     * 2,000,000 bytes needs at least 3,000,000. A bad length is reported, while a memory shortfall
     * is only logged.
     */
    private boolean isValidContentLength(int sourceLength, Map<String, String> newReportParam) {
        boolean checkLength = M3u8Data.skipTsLengthCheck(preloadId);

        if (isIrdeto || checkLength || sourceLength % 188 == 0) {
            if (sourceLength * 3 / 2 <= TsMemoryPool.getMaxSize()) { // 至少可以容纳这么大的资源
                return true;
            }
            OttLog.error("FirstTsDownloader", "available memory size should be " + (sourceLength * 3 / 2) + " at least.");
            return false;
        }

        OttLog.info("FirstTsDownloader", "invalid content length=" + sourceLength);
        Map<String, String> headers = new HashMap<String, String>(newReportParam);
        headers.put("99786", "ProxyConst.PROXY_EXTRA_TS_CACHE_INVALID_SIZE");
        headers.put("pk_extra", "99786");
        try {
            ProxyErrorReporter.notifyBackupInfo(0, ErrorCode.PROXY_NOTIFY_INFO, "99786", headers);
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * Per-attempt monitor and completion flag; done is written and read only while holding this
     * object's monitor.
     */
    private static class DownloadSignal {
        private boolean done = false;
    }

    /**
     * Mutates and returns the map it is given. Connection: close asks the server not to keep the
     * connection alive, so each attempt opens a fresh one.
     */
    private Map<String, String> addNoCacheHeaders(Map<String, String> headers) {
        headers.put("Cache-Control", "no-cache,no-store");
        headers.put("Pragma", "no-cache");
        headers.put("Connection", "close");
        return headers;
    }
}
