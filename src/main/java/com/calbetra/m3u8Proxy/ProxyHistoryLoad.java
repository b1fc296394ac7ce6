/*
 * Downloads the HLS segment covering a seek time, plus the segments after it, into a history
 * directory as a background task. run() first resolves and creates the directory, and only on
 * success looks up the cached playlist for the key, finds the seek segment and downloads it and
 * the next PRELOAD_CONTINUE_TS_COUNT segments. Each download goes to a ".tmp" file that is renamed
 * to its final name only when the bytes written match Content-Length. HTTP failure, success and
 * exceptions are reported through ProxyErrorReporter with a map of timing and request details.
 * HISTORY_FILE_DIR is static, so all instances share the value written by the latest init().
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyHistoryLoad implements Runnable {
    private static String TAG = "ProxyHistoryLoad";
    /**
     * Rewritten by every init(); loadTs refuses to run while it is empty.
     */
    public static String HISTORY_FILE_DIR;
    private static String HISTORY_TS_FILE_TEMP = ".tmp";
    /**
     * Counts the extra segments after the seek segment; the loop bound is inclusive, so the
     * default 1 downloads two files.
     */
    public static int PRELOAD_CONTINUE_TS_COUNT = 1;
    private String mM3u8RequestUrl;
    private int mM3u8Key;
    private String mShowId;
    private String mVideoId;
    private String mQuality;
    private int mSeekMiliSecond;
    private M3u8Fetcher mFetcher;
    private boolean initIsSuccess = false;

    public static void clearHistoryProcess(List<String> showIdList) {}
    public static void deleteFileByUrl(String downloadUrl) {}
    public static void deleteFileByType(String type) {}

    /**
     * The request URL is fixed at construction from M3u8Data, and the seek string goes through
     * CommonUtils.parseInt with 0 as the fallback value.
     */
    public ProxyHistoryLoad(int m3u8Key, String showId, String videoId, String quality, String seekMilliSecond) {
        this.mM3u8Key = m3u8Key;
        this.mM3u8RequestUrl = M3u8Data.getRequestUrl(m3u8Key);
        this.mSeekMiliSecond = CommonUtils.parseInt(seekMilliSecond, 0);
        this.mShowId = showId;
        this.mVideoId = videoId;
        this.mQuality = quality;
    }

    @Override
    public void run() {
        OttLog.debug(TAG, "ProxyHistoryLoad enter preloadM3U8 url=" + mM3u8RequestUrl);
        init();
        if (initIsSuccess) {
            saveM3u8AndloadTs();
        }
    }

    private void init() {
        // A configured proxyAddress becomes the base directory, with a separator added only when
        // it is missing: "/a/b/" and "/a/b" both give "/a/b/history".
        if (!TextUtils.isEmpty(ProxyErrorReporter.proxyAddress)) {
            if (ProxyErrorReporter.proxyAddress.endsWith("/"))
                HISTORY_FILE_DIR = ProxyErrorReporter.proxyAddress + "history";
            else
                HISTORY_FILE_DIR = ProxyErrorReporter.proxyAddress + File.separator + "history";
        } else {
            // With no proxyAddress, the history directory sits under the app cache directory.
            HISTORY_FILE_DIR = CommonUtils.getCacheDirPath(AppContext.context) + File.separator + "history";
        }
        OttLog.debug(TAG, "startProxyHistoryLoad_ init path " + HISTORY_FILE_DIR);
        boolean isSuccess = FileUtils.ensureDirectory(HISTORY_FILE_DIR);
        // run() checks this flag, so nothing is downloaded when the directory could not be
        // ensured.
        initIsSuccess = isSuccess;
    }

    /**
     * Adds no-cache and close-connection headers to the caller's map and returns that same map, so
     * it can be built inline in the openConnection call.
     */
    private Map<String, String> getRequestHeader(Map<String, String> header) {
        header.put("Cache-Control", "no-cache,no-store");
        header.put("Pragma", "no-cache");
        header.put("Connection", "close");
        return header;
    }

    private void saveM3u8AndloadTs() {
        try {
            HlsMediaPlaylist mp = M3u8Data.getPlaylist(mM3u8Key);
            // Rejects a missing playlist, a non-positive duration, or a null or empty segment list
            // before any index lookup.
            if (mp == null || mp.duration <= 0 || mp.segments == null || mp.segments.size() == 0) {
                OttLog.debug(TAG, "saveM3u8: no valid playlist");
                return;
            }
            int seekNo = M3u8Data.findSegmentIndexByTime(mSeekMiliSecond, mp);
            // A negative index means no segment matched the seek time, and nothing is downloaded.
            if (seekNo >= 0) {
                // Example: with seekNo 5 and a count of 1, segments 5 and 6 are fetched in order,
                // each named by its resolved URL and index.
                for (int i = 0; i <= PRELOAD_CONTINUE_TS_COUNT; i++) {
                    int no = seekNo + i;
                    String tsUrl = mp.segments.get(no).resolveUrl(mp.getBaseUri());
                    OttLog.debug(TAG, "saveM3u8AndPreloadTs: continue preload ts segment(" + no + ")");
                    // Segments whose resolved URL is empty are skipped without ending the loop.
                    if (!TextUtils.isEmpty(tsUrl)) {
                        String saveTsFileName = CommonUtils.getTsFileName(tsUrl, no);
                        loadTs(tsUrl, saveTsFileName, no);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any throwable from the lookup or a download ends the remaining iterations and is
            // only logged.
            OttLog.errorWithThrowable(TAG, "error download ts", throwable);
        }
    }

    private void loadTs(String preLoadTsUrl, String saveTsFileName, int tsIndex) {
        OttLog.debug(TAG, "loadTs enter preLoadTsUrl : " + preLoadTsUrl + " ,saveTsFileName : " + saveTsFileName);
        FileOutputStream fileOutputStream = null;
        BufferedInputStream input = null;
        HttpNetTool.Connection urlConnection = null;
        File preloadTsFile = null;
        boolean isRenameSuc = false;
        String preloadErrorText = "";
        Map<String, String> preloadReportMap = new HashMap<String, String>();

        if (TextUtils.isEmpty(saveTsFileName)) {
            OttLog.error(TAG, "loadTs enter saveTsFileName is empty ");
            return;
        }

        if (TextUtils.isEmpty(HISTORY_FILE_DIR)) {
            OttLog.error(TAG, "loadTs File Dir is empty.");
            return;
        }

        File cacheTsFile = new File(HISTORY_FILE_DIR, saveTsFileName);
        // A non-empty file already under the final name counts as cached, so it is neither
        // downloaded again nor reported.
        if (cacheTsFile != null && cacheTsFile.exists() && cacheTsFile.length() > 0) {
            OttLog.debug(TAG, "loadTs file has exist.");
            return;
        }
        try {
            long start = System.currentTimeMillis();
            // req_time covers opening the connection plus reading the response code; save_time is
            // measured later from the end of this span.
            urlConnection = HttpNetTool.openConnection(preLoadTsUrl, getRequestHeader(new HashMap<String, String>()), false, HttpNetTool.SRC_TYPE.YOUKU);
            int responseCode = HttpNetTool.getResponseCode(urlConnection);
            long time = System.currentTimeMillis();
            OttLog.debug(TAG, "loadTs  responseCode : " + responseCode);
            // The mapped status text becomes exp_code in both failure reports; it stays "" if
            // opening the connection throws first.
            preloadErrorText = String.valueOf(HttpStatusMapper.convertCode(2, responseCode));
            preloadReportMap.put("pk_stat_type", "pk_preload_ts");
            preloadReportMap.put("url", preLoadTsUrl);
            preloadReportMap.put("ip", HttpNetTool.getServerIp(urlConnection));
            preloadReportMap.put("seg_no", String.valueOf(tsIndex));
            preloadReportMap.put("req_time", String.valueOf(time - start));
            preloadReportMap.put("header_str", CommonUtils.headersToString(HttpNetTool.getResponseHeaders(urlConnection)));
            preloadReportMap.put("psid", CommonUtils.substringBetween(preLoadTsUrl, "psid=", "&", true));
            // A non-OK status is reported as 99604 and returns early; the finally block still
            // disconnects.
            if (!HttpNetTool.isResponseOk(urlConnection)) {
                preloadReportMap.put("succ", String.valueOf(0));
                preloadReportMap.put("exp_code", TextUtils.isEmpty(preloadErrorText) ? "" : preloadErrorText);
                preloadReportMap.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_TS_FAILED response : " + responseCode);
                preloadReportMap.put("pk_extra", "99604");
                preloadReportMap.put("pk_m3m8", M3u8Data.getRequestUrl(mM3u8Key));
                ProxyErrorReporter.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99604", preloadReportMap);
                return;
            }
            try {
                // Example: "seg.ts" downloads to "seg.ts.tmp", so an interrupted download never
                // appears under the name that the cache check looks for.
                String downloadFileName = saveTsFileName + HISTORY_TS_FILE_TEMP;
                preloadTsFile = FileUtils.createFile(HISTORY_FILE_DIR, downloadFileName);
                if (preloadTsFile != null) {
                    OttLog.debug(TAG, "loadTs preloadTsFile : " + preloadTsFile.getAbsolutePath());
                    fileOutputStream = new FileOutputStream(preloadTsFile);
                    long contentLength = HttpNetTool.getContentLength(urlConnection);
                    input = new BufferedInputStream(HttpNetTool.getInputStream(urlConnection), AppContext.readBufferSize);
                    byte[] data = new byte[AppContext.readBufferSize];
                    long totalBytes = 0;
                    int readBytes;
                    // Copies buffer by buffer until read returns a non-positive count, which marks
                    // end of stream.
                    while ((readBytes = input.read(data)) > 0) {
                        totalBytes += readBytes;
                        fileOutputStream.write(data, 0, readBytes);
                    }
                    fileOutputStream.flush();
                    // The file is renamed and 99603 is reported only when a positive
                    // Content-Length equals the bytes written, for example 1048576 of 1048576. On
                    // a mismatch or an unknown length nothing is reported, and the finally block
                    // deletes the temp file.
                    if (contentLength > 0 & totalBytes > 0 && totalBytes == contentLength) {
                        isRenameSuc = preloadTsFile.renameTo(new File(preloadTsFile.getParentFile().getAbsolutePath(), saveTsFileName));
                        OttLog.debug(TAG, "loadTs saveTsFileName : " + saveTsFileName + " ,isRename : " + isRenameSuc);
                        preloadReportMap.put("save_time", String.valueOf(System.currentTimeMillis() - time));
                        preloadReportMap.put("succ", String.valueOf(1));
                        preloadReportMap.put("pk_extra", "99603");
                        preloadReportMap.put("pk_m3m8", M3u8Data.getRequestUrl(mM3u8Key));
                        ProxyErrorReporter.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99603", preloadReportMap);
                    }
                } else {
                    OttLog.error(TAG, "preloadTs preloadTsFile create file failed.");
                }
            } catch (IOException e) {
                // logged here, then reported by the general handler below
                e.printStackTrace();
                OttLog.error(TAG, "loadTs getPreloadOutputStream : " + e.getMessage());
                // Rethrowing sends IO failures to the outer handler, so they are also reported as
                // 99609.
                throw e;
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // Clearing the flag makes the finally block delete the partial temp file. Unlike the
            // other two reports, this one carries no pk_m3m8 entry.
            isRenameSuc = false;
            OttLog.error(TAG, "loadTs exception : " + throwable.getMessage());
            preloadReportMap.put("succ", String.valueOf(0));
            preloadReportMap.put("exp_code", TextUtils.isEmpty(preloadErrorText) ? "" : preloadErrorText);
            preloadReportMap.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_TS_EXCEPTION exception : " + throwable.getMessage());
            preloadReportMap.put("pk_extra", "99609");
            ProxyErrorReporter.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99609", preloadReportMap);
        } finally {
            // Streams and the connection are released on every path, including the early 99604
            // return; the temp file survives only after a successful rename.
            CommonUtils.closeQuietly(fileOutputStream);
            CommonUtils.closeQuietly(input);
            HttpNetTool.disconnect(urlConnection);
            if (!isRenameSuc) {
                CommonUtils.deleteFile(preloadTsFile);
            }
            DiskUsageManager.getInstance().touchFile(preloadTsFile);
        }
    }

    /**
     * Wraps clearHistoryProcess as a Runnable for the list given at construction; that static
     * method's body is empty.
     */
    public static class ClearHistory implements Runnable {
        private List<String> mList;

        public ClearHistory(List<String> list) {
            this.mList = list;
        }

        @Override
        public void run() {
            ProxyHistoryLoad.clearHistoryProcess(mList);
        }
    }
}
