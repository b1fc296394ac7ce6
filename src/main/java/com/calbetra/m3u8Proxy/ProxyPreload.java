/*
 * Downloads an HLS playlist and some of its segments ahead of playback into a local preload
 * directory. The constructor creates a fetcher for the playlist key and sets up the directory.
 * run() fetches the playlist, waits until M3u8Data no longer reports it as downloading, then
 * saveM3u8AndPreloadTs writes a rebuilt playlist file and fetches chosen segments through
 * preloadTs. Instances share static state: two busy flags that slow the segment read loop through
 * httpNetWait, a global cancel flag, a URL-keyed registry of running preloads, and the directory
 * path that the static delete methods and ClearPreload also use.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.PUtilsUrl;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.mp4proxy.Mp4CacheManager;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProxyPreload implements Runnable{
    private static String TAG = "ProxyPreload";
    /**
     * Shared by every instance and by the static delete methods. Each init() overwrites it. Until
     * the first instance is built it is null, and the delete-by-type and delete-by-URL methods
     * then do nothing.
     */
    public static String PRELOAD_FILE_DIR;
    /**
     * Playlist and segment files are written under their final name plus this suffix and renamed
     * only when complete. preloadTs's "already exists" check therefore never sees a partial file
     * under the final name.
     */
    private static String PRELOAD_M3U8_FILE_TEMP = ".tmp";
    private static String PRELOAD_TS_FILE_TEMP = ".tmp";
    /**
     * Reloaded from cloud config, default 0, at the start of every run(). The seek loop in
     * saveM3u8AndPreloadTs runs nT + 1 times, so 0 still tries the segment at the seek index.
     */
    public static int PRELOAD_CONTINUE_TS_COUNT = 0;
    /**
     * Set through httpNetworking. While true, each chunk of a segment download waits in
     * httpNetWait. init() resets it to false whenever a preload is created.
     */
    public static AtomicBoolean httpNetIsBusying = new AtomicBoolean(false);
    /**
     * A single flag for all instances. Any cancel() stops segment downloads in every running
     * preload. Only init() clears it, when the next ProxyPreload is constructed.
     */
    public static AtomicBoolean cancelDownloading = new AtomicBoolean(false);
    /**
     * Upper bound in milliseconds on each wait in httpNetWait. A busy flag that is never cleared
     * therefore slows each read chunk by at most about this long per flag.
     */
    public static long BUSY_WAIT_TIME = 1000L;
    /**
     * Running preloads keyed by playlist request URL. Entries are added by setPreloadEntity and
     * removed by cancelPreloadEntity or at the end of saveM3u8AndPreloadTs.
     */
    public static Map<String, ProxyPreload> preloadDownloading = Collections.synchronizedMap(new HashMap<String, ProxyPreload>());



    private M3u8Fetcher mFetcher;
    private int mM3u8Key;
    private String mM3u8RequestUrl;
    private int mSeekMiliSecond;
    private String mVid;
    private String mQua;
    private Map<String, String> mParams;
    private PreloadCallback mCallback;

    /**
     * Called once per read chunk in preloadTs. For each busy flag that is set, it blocks on that
     * flag's monitor until a setter clears the flag and calls notifyAll, or until BUSY_WAIT_TIME
     * passes. The flags are handled in turn, so with both set the worst case is about two seconds.
     * Its return value is ignored by preloadTs, so it slows the download but never stops it.
     */
    public static boolean httpNetWait() {


        if (httpNetIsBusying.get()) {
            synchronized(httpNetIsBusying) {
                try {
                    OttLog.debug(TAG, "httpNetWait wait.");
                    // wait() needs the monitor held, hence the synchronized block. The flag is
                    // read before the lock is taken; if it is cleared in between, the wait ends by
                    // timeout instead of by notify.
                    httpNetIsBusying.wait(BUSY_WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        if (httpNetIsBusyingForPlayMp4.get()) {
            synchronized (httpNetIsBusyingForPlayMp4) {
                try {
                    OttLog.debug(TAG, "httpNetWait wait.");
                    httpNetIsBusyingForPlayMp4.wait(BUSY_WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // True if either flag is still set after the waits, whether they ended by timeout or by an
        // interrupt.
        return httpNetIsBusying.get() || httpNetIsBusyingForPlayMp4.get();
    }

    /**
     * Records whether the player is using the network. Clearing the flag wakes any preload blocked
     * in httpNetWait. The state is also passed to Mp4CacheManager in both cases, always with false
     * as the second argument.
     */
    public static void httpNetworking(boolean isBusying) {
        OttLog.debug(TAG, "httpNetworking isBusying ： " + isBusying);
        httpNetIsBusying.set(isBusying);
        if (!isBusying) {
            try {
                synchronized (httpNetIsBusying) {
                    // notifyAll must run while holding the same monitor that httpNetWait waits on.
                    httpNetIsBusying.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Mp4CacheManager.getInstance().updatePlaybackState(isBusying, false);
    }

    /**
     * Second busy flag with its own monitor. It can only be changed through
     * setHttpNetIsBusyingForPlayMp4. It is declared after httpNetWait, which is legal because the
     * method reads it only at call time.
     */
    private static final AtomicBoolean httpNetIsBusyingForPlayMp4 = new AtomicBoolean(false);

    public static void setHttpNetIsBusyingForPlayMp4(boolean isBusying) {
        OttLog.debug(TAG, "httpNetIsBusyingForPlayMp4 isBusying ： " + isBusying);

        httpNetIsBusyingForPlayMp4.set(isBusying);

        if (!isBusying) {
            try {
                synchronized(httpNetIsBusyingForPlayMp4) {
                    httpNetIsBusyingForPlayMp4.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Locks the synchronized map explicitly so that containsKey and put run as one step against
     * other callers of this method. A null entity is ignored. The first entity registered for a
     * URL wins, and later ones for the same URL are dropped.
     */
    public static void setPreloadEntity(String url,ProxyPreload entity){
        synchronized (preloadDownloading) {
            if(entity != null && !preloadDownloading.containsKey(url)){
                preloadDownloading.put(url, entity);
            }
        }
    }

    /**
     * remove() may return null if another thread removed the entry after the containsKey check,
     * hence the null check. Cancelling any entry sets the global cancel flag, so every preload's
     * segment downloads stop.
     */
    public static void cancelPreloadEntity(String preloadM3U8Url){
        if(preloadDownloading != null && preloadDownloading.containsKey(preloadM3U8Url)){
            if(DebugFlags.debugEnabled){
                OttLog.debug(TAG, "cancelPreloadEntity preloadM3U8Url : " + preloadM3U8Url);
            }

            ProxyPreload entity = preloadDownloading.remove(preloadM3U8Url);
            if(entity != null){
                entity.cancel();
            }
        }
    }

    public static void cancelPreload(final List<String> urls){

    }

    /**
     * Looks up the playlist request URL by key through M3u8Data. init() also resets both global
     * flags, so building a preload clears a cancel left over from an earlier one.
     */
    public ProxyPreload(int m3U8Key, int seekMiliSecond, Map<String, String> params,PreloadCallback callback){
        mFetcher = M3u8Fetcher.createPreload(m3U8Key);
        mM3u8Key = m3U8Key;
        mM3u8RequestUrl = M3u8Data.getRequestUrl(m3U8Key);
        mSeekMiliSecond = seekMiliSecond;
        mParams = params;
        mCallback = callback;
        init();
    }

    /**
     * Without params or callback: first_ts_url, the segment-count override and
     * cancel_m3u8_ts_download are never seen, and sendCallback does nothing.
     */
    public ProxyPreload(int m3U8Key, int seekMiliSecond){
        mFetcher = M3u8Fetcher.createPreload(m3U8Key);
        mM3u8Key = m3U8Key;
        mM3u8RequestUrl = M3u8Data.getRequestUrl(m3U8Key);
        mSeekMiliSecond = seekMiliSecond;
        init();
    }

    /**
     * Sets the static cancel flag, which preloadTs checks before connecting, before saving and on
     * every read, and tells this instance's fetcher to drop its work.
     */
    public void cancel(){
        ProxyPreload.cancelDownloading.set(true);
        if(mFetcher != null){
            mFetcher.shouldDrop();
        }
    }

    public void sendCallback(String type,Map<String, String> map){
        if(mCallback != null){
            mCallback.callback(type, map);
        }
    }

    /**
     * Steps run in order on the calling thread. First a notification with code 99600 is sent. Then
     * the segment count is read and the fetcher runs. vid and quality are parsed before any
     * segment is fetched, because preloadTs builds its file names from them. An optional
     * first_ts_url segment is then fetched before waiting for the playlist to settle and saving
     * it.
     */
    public void run() {
        OttLog.debug(TAG, "preloadM3U8 enter preloadM3U8 url=" + mM3u8RequestUrl);
        Map<String, String> map = new HashMap<String, String>();
        map.put("pk_extra", "99600");
        LocalServerHelp.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99600", map);

        PRELOAD_CONTINUE_TS_COUNT = CloudConfigWrapper.getIntConfig("sysplayer.proxy.preload.count", 0);
        OttLog.debug(TAG, "sendOnNotifyInfo Preload_Info " + map.toString() + " ,PRELOAD_CONTINUE_TS_COUNT ： " + PRELOAD_CONTINUE_TS_COUNT);

        mFetcher.run();

        updatePreloadProp();

        if (mParams != null && mParams.containsKey("first_ts_url")) {
            final String firstTsUrl = mParams.get("first_ts_url");
            OttLog.debug(TAG, "preloadM3U8 enter first_ts_url=" + firstTsUrl);
            if (!TextUtils.isEmpty(firstTsUrl)) {
                // Segment file name is "<vid>|<quality>|<encoded base name>|<index>". If playlist
                // segment 0 later yields the same name, preloadTs finds the file and skips the
                // download.
                preloadTs(firstTsUrl,mVid + "|" + mQua + "|" + CommonUtils.encodeUrl(P2PCacheUtils.extractBaseName(firstTsUrl)) + "|" + 0, 0);
            }
        }

        // Polls in waits of up to 50 ms until the status leaves DOWNLOADING or
        // ProxyConfig.waitTimeout ms have passed. The timeout is checked after each wait, so it
        // can be exceeded by up to one wait.
        long startTime = System.currentTimeMillis();
        while(M3u8Data.getStatus(mM3u8Key, false) == M3u8Data.M3U8STATUS.DOWNLOADING) {
            M3u8Data.waitStatus(mM3u8Key, false, 50);
            if (System.currentTimeMillis() - startTime > ProxyConfig.waitTimeout) {
                break;
            }
        }
        // Nothing is saved when the timeout hits. Only saveM3u8AndPreloadTs removes the registry
        // entry, so on this path it stays until cancelPreloadEntity removes it.
        if(M3u8Data.getStatus(mM3u8Key, false) == M3u8Data.M3U8STATUS.DOWNLOADING) {
            OttLog.error(TAG, "preloadM3u8(key=" + mM3u8Key + "; uri=" + mM3u8RequestUrl + ") is in another preloading");
        }else {
            saveM3u8AndPreloadTs();
        }
    }


    /**
     * vid is taken from "vid=" up to the next "&", and quality from "&type=" the same way. If no
     * type parameter is found, quality falls back to PUtilsUrl.getQualityFromUrl.
     */
    protected void updatePreloadProp(){

        mVid = CommonUtils.extractParam(mM3u8RequestUrl, "vid=", "&", true);
        mQua = CommonUtils.extractParam(mM3u8RequestUrl, "&type=", "&", true);
        mQua = TextUtils.isEmpty(mQua) ? PUtilsUrl.getQualityFromUrl(mM3u8RequestUrl) :mQua;
    }

    /**
     * Builds the directory without a doubled separator: an address "/a/" gives "/a/preload" and
     * "/a" gives "/a/preload". With no proxy address, it uses the resolved app directory.
     */
    private void init(){
        if(!TextUtils.isEmpty(LocalServerHelp.proxyAddress)){
            if (LocalServerHelp.proxyAddress.endsWith("/")) {
                PRELOAD_FILE_DIR = LocalServerHelp.proxyAddress + "preload";
            } else {
                PRELOAD_FILE_DIR = LocalServerHelp.proxyAddress + File.separator + "preload";
            }
        }else{
            PRELOAD_FILE_DIR = CommonUtils.resolveDir(AppContext.appDir) + File.separator + "preload";
        }

        OttLog.debug(TAG, "startPreload_ init path " + PRELOAD_FILE_DIR);

        FileUtils.ensureDirectory(PRELOAD_FILE_DIR);

        ProxyPreload.httpNetIsBusying.set(false);
        ProxyPreload.cancelDownloading.set(false);
    }

    /**
     * Adds no-cache headers and Connection: close to the given map and returns that same map. The
     * only caller passes a fresh map.
     */
    private Map<String, String> getRequestHeader(Map<String, String> params) {

        params.put("Cache-Control", "no-cache,no-store");
        params.put("Pragma", "no-cache");
        params.put("Connection", "close");
        return params;
    }

    /**
     * The outer finally removes the registry entry on every path, including the early returns. The
     * playlist step and each segment step have their own catch, so a failure in one does not skip
     * the later ones.
     */
    private void saveM3u8AndPreloadTs(){
        HlsMediaPlaylist playlist = null;
        File preloadM3U8File = null;
        FileOutputStream preloadOutput = null;
        boolean isRename = false;
        try {
            try {
                playlist = M3u8Data.getPlaylist(mM3u8Key);
                // Rejects a null playlist, a non-positive target duration, or an empty segment
                // list. In each case neither a playlist file nor any segment is written.
                if (playlist == null || playlist.targetDuration <= 0
                        || playlist.segments == null
                        || playlist.segments.size() == 0) {
                    OttLog.debug(TAG, "saveM3u8: no valid playlist");
                    return;
                }

                // The file name comes from the request URL. deleteFileByUrl later matches files by
                // this same name.
                String saveM3U8FileName = CommonUtils.getFileName(mM3u8RequestUrl);

                updatePreloadProp();

                String preloadM3U8FileTemp = saveM3U8FileName + PRELOAD_M3U8_FILE_TEMP;

                OttLog.debug(TAG, "saveM3u8: preload dir=" + PRELOAD_FILE_DIR + ", fileName=" + preloadM3U8FileTemp + " ,mVid : " + mVid + " ,mQua : " + mQua);

                preloadM3U8File = FileUtils.createFile(PRELOAD_FILE_DIR, preloadM3U8FileTemp);

                // Both vid and quality must be present because segment file names are built from
                // them. If either is missing, the temp file already created is deleted in the
                // finally and no segments are fetched.
                if (preloadM3U8File != null && !TextUtils.isEmpty(mVid) && !TextUtils.isEmpty(mQua)) {
                    preloadOutput = new FileOutputStream(preloadM3U8File);
                }else{
                    OttLog.error(TAG, "saveM3u8: preloadM3U8File create file failed.");
                    return;
                }

                StringBuilder sb = new StringBuilder();
                sb.append("#EXTM3U").append("\r\n");
                // A media sequence is written only for a positive sequence on a playlist without
                // an end tag. Otherwise the rebuilt file uses the default start.
                if (playlist.mediaSequence > 0 && !playlist.hasEndTag) {
                    sb.append("#EXT-X-MEDIA-SEQUENCE").append(":").append(playlist.mediaSequence).append("\r\n");
                }
                sb.append("#EXT-X-TARGETDURATION").append(":").append(playlist.targetDuration).append("\r\n");
                if (playlist.version > 0) {
                    sb.append("#EXT-X-VERSION").append(":").append(playlist.version).append("\r\n");
                }
                // Null segments are skipped. Only discontinuity, duration (with an empty title)
                // and the resolved URL are written for each segment.
                for (int i = 0, size = playlist.segments.size(); i < size; i++) {
                    HlsMediaPlaylist.Segment segment = playlist.segments.get(i);
                    if (segment == null) {
                        continue;
                    }
                    if (segment.discontinuity) {
                        sb.append("#EXT-X-DISCONTINUITY").append("\r\n");
                    }

                    sb.append("#EXTINF").append(":").append(segment.duration).append(",").append("\r\n");

                    sb.append(segment.resolveUrl(playlist.getBaseUrl())).append("\r\n");
                }
                if (playlist.hasEndTag) {
                    sb.append("#EXT-X-ENDLIST").append("\r\n");
                }
                // getBytes() uses the platform default charset.
                preloadOutput.write(sb.toString().getBytes());
                preloadOutput.close();
                // Setting it to null after closing keeps the finally from closing the stream a
                // second time.
                preloadOutput = null;
                File file = new File(PRELOAD_FILE_DIR, saveM3U8FileName);
                // The rename to the final name is the commit step. If it fails, isRename stays
                // false and the finally deletes the temp file.
                isRename =  preloadM3U8File.renameTo(file);

                OttLog.debug(TAG, "saveM3u8: saveM3U8FileName=" + saveM3U8FileName + ", isRename=" + isRename);
            } catch (Throwable e) {
                OttLog.debug(TAG, "error saveM3u8", e);
            } finally {
                CommonUtils.closeQuietly(preloadOutput);
                if (!isRename) {
                    CommonUtils.deleteQuietly(preloadM3U8File);
                }
                FileCleaner.getInstance().touchFile(preloadM3U8File);
            }

            // This parameter skips all segment fetching, but the playlist file has already been
            // saved by this point.
            if (mParams != null && "true".equals(mParams.get("cancel_m3u8_ts_download"))){
                return;
            }

            try {
                // Segments 0 and 1 are always tried, whatever the seek position.
                final String firstTsUrl = playlist.segments.get(0).resolveUrl(playlist.getBaseUrl());
                OttLog.debug(TAG, "preLoadTsAction: firstTsUrl=" + firstTsUrl + ", seekSecond=" + mSeekMiliSecond);

                if (!TextUtils.isEmpty(firstTsUrl)) {
                    preloadTs(firstTsUrl,mVid + "|" + mQua + "|" + CommonUtils.encodeUrl(P2PCacheUtils.extractBaseName(firstTsUrl)) + "|" + 0, 0);
                }
            } catch (Throwable e) {
                OttLog.debug(TAG, "error download ts", e);
            }

            try {
                // A playlist with a single segment makes get(1) throw. The catch absorbs it and
                // the seek-based step still runs.
                final String secondTsUrl = playlist.segments.get(1).resolveUrl(playlist.getBaseUrl());
                OttLog.debug(TAG, "preLoadTsAction: secondTsUrl=" + secondTsUrl + ", seekSecond=" + mSeekMiliSecond);

                if (!TextUtils.isEmpty(secondTsUrl)) {
                    preloadTs(secondTsUrl,mVid + "|" + mQua + "|" + CommonUtils.encodeUrl(P2PCacheUtils.extractBaseName(secondTsUrl)) + "|" + 1, 1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A negative index means no segment matched the seek time, and no further segments
                // are fetched. Example: index 0 with nT 3 gives indexes 0 to 3; 0 and 1 are
                // skipped, so segments 2 and 3 are fetched.
                int index = M3u8Data.findSegmentIndex(mSeekMiliSecond, playlist);
                if (index >= 0) {
                    int nT = PRELOAD_CONTINUE_TS_COUNT;

                    if(mParams != null && mParams.containsKey("shuttle_preload_ts_count")){
                        // The per-request value overrides the cloud config. A value that does not
                        // parse falls back to the config count.
                        nT = CommonUtils.parseIntOrDefault(mParams.get("shuttle_preload_ts_count"), PRELOAD_CONTINUE_TS_COUNT);
                    }
                    for(int i = 0;i <= nT;i++){
                        int segIndex = index + i;
                        // the first two segments were already preloaded above
                        if(segIndex == 0 || segIndex == 1){
                            continue;
                        }
                        // An index past the end of the list throws. The outer catch then ends the
                        // loop, so later indexes are not tried.
                        final String continueTsUrl = 	playlist.segments.get(segIndex).resolveUrl(playlist.getBaseUrl());
                        OttLog.debug(TAG, "preLoadTsAction: continue preload ts segment(" + segIndex + ")");

                        if (!TextUtils.isEmpty(continueTsUrl)) {
                            preloadTs(continueTsUrl,mVid + "|" + mQua + "|" + CommonUtils.encodeUrl(P2PCacheUtils.extractBaseName(continueTsUrl)) + "|" + segIndex, segIndex);
                        }
                    }
                }
            } catch (Throwable e) {
                OttLog.debug(TAG, "error download ts", e);
            }
        } finally {
            // Runs on every path, including the early returns. The entry is removed without
            // calling cancel(), so other preloads keep downloading.
            preloadDownloading.remove(mM3u8RequestUrl);
        }
    }

    /**
     * Returns with only a log line if the URL is empty or not http/https, the name or directory is
     * empty, or cancel is set. A non-empty existing file is reported with code 99603 without any
     * download. Otherwise the segment is fetched into a temp file. It is kept only if the full
     * reported length arrives; 99604 is reported for an unsuccessful response and 99609 for an
     * exception. The callback fires only on the network path.
     */
    private void preloadTs(final String preLoadTsUrl,final String saveTsFileName,int segIndex){
        OttLog.debug(TAG,"preloadTs enter preLoadTsUrl : " + preLoadTsUrl + " ,saveTsFileName : " + saveTsFileName);

        String preloadTsFileTemp = "";

        HttpNetTool.HttpResponse preloadTsNetResponse = null;

        File preloadTsFile = null;

        FileOutputStream preloadOutput = null;
        BufferedInputStream io = null;
        boolean isRename = false;
        final Map<String,String> map = new HashMap<String, String>();
        String exp_code = "";

        if(TextUtils.isEmpty(preLoadTsUrl)){
            OttLog.error(TAG,"preloadTs enter preLoadTsUrl is null. ");
        }else if(!preLoadTsUrl.startsWith("http://") && !preLoadTsUrl.startsWith("https://")){
            OttLog.error(TAG,"preloadTs enter preLoadTsUrl no canPreload ");
        }else if(TextUtils.isEmpty(saveTsFileName)){
            OttLog.error(TAG,"preloadTs enter saveTsFileName is empty ");
        }else if(TextUtils.isEmpty(PRELOAD_FILE_DIR)){
            OttLog.error(TAG,"preloadTs File Dir is empty.");
        }else if(ProxyPreload.cancelDownloading.get()){
            OttLog.error(TAG,"preloadTs cancelDownloading true.");
        }else{
            File preloadTsFileDestination = new File(PRELOAD_FILE_DIR,saveTsFileName);

            if(preloadTsFileDestination != null && preloadTsFileDestination.exists() && preloadTsFileDestination.length() > 0){
                OttLog.debug(TAG,"preloadTs file has exist.");
                map.put("save_time", String.valueOf(1));
                map.put("succ", String.valueOf(1));
                map.put("url", preLoadTsUrl);
                map.put("pk_m3m8", M3u8Data.getRequestUrl(mM3u8Key));
                LocalServerHelp.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99603", map);
            }else{
                try {
                    Map<String, String> headers = getRequestHeader(new HashMap<String, String>());

                    long startTime = System.currentTimeMillis();

                    preloadTsNetResponse = HttpNetTool.openConnection(preLoadTsUrl, headers, false, HttpNetTool.SRC_TYPE.YOUKU);

                    int responseCode = HttpNetTool.getResponseCode(preloadTsNetResponse);

                    long endTime = System.currentTimeMillis();

                    OttLog.debug(TAG,"preloadTs  responseCode : " + responseCode);

                    // Computed before the success check so that the failure and exception reports
                    // can include the mapped status.
                    exp_code = String.valueOf(HttpStatusMapper.convertCode(2,responseCode));

                    map.put("pk_stat_type", "pk_preload_ts");
                    map.put("url", preLoadTsUrl);
                    map.put("ip", HttpNetTool.getServerIp(preloadTsNetResponse));
                    map.put("seg_no", String.valueOf(segIndex));
                    map.put("req_time", String.valueOf(endTime - startTime));

                    map.put("header_str", CommonUtils.toHeaderString(HttpNetTool.getResponseHeaders(preloadTsNetResponse)));
                    map.put("psid", CommonUtils.extractParam(preLoadTsUrl, "psid=", "&", true));

                    // Cancellation is rechecked after connecting. A cancel at this point is
                    // reported through the failure branch together with the response code.
                    if(HttpNetTool.isSuccessful(preloadTsNetResponse) && !ProxyPreload.cancelDownloading.get()){
                        try {
                            preloadTsFileTemp = saveTsFileName + PRELOAD_TS_FILE_TEMP;
                            preloadTsFile = FileUtils.createFile(PRELOAD_FILE_DIR, preloadTsFileTemp);

                            if(preloadTsFile != null){
                                OttLog.debug(TAG,"preloadTs preloadTsFile : " + preloadTsFile.getAbsolutePath());

                                preloadOutput = new FileOutputStream(preloadTsFile);

                                long contentLength = HttpNetTool.getContentLength(preloadTsNetResponse);

                                long transferLength = 0;
                                io = new BufferedInputStream(HttpNetTool.getInputStream(preloadTsNetResponse), AppContext.readBufferSize);
                                byte buffer[] = new byte[AppContext.readBufferSize];
                                int len = 0;
                                // The loop ends at end of stream or when cancel is set. A cancel
                                // leaves transferLength short of the length, so the file is not
                                // kept.
                                while((len = io.read(buffer)) > 0 && !ProxyPreload.cancelDownloading.get()){
                                    ProxyPreload.httpNetWait();
                                    transferLength += len;
                                    preloadOutput.write(buffer,0,len);
                                }
                                preloadOutput.flush();
                                // The file is kept only when the reported length is positive and
                                // matches the bytes read. Example: a length of 500000 with 500000
                                // bytes read is renamed; 499000 bytes read is deleted. A mismatch
                                // sends no notification, but the callback still gets the stats map
                                // without "succ".
                                if(contentLength > 0 & transferLength > 0 && transferLength == contentLength){
                                    isRename = preloadTsFile.renameTo(new File(preloadTsFile.getParentFile().getAbsolutePath(),saveTsFileName));
                                    if (isRename) {
                                        // Points the variable at the renamed file so the finally
                                        // touches the final file and does not delete it.
                                        preloadTsFile = new File(preloadTsFile.getParentFile().getAbsolutePath(),saveTsFileName);
                                    }
                                    OttLog.debug(TAG,"preloadTs saveTsFileName : " + saveTsFileName + " ,isRename : " + isRename);
                                    map.put("save_time", String.valueOf(System.currentTimeMillis() - endTime));
                                    map.put("succ", String.valueOf(1));
                                    map.put("pk_extra", "99603");
                                    map.put("pk_m3m8", M3u8Data.getRequestUrl(mM3u8Key));
                                    LocalServerHelp.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99603", map);
                                }
                            }else{
                                OttLog.error(TAG,"preloadTs preloadTsFile create file failed.");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            OttLog.error(TAG,"preloadTs getPreloadOutputStream : " + e.getMessage());
                            // Rethrown to the outer catch, which reports code 99609 with the
                            // message.
                            throw e;
                        }
                    }else{
                        map.put("succ",String.valueOf(0));
                        map.put("exp_code", !TextUtils.isEmpty(exp_code)? exp_code:"");
                        map.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_TS_FAILED response : " + responseCode);
                        map.put("pk_extra", "99604");
                        map.put("pk_m3m8", M3u8Data.getRequestUrl(mM3u8Key));
                        LocalServerHelp.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99604", map);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    isRename = false;
                    OttLog.error(TAG,"preloadTs exception : " + e.getMessage());

                    map.put("succ",String.valueOf(0));
                    map.put("exp_code", TextUtils.isEmpty(exp_code)? "":exp_code);
                    map.put("err_msg","ProxyConst.PROXY_EXTRA_PRELOAD_TS_EXCEPTION exception : " + e.getMessage());
                    map.put("pk_extra", "99609");
                    LocalServerHelp.notifyBackupInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99609", map);
                } finally {
                    CommonUtils.closeQuietly(preloadOutput);
                    CommonUtils.closeQuietly(io);
                    // Closing and disconnecting run on every network path, even when the response
                    // was unsuccessful and no streams were opened.
                    HttpNetTool.disconnect(preloadTsNetResponse);
                    if(!isRename){
                        CommonUtils.deleteQuietly(preloadTsFile);
                    }

                    FileCleaner.getInstance().touchFile(preloadTsFile);

                    // Fires once per network attempt, success or failure, carrying the stats
                    // collected so far.
                    sendCallback("preload",map);
                }
            }
        }
    }

    /**
     * Acts only on URLs containing "m3u8?". It deletes every file in the preload directory whose
     * absolute path contains the playlist file name. This is a substring match, so a leftover
     * ".tmp" file of that playlist is removed too.
     */
    public static void deleteFileByUrl(final  String url){
        try {
            if(!TextUtils.isEmpty(url)){
                if(!url.contains("m3u8?")){
                    OttLog.debug(TAG,"deleteFileByUrl no m3u8 file.");
                }else{
                    OttLog.debug(TAG,"deleteFileByUrl enter");
                    String fileName = CommonUtils.getFileName(url);

                    File file = null;
                    String path = "";
                    if(!TextUtils.isEmpty(PRELOAD_FILE_DIR)){
                        file = new File(PRELOAD_FILE_DIR);

                        // listFiles returns null if the directory is missing or unreadable, and
                        // nothing is deleted then.
                        File files[] = file.listFiles();

                        if(files != null && files.length > 0){
                            int len = files.length;
                            for(int i = 0; i < len ;i++){
                                if(files[i] != null){
                                    path = files[i].getAbsolutePath();
                                }else{
                                    path = "";
                                }

                                if(!TextUtils.isEmpty(path)){
                                    if(path.contains(fileName)){
                                        OttLog.debug(TAG,"deleteFileByUrl path : " + path);

                                        FileUtils.deleteFile(path);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "m3u8" removes saved playlists, whose names end in the URL's file name. "ts" also removes
     * segment files by their "|index" suffix.
     */
    public static  void deleteFileByType(final String type){
        try {
            OttLog.debug(TAG,"deleteFileByType enter");

            File file = null;
            String path = "";
            if(!TextUtils.isEmpty(PRELOAD_FILE_DIR)){
                file = new File(PRELOAD_FILE_DIR);

                File files[] = file.listFiles();

                if(files != null && files.length > 0){
                    int len = files.length;
                    for(int i = 0; i < len ;i++){
                        if(files[i] != null){
                            path = files[i].getAbsolutePath();
                        }else{
                            path = "";
                        }

                        if(!TextUtils.isEmpty(path)){
                            // Suffix match; for "ts", segment files, whose names end in "|"
                            // and the segment index, also match. Temp files end in ".tmp" and
                            // are never matched.
                            if(path.endsWith(type) || ("ts".equals(type) && files[i].getName().matches(".*\\|\\d+"))){
                                OttLog.debug(TAG,"deleteFileByType path : " + path);

                                FileUtils.deleteFile(path);
                            }
                        }
                    }
                }



            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs clearPreloadProcess on whatever thread executes it. The list is kept by reference, not
     * copied.
     */
    public static class ClearPreload implements Runnable{

        private List<String> mList;

        public ClearPreload(List<String> list){
            mList = list;
        }

        public void run() {
            clearPreloadProcess(mList);
        }
    }

    /**
     * A null or empty list clears the whole preload directory. A single entry may be the command
     * "clear=m3u8" or "clear=ts", or a URL. With several entries, each is treated as a URL, so a
     * command string inside a longer list only reaches deleteFileByUrl, which ignores it unless it
     * contains "m3u8?".
     */
    public static void clearPreloadProcess(final List<String> urlList) {

        try {

            if(urlList != null && urlList.size() > 0){
                if(urlList != null && urlList.size() == 1){
                    String url = urlList.get(0);
                    if ("clear=m3u8".equals(url)) {
                        deleteFileByType("m3u8");
                    }else if ("clear=ts".equals(url)) {
                        deleteFileByType("ts");
                    }else {
                        deleteFileByUrl(url);
                    }
                }else{
                    for(String url:urlList){
                        deleteFileByUrl(url);
                    }
                }
            }else{
                OttLog.debug(TAG, "clearPreloadProcess allData");
                FileUtils.clearDirectory(PRELOAD_FILE_DIR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
