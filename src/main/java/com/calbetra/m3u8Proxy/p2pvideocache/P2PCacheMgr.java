/*
 * Manages a device-local cache of video segment files and hands them to a peer-to-peer engine for
 * sharing, through a single process-wide instance. Entries reach publishQueue, keyed as vid and
 * quality joined by "_", from three sources: a rescan of the per-video directories under saveDir,
 * loaders that download hot videos one pending request at a time from downloadM3u8List, and
 * recorders that save segments while a video plays. publishWhenReady passes each entry to
 * PP2PEngineManager once ProxyP2pUtil.isAccsReady returns true, and publishHourly republishes the
 * whole queue. The stopped flag set by stopLoad halts the download chain until start runs
 * resetState again; most of the work runs on P2PThreadPool.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.text.TextUtils;
import android.util.Pair;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.IP2p;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.M3u8Utils;
import com.calbetra.m3u8Proxy.PUtils.PUtilsUrl;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.m3u8Proxy.TsMemoryFile;
import com.calbetra.m3u8Proxy.UpsLoadCallback;
import com.calbetra.m3u8Proxy.dao.P2PPushDao;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UploadHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Its maps are shared between pool threads. Every change to downloadM3u8List happens under this
 * object's lock, savingTsData is guarded by its own monitor, and appends to the file lists in
 * publishQueue happen under the publishQueue monitor.
 */
public class P2PCacheMgr {
    /**
     * 停止操作
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * 任务个数计算
     */
    private AtomicInteger taskSequence = new AtomicInteger(1);
    /**
     * 正在进程中的任务列表
     */
    private Map<String, P2PTsCacheLoader> runningTasks = new ConcurrentHashMap<>();
    /**
     * key:vid_qua value:(m3u8_url, ts文件名列表)
     */
    private Map<String, Pair<String, ArrayList<String>>> publishQueue = new ConcurrentHashMap<>();
    /**
     * Pending hot-video requests, keyed videoId_quality_type, kept in the order sortMapByValue
     * produced; each loadNextM3u8 call takes only the first entry.
     */
    private Map<String, CacheRequest> downloadM3u8List = new LinkedHashMap<>();

    /**
     * Segment total per vid_qua, stored by publishToEngine and sent as ts_count by buildParams; it
     * is removed together with the matching publishQueue entry.
     */
    private Map<String, Integer> tsCounts = new ConcurrentHashMap<>();

    /**
     * Active recorders for videos being played, at most one per vid_qua; a plain HashMap, so every
     * access synchronizes on the map itself.
     */
    private Map<String, SaveTsData> savingTsData = new HashMap<>();

    /**
     * Package-private so ClearCacheRun can clear it; set through setSaveDir, or resolved lazily
     * from StorageUtils while still null.
     */
    File saveDir;//缓存目录

    /**
     * Holder-class idiom: the instance is created when SingletonHolder is first loaded, which the
     * JVM does once and thread-safely on the first call.
     */
    public static P2PCacheMgr getInstance() {
        return SingletonHolder.instance;
    }

    public void setSaveDir(File file) {
        // Besides storing the directory, forwards it to PP2PEngineManager.setCacheDir.
        saveDir = file;
        PP2PEngineManager.getInstance().setCacheDir(saveDir);
    }

    private static class SingletonHolder {
        private static P2PCacheMgr instance = new P2PCacheMgr();
    }

    /*
    * 开始程序，加载本地缓存和热门视频
    */

    public void start() {
        // Runs startWork on the pool, so the caller never waits on disk scans or network requests.
        P2PThreadPool.execute(new StartRun());
    }

    private class StartRun implements Runnable {

        @Override
        public void run() {
            // Skips the work if the pool thread is already interrupted; Thread.interrupted also
            // clears that flag.
            if (!Thread.interrupted()) {
                startWork();
            }
        }
    }

    ;

    /**
     * Order matters: state is reset first so a flag left by an earlier stopLoad does not block
     * this run, and local caches are published before new hot videos are requested. Any Throwable
     * is caught and logged, so a failure stays inside this pool task.
     */
    private void startWork() {
        try {
            OttLog.debug("pp2pcache_P2PCacheMgr", "startRun >>> ");
            resetState();
            loadLocalM3u8Files();
            loadHotVideoData();
        } catch (Throwable e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PCacheMgr", "startRun >>> exception : " + e.getMessage());
        }
    }

    /**
     * Clears the stopped flag, restarts loader numbering at 1 and forgets running loaders;
     * publishQueue, tsCounts and savingTsData are left as they are.
     */
    private void resetState() {
        stopped.set(false);
        taskSequence.set(1);
        runningTasks.clear();
    }

    /**
     * Returns false when no directory can be obtained or it does not exist on disk; callers then
     * abort.
     */
    private boolean isSaveDirReady() {
        if (saveDir == null) {
            saveDir = StorageUtils.getIndividualCacheDirectory(AppContext.context);
        }
        if (saveDir == null || !saveDir.exists()) {
            return false;
        }
        return true;
    }

    /*
    *  解析并发布本地文件
    */
    public boolean loadLocalM3u8Files() {
        // Returns false only when the directory is unavailable or empty, or when an exception
        // escapes; skipped subdirectories still give true.
        try {
            if (!isSaveDirReady()) {
                OttLog.error("pp2pcache_P2PCacheMgr", "loadLocalM3U8FileToEngine mSaveDir == null ");
                return false;
            }
            File[] dirs = saveDir.listFiles();
            // listFiles gives null when saveDir cannot be listed as a directory; an empty cache is
            // also reported as failure.
            if (dirs == null || dirs.length <= 0) {
                OttLog.error("pp2pcache_P2PCacheMgr", "loadLocalM3U8FileToEngine dirs == null ");
                return false;
            }
            OttLog.debug("pp2pcache_P2PCacheMgr", "loadLocalM3U8FileToEngine  enter.");
            // Each child of saveDir is treated as one video's cache. Its key comes from the URL in
            // its .m3u8 file, or from the database when that fails.
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                // isUsedDb means the key and count must come from P2PPushDao instead of the
                // playlist file; vid_qua stays empty when neither source works, and the directory
                // is then skipped.
                boolean isUsedDb = false;
                String vid_qua = "";
                int count = 0;
                File[] m3u8Files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return !TextUtils.isEmpty(s) && s.endsWith(".m3u8");
                    }
                });
                if (m3u8Files != null && m3u8Files.length > 0) {
                    // The segment total is parsed from the first playlist's file name; a missing
                    // or non-numeric value gives count 0.
                    String countParam = P2PCacheUtils.parseFileNamePart(2, "count", m3u8Files[0].getName());
                    count = CommonUtils.parseInt(countParam, 0);
                    ArrayList<String> strList = P2PCacheUtils.readFileLines(m3u8Files[0].getAbsolutePath());
                    if (strList != null && strList.size() > 0) {
                        String str = strList.get(0);
                        if (DebugFlags.verbose) {
                            OttLog.debug("pp2pcache_P2PCacheMgr", "decode before str : " + str + "\n");
                        }
                        String decodeStr = null;
                        if (!TextUtils.isEmpty(str) && str.startsWith("http://")) {
                            decodeStr = str;
                        } else {
                            // An empty or null first line becomes an empty string before decoding,
                            // so decode never receives null.
                            if (TextUtils.isEmpty(str)) {
                                str = "";
                            }
                            decodeStr = M3u8Utils.decode(str);
                        }
                        if (DebugFlags.verbose) {
                            OttLog.debug("pp2pcache_P2PCacheMgr", "decode after decodeStr : " + decodeStr);
                        }
                        if (TextUtils.isEmpty(decodeStr) || !decodeStr.startsWith("http://")) {
                            isUsedDb = true;
                        } else {
                            // vid is the value after "vid=" and quality the value after "&type=";
                            // when type is absent, PUtilsUrl.getUrlType derives it. So a URL with
                            // vid=42 and type=3 gives the key "42_3".
                            String vid = CommonUtils.extractParam(decodeStr, "vid=", "&", true);
                            String qua = CommonUtils.extractParam(decodeStr, "&type=", "&", true);
                            if (TextUtils.isEmpty(qua)) {
                                qua = PUtilsUrl.getUrlType(decodeStr);
                            }
                            vid_qua = vid + "_" + qua;
                            if (TextUtils.isEmpty(vid)) {
                                isUsedDb = true;
                            } else {
                                // Puts a fresh entry with an empty file list, replacing any
                                // earlier entry for the same key along with its unpublished files.
                                publishQueue.put(vid_qua, new Pair<>(decodeStr, new ArrayList<String>()));
                            }
                        }
                    } else {
                        isUsedDb = true;
                    }
                } else {
                    isUsedDb = true;
                }
                //读取数据库文件
                if (isUsedDb) {
                    // The database is queried by the directory name, which then becomes the key as
                    // it is; without a bean no entry is made.
                    CacheBean bean = P2PPushDao.getBeanByVideoId(dir.getName());
                    if (bean != null) {
                        if (DebugFlags.verbose) {
                            OttLog.debug("pp2pcache_P2PCacheMgr", "loadLocalM3U8FileToEngine bean : " + bean.toString() + " ,dir : " + dir.getName());
                        }
                        // count now comes from the bean's vvCount, replacing any value parsed from
                        // the playlist name.
                        count = CommonUtils.parseInt(bean.vvCount, 0);
                        vid_qua = dir.getName();
                        if (!TextUtils.isEmpty(vid_qua)) {
                            publishQueue.put(vid_qua, new Pair<>(bean.m3u8Url, new ArrayList<String>()));
                        }
                    }
                }
                //读取缓存文件
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        // Every file that is neither a playlist (.m3u8) nor a .d file counts as a
                        // cached segment.
                        return !TextUtils.isEmpty(s)
                                && !s.endsWith(".m3u8")
                                && !s.endsWith(".d");
                    }
                });
                boolean isAllDownloadFinish = false;
                // vid_qua can be non-empty without a queue entry, for example "_3" when the URL
                // has no vid= and no bean is found; publishWhenReady then finds nothing to
                // publish.
                if (!TextUtils.isEmpty(vid_qua)) {
                    if (files != null && files.length > 0) {
                        if (publishQueue.containsKey(vid_qua)) {
                            List<String> downList = new LinkedList<>();
                            for (File f : files) {
                                downList.add(f.getName());
                            }
                            synchronized (publishQueue) {
                                // Appends rather than replaces, under the publishQueue monitor
                                // that publishToEngine also holds while it hands the list to the
                                // engine and clears it.
                                publishQueue.get(vid_qua).second.addAll(downList);
                            }
                            // The video counts as finished when the number still missing is 0 or
                            // more and below ProxyConfig.maxConnections. With count 100, 97 files
                            // and a maxConnections of 4, the gap is 3, so the result is true; 105
                            // files give -5, so it is false.
                            isAllDownloadFinish = (count - downList.size()) < ProxyConfig.maxConnections
                                    && (count - downList.size()) >= 0;
                            OttLog.debug("pp2pcache_P2PCacheMgr", "loadLocalM3U8FileToEngine vid_qua : " + vid_qua + "(" + count + ")" + " ,downCount : " + downList.size());
                        }
                        // Runs on the scanning thread and may sleep for 3, 6 and 9 seconds while
                        // waiting, so one directory can add up to 18 seconds to the scan.
                        publishWhenReady(vid_qua, isAllDownloadFinish, count);
                    } else {
                        // A directory with no segments leaves nothing to share, so its queue entry
                        // and stored count are dropped.
                        publishQueue.remove(vid_qua);
                        tsCounts.remove(vid_qua);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PCacheMgr", "loadLocalM3U8FileToEngine Exception  " + e.getMessage());
        }
        return false;
    }

    /**
     * Tries up to three times. While ProxyP2pUtil.isAccsReady is false, it calls
     * waitForAccs(false) and sleeps (i + 1) * 3000 ms, that is 3, 6 and 9 seconds, holding the
     * P2PCacheMgr.class monitor, so concurrent waits run one after another. After the third failed
     * check the entry stays queued and this call does not publish it.
     */
    private void publishWhenReady(String vid_qua, boolean isAllDownloadFinish, int count) {
        for (int i = 0; i < 3; i++) {
            if (!ProxyP2pUtil.isAccsReady()) {
                OttLog.debug("pp2pcache_P2PCacheMgr", "publishLocalFileToEngineWaitAccs");
                ProxyP2pUtil.waitForAccs(false);
                synchronized (P2PCacheMgr.class) {//wait accs ready
                    try {
                        long sleepTime = (i + 1) * 3000;
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                publishToEngine(vid_qua, isAllDownloadFinish, count);
                return;
            }
        }
    }

    /**
     * Turns segment file names into runs of consecutive segment numbers, each a map with "start"
     * and "end". Numbers come from parseFileNamePart(1, "no", name), and names without a valid
     * number are skipped. Example: 8, 1, 3, 2, 5, 7 sort to 1, 2, 3, 5, 7, 8 and give the ranges 1
     * to 3, 5 to 5 and 7 to 8.
     */
    private List<HashMap<String, String>> toRangeList(ArrayList<String> files) {
        ArrayList<HashMap<String, String>> params = new ArrayList<>();
        // params holds single-entry maps from the first to the last number of each run; rangeList
        // is the result, empty when no name gives a number.
        List<HashMap<String, String>> rangeList = new ArrayList<>();
        if (files != null && files.size() > 0) {
            try {
                List<Integer> sortList = new ArrayList<>();
                for (String f : files) {
                    int index = CommonUtils.parseInt(
                            P2PCacheUtils.parseFileNamePart(1, "no", f), -1);
                    if (index < 0) {
                        continue;
                    }
                    sortList.add(index);
                }
                if (sortList.size() <= 0) {
                    return rangeList;
                }
                // Sorting lets a run be found by comparing neighbours only.
                Collections.sort(sortList);
                HashMap<String, String> rangeValue = new HashMap<>();
                if (sortList.size() == 1) {
                    rangeValue.put(String.valueOf(sortList.get(0)), String.valueOf(sortList.get(0)));
                    if (!params.contains(rangeValue)) {
                        params.add(rangeValue);
                    }
                } else if (sortList.size() > 1) {
                    // The current run is added to params at the top of each pass and then extended
                    // in place, so params sees the new end through the same map object.
                    rangeValue.put(String.valueOf(sortList.get(0)), String.valueOf(sortList.get(0)));
                    for (int i = 1, sz = sortList.size(); i < sz; i++) {
                        if (!params.contains(rangeValue)) {
                            params.add(rangeValue);
                        }
                        // A gap of exactly 1 extends the run by setting the single entry's value
                        // to the new end. Any other gap, including 0 for a repeated number, opens
                        // a new run, which is skipped when an equal map is already in params. So
                        // 3, 3 gives one range, 3 to 3, but 1, 2, 2 gives 1 to 2 and 2 to 2.
                        if ((sortList.get(i) - sortList.get(i - 1)) == 1) {
                            Iterator<Map.Entry<String, String>> it = rangeValue.entrySet().iterator();
                            // Replacing the value of an existing key is not a structural change,
                            // so it is allowed while the iterator is open.
                            if (it.hasNext() && rangeValue.size() == 1) {
                                Map.Entry<String, String> entry = it.next();
                                rangeValue.put(entry.getKey(), String.valueOf(sortList.get(i)));
                            }
                        } else {
                            rangeValue = new HashMap<>();
                            rangeValue.put(String.valueOf(sortList.get(i)), String.valueOf(sortList.get(i)));
                            if (!params.contains(rangeValue)) {
                                params.add(rangeValue);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception in either phase is only printed; the ranges built so far are still
                // returned.
                e.printStackTrace();
            }
            try {
                for (int i = 0, len = params.size(); i < len; i++) {
                    HashMap<String, String> values = params.get(i);
                    HashMap<String, String> newValues = new HashMap<>();
                    Iterator<Map.Entry<String, String>> it = values.entrySet().iterator();
                    // Converts each single-entry map into the start/end form passed to the engine.
                    if (it.hasNext() && values.size() == 1) {
                        Map.Entry<String, String> entry = it.next();
                        newValues.put("start", entry.getKey());
                        newValues.put("end", entry.getValue());
                        rangeList.add(newValues);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (DebugFlags.verbose) {
                for (int i = 0; i < rangeList.size(); i++) {
                    OttLog.debug("pp2pcache_P2PCacheMgr", " value : " + rangeList.get(i).toString());
                }
            }
        }
        return rangeList;
    }

    /**
     * Builds the extra values sent with every publish: alive_count from
     * P2PUploadCallback.getDeviceCount, and ts_count from tsCounts, where a missing or
     * non-positive count is sent as "0".
     */
    private HashMap buildParams(String vid_qua) {
        HashMap params = new HashMap();
        params.put("alive_count", String.valueOf(P2PUploadCallback.getDeviceCount()));
        int tsNumber = 0;
        if (tsCounts.containsKey(vid_qua)) {
            tsNumber = tsCounts.get(vid_qua);
        }
        params.put("ts_count", String.valueOf(tsNumber > 0 ? tsNumber : 0));
        if (DebugFlags.verbose) {
            OttLog.debug("pp2pcache_P2PCacheMgr", "getParams : " + params.toString());
        }
        return params;
    }

    /**
     * Hands one queued entry to the engine and reports it. The publishQueue monitor is held
     * throughout, so appends from scans or loaders wait until the list has been passed on and
     * cleared. An entry with no files is removed instead; this also happens to a later call that
     * finds the list already cleared by an earlier one.
     */
    private void publishToEngine(String vid_qua, boolean isAllDownloadFinish, int count) {
        try {
            synchronized (publishQueue) {
                if (publishQueue.containsKey(vid_qua)) {
                    Pair<String, ArrayList<String>> values = publishQueue.get(vid_qua);
                    if (values.second.size() <= 0) {
                        publishQueue.remove(vid_qua);
                        tsCounts.remove(vid_qua);
                        return;
                    }
                    OttLog.debug("pp2pcache_P2PCacheMgr", "publishFileToEngine vid_qua : " + vid_qua + " ,isAllDownloadFinish : " + isAllDownloadFinish);
                    // Stored before startWithVid because buildParams, evaluated in its argument
                    // list, reads this value for ts_count.
                    tsCounts.put(vid_qua, count);
                    PP2PEngineManager.getInstance().startWithVid(vid_qua,
                            values.first,
                            values.second,
                            isAllDownloadFinish,
                            toRangeList(values.second),
                            buildParams(vid_qua));
                    // After clearing, the list holds only files added after this publish, so later
                    // publishHourly ranges and later publishToEngine calls cover just those.
                    values.second.clear();
                    // Registers the upload callback that P2PUploadCallback creates or reuses for
                    // this key and saveDir.
                    PP2PEngineManager.getInstance().setUploadCallback(vid_qua, P2PUploadCallback.getOrCreateCallback(vid_qua, saveDir));
                    HashMap<String, String> trackMap = new HashMap<>();
                    StringBuilder builder = new StringBuilder();
                    builder.append("vid:" + vid_qua);
                    builder.append("_pType:" + "0");
                    // The DAO lookup needs exactly two parts: "42_3" gives vid 42 and quality 3,
                    // while a key with any other number of underscores queries with empty strings.
                    String[] split = vid_qua.split("_");
                    CacheBean bean = P2PPushDao.getBean(split != null && split.length == 2 ? split[0] : "", split != null && split.length == 2 ? split[1] : "");
                    // Missing bean fields are reported as empty strings; pType is 0 here and 1 in
                    // publishHourly, which separates the two report paths.
                    trackMap.put("pp2p_cache_upload_from", String.valueOf(bean != null ? bean.isPrepush : ""));
                    trackMap.put("pp2p_cache_dataInfo", String.valueOf(bean != null ? bean.dataInfo : ""));
                    trackMap.put("pp2p_cache_sceneInfo", String.valueOf(bean != null ? bean.sceneInfo : ""));
                    builder.append("_isPublish:" + (bean != null ? bean.isPublish : ""));
                    trackMap.put("pp2p_cache_hot_info", builder.toString());
                    ProxyP2pUtil.report(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99859", trackMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives loader results: onCache passes downloaded files to onCacheMessage, and onEvent
     * forwards removal requests to removeDownloadTask.
     */
    private class CacheListenerImpl implements P2PCacheListener {

        @Override
        public void onCache(String vid, String m3u8Url, List<String> fileNames, boolean isAllDownloadFinish, int count) {
            onCacheMessage(vid, m3u8Url, fileNames, isAllDownloadFinish, count);
        }

        @Override
        public void onEvent(ArrayList<String> params, String vid, boolean isStopDownload) {
            removeDownloadTask(params, vid, isStopDownload);
        }
    }

    /**
     * Republishes every queued key with ranges built from files added since its last
     * publishToEngine, plus fresh parameters. Nothing is sent while the device count is exceeded
     * or background unpublishing is on. Iterating the ConcurrentHashMap entry set tolerates
     * concurrent puts and removes, and each engine call holds the publishQueue monitor so the list
     * is not appended to while its ranges are built.
     */
    public void publishHourly() {
        try {
            if (publishQueue != null && publishQueue.size() > 0) {
                OttLog.debug("pp2pcache_P2PCacheMgr", "publishFileToEngine2Hour bg : " + P2PCacheUtils.unpublishEnabled + " bgunpub : " + P2PCacheUtils.isOnBgUnpublish());
                if (P2PUploadCallback.isDeviceCountExceeded() || P2PCacheUtils.isOnBgUnpublish()) {
                    return;
                }
                Set<Map.Entry<String, Pair<String, ArrayList<String>>>> values = publishQueue.entrySet();
                for (Map.Entry<String, Pair<String, ArrayList<String>>> map : values) {
                    if (map == null || TextUtils.isEmpty(map.getKey())) {
                        continue;
                    }
                    synchronized (publishQueue) {
                        PP2PEngineManager.getInstance().publishWithVid(map.getKey(),
                                toRangeList(map.getValue() != null ? map.getValue().second : null),
                                buildParams(map.getKey()));
                    }
                    HashMap<String, String> trackMap = new HashMap<>();
                    StringBuilder builder = new StringBuilder();
                    builder.append("vid:" + map.getKey());
                    // Reported with only the key and pType 1, without the database fields added by
                    // publishToEngine.
                    builder.append("_pType:" + "1");
                    trackMap.put("pp2p_cache_hot_info", builder.toString());
                    ProxyP2pUtil.report(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99859", trackMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * 加载热门视频
    */
    private void loadHotVideoData() {
        OttLog.debug("pp2pcache_P2PCacheMgr", "loadHotVideoData local_file : " + DebugFlags.localFile);
        // With DebugFlags.localFile set, the hot list is read from a fixed file on external
        // storage instead of the network, one request per line.
        if (DebugFlags.localFile) {
            String fileListPath = "/sdcard/p2pcache_debug.cfg";
            try {
                ArrayList<String> hotM3u8List = new ArrayList<>();
                ArrayList<CacheRequest> entityList = new ArrayList<>();
                hotM3u8List.addAll(P2PCacheUtils.readFileLines(fileListPath));
                for (String url : hotM3u8List) {
                    OttLog.debug("pp2pcache_P2PCacheMgr", "loadHotVideoData test m3u8 url : " + url);
                    // Lines without exactly one underscore are skipped. "abc_120" becomes videoId
                    // abc with vvCount 120, and a non-numeric count gives 0.
                    if (!TextUtils.isEmpty(url) && url.contains("_")) {
                        String[] split = url.split("_");
                        if (split == null || split.length != 2) {
                            continue;
                        }
                        CacheRequest entity = new CacheRequest();
                        entity.videoId = split[0];
                        entity.vvCount = CommonUtils.parseInt(split[1], 0);
                        entityList.add(entity);
                    }
                }
                if (entityList.size() > 0) {
                    loadHotList(entityList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                OttLog.error("pp2pcache_P2PCacheMgr", "loadHotVideoData exception : " + e.getMessage());
            }
        } else {
            loadHotVidFromHttp();
        }
    }

    /**
     * Keys each request as videoId_quality_type, with quality defaulting to "2" and type to "0",
     * so a request with videoId abc and nothing else set gets "abc_2_0". Null requests and empty
     * ids are dropped, and a later request with the same key overwrites the earlier one.
     */
    private Map<String, CacheRequest> toEntityMap(ArrayList<CacheRequest> list) {
        Map<String, CacheRequest> map = new HashMap<>();
        try {
            if (list != null) {
                for (CacheRequest entity : list) {
                    if (entity == null || TextUtils.isEmpty(entity.videoId)) {
                        continue;
                    }
                    String qua = "2";
                    if (!TextUtils.isEmpty(entity.quality)) {
                        qua = entity.quality;
                    }
                    String type = "0";
                    if (!TextUtils.isEmpty(entity.type)) {
                        type = entity.type;
                    }
                    String key = entity.videoId + "_" + qua + "_" + type;
                    map.put(key, entity);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;

    }

    /*
    * 根据vid获取m3u8地址
    * */
    private void loadHotList(ArrayList<CacheRequest> list) {
        // Replaces, rather than merges, the pending list and starts the chain with its first
        // entry. Nothing is loaded when the list is empty or ProxyP2pUtil.isMemOrangeClosed
        // returns true.
        if (list == null || list.size() <= 0) {
            OttLog.debug("pp2pcache_P2PCacheMgr", "loadHotM3U8UrlFromVid no data");
            return;
        }
        if (ProxyP2pUtil.isMemOrangeClosed()) {
            OttLog.debug("pp2pcache_P2PCacheMgr", "getSystemMemOrangeConfigClose no down");
            return;
        }
        // The swap holds this object's lock, the same one loadNextM3u8 and stopLoad take, so
        // neither sees a half-filled map.
        synchronized (this) {
            downloadM3u8List.clear();
            // The LinkedHashMap keeps the order that sortMapByValue returns, and that order
            // decides which video loadNextM3u8 takes first.
            downloadM3u8List.putAll(P2PCacheUtils.sortMapByValue(toEntityMap(list)));
        }
        loadNextM3u8();
    }

    /**
     * Runs the next loadNextM3u8 on the pool instead of inside the upload callback.
     */
    private void scheduleLoadNext() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                loadNextM3u8();
            }
        });
    }

    /**
     * Takes one pending request per call. Once P2PCacheUtils.isSaveCacheFull is true, it drops the
     * whole list and stops. Otherwise the first entry is removed and its key sent through
     * UploadHelper.uploadFiles; the callback looks up the m3u8 URL by the request's videoId and
     * starts a loader. The next call normally comes from onCacheMessage after that loader reports,
     * or from scheduleLoadNext when the lookup returned nothing.
     */
    private synchronized void loadNextM3u8() {
        if (DebugFlags.verbose) {
            OttLog.debug("pp2pcache_P2PCacheMgr",
                    "runLoadM3U8Action mDownloadM3U8List size : " + downloadM3u8List.size() + " ,content : " + downloadM3u8List.toString());
        }
        if (P2PCacheUtils.isSaveCacheFull()) {
            OttLog.debug("pp2pcache_P2PCacheMgr", "runLoadM3U8Action checkSaveCacheIsFull is true");
            downloadM3u8List.clear();
            return;
        }
        try {
            Iterator<Map.Entry<String, CacheRequest>> it = downloadM3u8List.entrySet().iterator();
            // Once stopLoad has set the flag, nothing more is taken, and the else branch does
            // nothing either.
            if (it != null && it.hasNext() && !stopped.get()) {
                final Map.Entry<String, CacheRequest> entry = it.next();
                if (entry == null) {
                    return;
                }
                // Removed before the asynchronous lookup, so a failed lookup does not retry the
                // same video.
                downloadM3u8List.remove(entry.getKey());
                if (TextUtils.isEmpty(entry.getKey())) {
                    return;
                }
                UploadHelper uploadHelper = new UploadHelper();
                List m3u8List = new ArrayList();
                m3u8List.add(entry.getKey());
                uploadHelper.uploadFiles(m3u8List, new UpsLoadCallback() {
                    @Override
                    public void upsLoad(Map<String, String> m3u8List) {
                        try {
                            if (DebugFlags.verbose) {
                                OttLog.debug("pp2pcache_P2PCacheMgr", "upsLoad : m3u8List : " + m3u8List.toString());
                            }
                            // Checked again because stopLoad may run while the lookup is in
                            // flight.
                            if (!stopped.get() && m3u8List != null && m3u8List.size() > 0) {
                                CacheRequest entity = entry != null ? entry.getValue() : null;
                                if (entity == null) {
                                    OttLog.error("pp2pcache_P2PCacheMgr", "upsLoad : entityEntry is null.");
                                    return;
                                }
                                // The URL stored on the request is also the key under which
                                // loadM3u8Task registers the loader in runningTasks.
                                entity.url = m3u8List.get(entity.videoId);
                                if (!TextUtils.isEmpty(entity.url)) {
                                    loadAsync(entity, entity.url, entity.vvCount);
                                } else {
                                    OttLog.error("pp2pcache_P2PCacheMgr", "upsLoad : hotVideoEntity.url is null.");
                                }
                            } else if (!stopped.get() && m3u8List != null && m3u8List.size() == 0) {
                                if (DebugFlags.verbose) {
                                    OttLog.debug("pp2pcache_P2PCacheMgr", "upsLoad : m3u8List no data , request next video. m3u8ListSize : " + downloadM3u8List.size());
                                }
                                // An empty result moves on to the next pending video through the
                                // pool, but only if one is left.
                                if (downloadM3u8List.size() > 0) {
                                    scheduleLoadNext();
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            OttLog.error("pp2pcache_P2PCacheMgr", "runLoadM3U8Action fetchM3U8List exception : " + e.getMessage());
                        }
                    }
                });
            } else {
                // With the list used up and loading not stopped, another batch may be requested
                // from the database.
                if (!stopped.get()) {
                    // continue download
                    String sequenceStr = SystemProperty.getPropertyWithDefault(
                            "debug.proxy.pp2p.cache.sequence", "");
                    // The limit comes from the debug system property when it is set, otherwise
                    // from the cloud config with default 0; an unparsable value also gives 0.
                    int maxCount = CommonUtils.parseInt(TextUtils.isEmpty(sequenceStr) ? CloudConfigWrapper.getStringConfig(
                            "sysplayer.proxy.pp2p.cache.sequence", "0") : sequenceStr, 0);
                    boolean isCanContinueDown = CacheContinueUtil.checkContinueDownload(saveDir);
                    OttLog.debug("pp2pcache_P2PCacheMgr", "runLoadM3U8Action downloadContinue" +
                            " maxCount : " + maxCount + " ," +
                            "sequence : " + taskSequence.get() + " , continueDown : " + isCanContinueDown);
                    // taskSequence starts at 1 and rises by one per loader, so with maxCount 3 a
                    // new batch is requested only while at most one loader has been created since
                    // resetState. maxCount 0 turns continuation off, as does
                    // CacheContinueUtil.checkContinueDownload returning false.
                    if (!stopped.get() && isCanContinueDown && taskSequence.get() < maxCount && maxCount > 0) {
                        loadHotVidFromHttpContinue();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PCacheMgr", "runLoadM3U8Action exception : " + e.getMessage());
        }
    }

    /**
     * Fetches the hot list over the network through P2PHotVidMTop, after giving it the videos
     * already in saveDir through makeExistVideoList; the callback feeds loadHotList.
     */
    private void loadHotVidFromHttp() {
        /*
        *  防止重复请求
        * */
        OttLog.debug("pp2pcache_P2PCacheMgr", "loadHotVidListFromHttp downloading size : " + downloadM3u8List.size());
        if (downloadM3u8List.size() > 0) {
            OttLog.debug("pp2pcache_P2PCacheMgr", "loadHotVidListFromHttp has data downloading");
            return;
        }
        try {
            P2PHotVidMTop hotVidMTop = new P2PHotVidMTop();
            hotVidMTop.makeExistVideoList(saveDir);
            hotVidMTop.requestHotVidInfo(new P2PHotVidMTop.HotVidCallback() {
                @Override
                public void hotVid(ArrayList<CacheRequest> list) {
                    OttLog.debug("pp2pcache_P2PCacheMgr", "loadHotVidListFromHttp httpHotList : " + (list != null ? list.size() : "no data"));
                    loadHotList(list);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PCacheMgr", "loadHotVidListFromHttp Exception : " + e.getMessage());
        }
    }

    /**
     * Gets the next batch from the database through makeHotVidListFromDb instead of the network,
     * again feeding loadHotList; it is reached only from loadNextM3u8 once the pending list is
     * empty.
     */
    private void loadHotVidFromHttpContinue() {
        OttLog.debug("pp2pcache_P2PCacheMgr", "loadHotVidListFromHttpContinue size : " + downloadM3u8List.size());
        // 防止重复请求
        if (downloadM3u8List.size() > 0) {
            OttLog.debug("pp2pcache_P2PCacheMgr", "loadHotVidListFromHttpContinue has data downloading");
            return;
        }
        try {
            P2PHotVidMTop.makeHotVidListFromDb(new P2PHotVidMTop.HotVidCallback() {
                @Override
                public void hotVid(ArrayList<CacheRequest> list) {
                    OttLog.debug("pp2pcache_P2PCacheMgr", "loadHotVidListFromHttpContinue httpHotList : " + (list != null ? list.size() : "no data"));
                    loadHotList(list);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PCacheMgr", "loadHotVidListFromHttpContinue Exception : " + e.getMessage());
        }
    }

    /*
    *  根据m3u8地址解析下载视频切片地址
    */
    private class LoadRun implements Runnable {
        private String loadUrl;
        private long hot;
        private CacheRequest entity;

        public LoadRun(CacheRequest entity, String loadUrl, long hot) {
            this.loadUrl = loadUrl;
            this.hot = hot;
            this.entity = entity;
        }

        @Override
        public void run() {
            // Checks interruption and the stopped flag again on the pool thread, since stopLoad
            // can run between scheduling and execution.
            if (!Thread.interrupted()) {
                if (!stopped.get()) {
                    loadM3u8Task(entity, loadUrl, hot);
                }
            }
        }

    }

    ;

    private void loadAsync(CacheRequest entity, String url, long hot) {
        // hot carries the request's vvCount through to the loader's setup.
        P2PThreadPool.execute(new LoadRun(entity, url, hot));
    }

    private void loadM3u8Task(CacheRequest entity, String loadUrl, long hot) {
        if (!stopped.get()) {
            if (DebugFlags.verbose) {
                OttLog.debug("pp2pcache_P2PCacheMgr", "loadM3U8Action loadUrl : " + loadUrl + " ,hot : " + hot);
            }
            // getAndIncrement gives each loader a distinct number, starting from 1 after
            // resetState; the rising value also drives the continuation limit in loadNextM3u8.
            P2PTsCacheLoader loader = new P2PTsCacheLoader(taskSequence.getAndIncrement());
            // Registered under its URL before setup, so stopLoad can reach it and onCacheMessage
            // can remove it by the same URL when it reports.
            runningTasks.put(loadUrl, loader);
            loader.setup(loadUrl, hot, new CacheListenerImpl());
            loader.initCache(saveDir);
            // The playlist is fetched only when the loader allows it after initCache.
            if (loader.isLoadTsEnabled()) {
                loader.loadM3u8(entity);
            }
        }
    }

    /*
    * 开始保存录制的ts文件
    */

    public void playingStartAsync(final String vid, final String qua, final String m3u8, final int count) {
        // Moves recorder setup, which includes writing its playlist, off the caller's thread.
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                playingStart(vid, qua, m3u8, count);
            }
        });
    }

    public void playingStart(String vid, String qua, String m3u8, int count) {
        // Creates the recorder for a playing video once per vid_qua; later calls for the same key
        // are ignored. A P2PTsCacheSaver is tried first. If it fails to initialise, it is cleared
        // and a P2PSaveDestroyTsData is tried, and only an initialised recorder is stored, after
        // its playlist is written.
        try {
            // Joined with "_", giving the same key format as publishQueue, for example "42_3".
            String vid_qua = vid + "_" + qua;
            OttLog.debug("pp2pcache_P2PCacheMgr", "playingStart vid_qua : " + vid_qua);
            synchronized (savingTsData) {
                if (!TextUtils.isEmpty(vid_qua)) {
                    if (!savingTsData.containsKey(vid_qua)) {
                        final SaveTsData data = new P2PTsCacheSaver(vid, qua, m3u8, count, 0,
                                saveDir);
                        if (data.isInit()) {
                            data.saveM3U8ToLocal();
                            savingTsData.put(vid_qua, data);
                        } else {
                            data.clear();
                            final SaveTsData destroyData = new P2PSaveDestroyTsData(vid, qua, m3u8, count, 0,
                                    saveDir);
                            if (destroyData.isInit()) {
                                destroyData.saveM3U8ToLocal();
                                savingTsData.put(vid_qua, destroyData);
                            } else {
                                destroyData.clear();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PCacheMgr", "playingStart exception : " + e.getMessage());
        }
    }

    /*
    *  根据指定vid, qua保存ts视频切片
    *  @param vid 电影ID
    *  @param qua 清晰度
    *  @param tsFile 需要保存的ts视频切片
    */
    public boolean playingSave(String vid, String qua, TsMemoryFile tsFile) {
        boolean isSaveSuccess = false;
        // Returns true only when a recorder exists for the key, is initialised and its saveTs
        // succeeds; any exception gives false.
        try {
            String vid_qua = vid + "_" + qua;
            synchronized (savingTsData) {
                if (!TextUtils.isEmpty(vid_qua) && savingTsData.containsKey(vid_qua)) {
                    SaveTsData data = savingTsData.get(vid_qua);
                    if (data != null && data.isInit()) {
                        isSaveSuccess = data.saveTs(tsFile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PCacheMgr", "playingSave exception : " + e.getMessage());
        }
        if (DebugFlags.verbose) {
            OttLog.debug("pp2pcache_P2PCacheMgr", "playingSave vid_qua : " + vid + "_" + qua + " , saveIsSuccess : " + isSaveSuccess);
        }
        return isSaveSuccess;
    }

    /*
    * 发布ts切片到p2p
    * */
    public void playingFileToEngineAsync(String vid, String qua) {
        try {
            // Schedules the publish only if a recorder is registered for the key; the check holds
            // the savingTsData monitor, but the publish itself runs later on the pool.
            String vid_qua = vid + "_" + qua;
            synchronized (savingTsData) {
                if (savingTsData.containsKey(vid_qua)) {
                    P2PThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            playingFileToEngine(vid, qua);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scan as loadLocalM3u8Files, restricted to the directory named vid_qua. Its key,
     * parseKey, comes from the playlist URL or the database, just as in that scan.
     */
    public boolean playingFileToEngine(String vid, String qua) {
        try {
            // Resolves the directory the same way isSaveDirReady does.
            if (saveDir == null) {
                saveDir = StorageUtils.getIndividualCacheDirectory(AppContext.context);
            }
            if (saveDir == null || !saveDir.exists()) {
                OttLog.error("pp2pcache_P2PCacheMgr", "playingFileToEngine mSaveDir == null ");
                return false;
            }
            File[] dirs = saveDir.listFiles();
            if (dirs == null || dirs.length <= 0) {
                OttLog.error("pp2pcache_P2PCacheMgr", "playingFileToEngine dirs == null ");
                return false;
            }
            OttLog.debug("pp2pcache_P2PCacheMgr", "playingFileToEngine  enter.");
            String vid_qua = vid + "_" + qua;
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                boolean isUsedDb = false;
                String parseKey = "";
                int count = 0;
                // Only the directory whose name equals vid_qua is processed; all others are passed
                // over.
                if (vid_qua.equals(dir.getName())) {
                    File[] m3u8Files = dir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            return !TextUtils.isEmpty(s) && s.endsWith(".m3u8");
                        }
                    });
                    if (m3u8Files != null && m3u8Files.length > 0) {
                        if (DebugFlags.detailed) {
                            OttLog.debug("pp2pcache_P2PCacheMgr", "playingFileToEngine m3u8File : " + m3u8Files.length);
                        }
                        String countParam = P2PCacheUtils.parseFileNamePart(2, "count", m3u8Files[0].getName());
                        count = CommonUtils.parseInt(countParam, 0);
                        ArrayList<String> strList = P2PCacheUtils.readFileLines(m3u8Files[0].getAbsolutePath());
                        if (strList != null && strList.size() > 0) {
                            String str = strList.get(0);
                            if (DebugFlags.verbose) {
                                OttLog.debug("pp2pcache_P2PCacheMgr", "decode before str : " + str + "\n");
                            }
                            String decodeStr = null;
                            if (!TextUtils.isEmpty(str) && str.startsWith("http://")) {
                                decodeStr = str;
                            } else {
                                if (TextUtils.isEmpty(str)) {
                                    str = "";
                                }
                                decodeStr = M3u8Utils.decode(str);
                            }
                            if (DebugFlags.verbose) {
                                OttLog.debug("pp2pcache_P2PCacheMgr", "decode after decodeStr : " + decodeStr);
                            }
                            if (TextUtils.isEmpty(decodeStr) || !decodeStr.startsWith("http://")) {
                                isUsedDb = true;
                            } else {
                                String parseVid = CommonUtils.extractParam(decodeStr, "vid=", "&", true);
                                String parseQua = CommonUtils.extractParam(decodeStr, "&type=", "&", true);
                                if (TextUtils.isEmpty(parseQua)) {
                                    parseQua = PUtilsUrl.getUrlType(decodeStr);
                                }
                                // Taken from the URL, so it can differ from the directory name
                                // vid_qua it was found under.
                                parseKey = parseVid + "_" + parseQua;
                                if (TextUtils.isEmpty(parseVid)) {
                                    isUsedDb = true;
                                } else {
                                    publishQueue.put(parseKey, new Pair<>(decodeStr, new ArrayList<String>()));
                                }
                            }
                        } else {
                            isUsedDb = true;
                        }
                    } else {
                        isUsedDb = true;
                    }
                    //读取数据库文件
                    if (isUsedDb) {
                        CacheBean bean = P2PPushDao.getBeanByVideoId(dir.getName());
                        if (bean != null) {
                            if (DebugFlags.verbose) {
                                OttLog.debug("pp2pcache_P2PCacheMgr", "loadLocalM3U8FileToEngine bean : " + bean.m3u8Url + " ,dir : " + dir.getName());
                            }
                            count = CommonUtils.parseInt(bean.vvCount, 0);
                            // The database fallback keys the entry by the directory name.
                            parseKey = dir.getName();
                            if (!TextUtils.isEmpty(parseKey)) {
                                publishQueue.put(parseKey, new Pair<>(bean.m3u8Url, new ArrayList<String>()));
                            }
                        }
                    }
                    //读取缓存文件
                    File[] files = dir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            return !TextUtils.isEmpty(s)
                                    && !s.endsWith(".m3u8")
                                    && !s.endsWith(".d");
                        }
                    });
                    boolean isAllDownloadFinish = false;
                    // With no key from either source, nothing is queued or published.
                    if (TextUtils.isEmpty(parseKey)) {
                        if (DebugFlags.detailed) {
                            OttLog.debug("pp2pcache_P2PCacheMgr", "playingFileToEngine vid_qua is null");
                        }
                    } else {
                        if (publishQueue.containsKey(parseKey)) {
                            List<String> downList = new LinkedList<>();
                            for (File f : files) {
                                downList.add(f.getName());
                            }
                            synchronized (publishQueue) {
                                publishQueue.get(parseKey).second.addAll(downList);
                            }
                            isAllDownloadFinish = (count - downList.size()) < ProxyConfig.maxConnections
                                    && (count - downList.size()) >= 0;
                            OttLog.debug("pp2pcache_P2PCacheMgr", "playingFileToEngine vid_qua : " + parseKey + "(" + count + ")" + " ,downCount : " + downList.size());
                        }
                        // Also called when the directory has no segments; publishToEngine then
                        // removes such an entry because its list is empty.
                        publishWhenReady(parseKey, isAllDownloadFinish, count);
                    }
                }
            }
            // Also true when no directory matched vid_qua.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PCacheMgr", "playingFileToEngine Exception  " + e.getMessage());
        }
        return false;
    }

    /*
    * 停止录制
    */
    public void playingClear(final String vid, final String qua) {
        try {
            // Stops recording for the key. On the pool it then rescans every cache directory so
            // the recorded segments get published, and afterwards calls deleteM3U8File on the
            // removed recorder.
            String vid_qua = vid + "_" + qua;
            OttLog.debug("pp2pcache_P2PCacheMgr", "playingClear vid_qua : " + vid_qua);
            synchronized (savingTsData) {
                if (!TextUtils.isEmpty(vid_qua) && savingTsData.containsKey(vid_qua)) {
                    final SaveTsData tsData = savingTsData.remove(vid_qua);
                    P2PThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The rescan runs before deleteM3U8File is called, so it sees the
                            // directory as the recorder left it.
                            loadLocalM3u8Files();
                            if (tsData != null) {
                                tsData.deleteM3U8File();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PCacheMgr", "playingClear exception : " + e.getMessage());
        }
    }

    /*
    * 提供Ts视频文件
    */
    public IP2p.ITsData getTsData2(String vid, String qua, int no, String m3u8Url) {
        IP2p.ITsData data = null;
        // Serves one segment by number through the shared upload callback for vid_qua, created on
        // first use with saveDir; an empty vid or any exception gives null.
        if (!TextUtils.isEmpty(vid)) {
            try {
                data = P2PUploadCallback.getOrCreateSharedCallback(vid + "_" + qua, saveDir).getTsData(no, m3u8Url, "", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    public void releaseTsCache(String vid, String qua) {
        // Drops the shared callback that getTsData2 created for this key.
        P2PUploadCallback.removeSharedCallback(vid + "_" + qua);
    }

    /*
    * 停止下载
    */
    public void stopLoad() {
        // Sets stopped first, so the upload callback, LoadRun and loadNextM3u8 stop starting new
        // work; then it clears the pending list under this object's lock and calls stop2 on each
        // running loader. runningTasks is not emptied here; resetState and onCacheMessage remove
        // entries. The flag stays set until start runs resetState.
        OttLog.debug("pp2pcache_P2PCacheMgr", "stopLoad mRunningTaskList size : " + runningTasks.size());
        try {
            stopped.set(true);
            synchronized (this) {
                downloadM3u8List.clear();
            }
            try {
                // Iterating the ConcurrentHashMap tolerates onCacheMessage removing loaders at the
                // same time.
                Iterator<Map.Entry<String, P2PTsCacheLoader>> it = runningTasks.entrySet().iterator();
                for (; it.hasNext(); ) {
                    Map.Entry<String, P2PTsCacheLoader> entry = it.next();
                    entry.getValue().stop2();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeDownloadTask(ArrayList<String> params, String vid, boolean isStopDownload) {
        // Handles a loader's event. It optionally stops all loading, then, for each file name in
        // params whose key is queued, removes that key from publishQueue and tsCounts and stops it
        // in the engine and in the upload callbacks. A null params does nothing at all, not even
        // the stop.
        OttLog.debug("pp2pcache_P2PCacheMgr", "removeDownloadTask isStopDownload : " + isStopDownload);
        if (params != null) {
            if (isStopDownload) {
                stopLoad();
            }
            try {
                for (int i = 0, len = params.size(); i < len; i++) {
                    String param = params.get(i);
                    // Built from the name's "vid" and "quality" parts joined by "_", matching
                    // publishQueue keys such as "42_3"; a name that gives no queued key is
                    // ignored.
                    String vid_qua = P2PCacheUtils.parseFileNamePart(0, "vid", param) + "_" +
                            P2PCacheUtils.parseFileNamePart(0, "quality", param);//vid, qua
                    if (!TextUtils.isEmpty(vid_qua) && publishQueue.containsKey(vid_qua)) {
                        publishQueue.remove(vid_qua);
                        tsCounts.remove(vid_qua);
                        PP2PEngineManager.getInstance().stopWithVid(vid_qua);
                        P2PUploadCallback.removeCallback(vid_qua);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when a loader reports its downloaded files. The quality is taken from the URL's
     * "&type=" value or from PUtilsUrl.getUrlType, so vid 42 with a URL containing &type=3 gives
     * "42_3". The files are appended to that queue entry, which is created with this URL if
     * missing, and then published. After that the loader is dropped from runningTasks by its URL
     * and the next pending request is started. The method is synchronized on this, the lock
     * loadNextM3u8 re-enters.
     */
    private synchronized void onCacheMessage(String vid, String m3u8Url, List<String> downList, boolean isAllDownloadFinish, int count) {
        try {
            String parseQua = CommonUtils.extractParam(m3u8Url, "&type=", "&", true);
            if (TextUtils.isEmpty(parseQua)) {
                parseQua = PUtilsUrl.getUrlType(m3u8Url);
            }
            String vid_qua = vid + "_" + parseQua;
            OttLog.debug("pp2pcache_P2PCacheMgr", "cacheMessage vid_qua : " + vid_qua + " ,isAllDownloadFinish :  " + isAllDownloadFinish);
            if (!TextUtils.isEmpty(vid_qua)) {
                synchronized (publishQueue) {
                    // An existing entry keeps its original URL; only the new files are added to
                    // it.
                    if (!publishQueue.containsKey(vid_qua)) {
                        publishQueue.put(vid_qua, new Pair<String, ArrayList<String>>(m3u8Url, new ArrayList<String>()));
                    }
                    if (publishQueue.get(vid_qua) == null) {
                        publishQueue.put(vid_qua, new Pair<String, ArrayList<String>>(m3u8Url, new ArrayList<String>()));
                    }
                    publishQueue.get(vid_qua).second.addAll(downList);
                }
                // Can sleep up to 3 + 6 + 9 seconds while this object's lock is held, during which
                // loadHotList, loadNextM3u8 and stopLoad's clearing of the list wait.
                publishWhenReady(vid_qua, isAllDownloadFinish, count);
            }
            //从正在下载的列表中移除
            runningTasks.remove(m3u8Url);
            loadNextM3u8();
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PCacheMgr", "cacheMessage exception : " + e.getMessage());
        }
    }

}
