/*
 * Asks a remote mtop API for hot and pushed videos, stores the answer in the P2P cache database
 * and tells a HotVidCallback which videos to pre-cache. makeExistVideoList fills existVideos from
 * the cache directory, and requestHotVidInfo reports those videos with device fields.
 * HotListFinishListener parses the response into a hot list and a push list, then a pool thread
 * saves both and dispatches one of them. dispatchHotVid passes the server push list unchanged, or
 * draws a client-side weighted pick from the hot list. The static side answers whether a playing
 * video is hot: initHotVideo looks the vid up in rows stored under the current date key, and
 * fetches a new list when that date has no rows yet.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.ContentValues;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.P2pWrapper;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.PUtils.PUtilsUrl;
import com.calbetra.m3u8Proxy.dao.P2PCacheDao;
import com.calbetra.m3u8Proxy.file.ServerCtlDiskUsage;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UtWrapper;
import com.deviceinfo.sdk.uuid.util.UuidProvider;
import com.ut.device.UTDevice;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PHotVidMTop {
    private static final String TAG = "pp2pcache_P2PHotVidMTop";

    /**
     * Written only by the pool task started in initHotVideo and read by isHotVideo, so it holds
     * the verdict for the most recent URL checked, shared by all instances.
     */
    private static AtomicBoolean vidIsHotVideo = new AtomicBoolean(false);
    /**
     * Set in requestHotVidInfo and cleared in HotListFinishListener.onFinished, or when building
     * the request throws; while it is true, further requestHotVidInfo calls return at once.
     */
    public AtomicBoolean requesting = new AtomicBoolean(false);
    /**
     * Static and set on each dispatch by dispatchHotVid; starts at 1, so isHotVidEnabled reports
     * true before any response has been handled.
     */
    private static int serverControlMode = 1; // 0:客户端控制; 1:云端控制

    /**
     * Decremented before each use, so the first pushed entry in the process gets 100000999, the
     * next 100000998, and so on across all responses.
     */
    private static long pushIdCounter = 100001000; //手动推送的CacheRequest id
    /**
     * Overwritten by getRequestCount on every request, before the response that it caps is parsed.
     */
    private static int pushMaxCount = 20; // 推送列表最大数量

    /**
     * Replaced on every accepted request; it is null for refreshes started by realRequestHotVid,
     * and then nothing is reported or called back.
     */
    private HotVidCallback hotVidCallback;
    /**
     * Maps a normalized vid to the quality parsed from its playlist name; it feeds the request
     * report and the push-list filter in checkValidVid.
     */
    private Map<String, String> existVideos = new TreeMap<String, String>(); //当前已经缓存的vid
    
    /**
     * Ranks cached videos by how many entries their cache directory holds, and keeps the top
     * getHotUploadCount of them in existVideos.
     */
    public void makeExistVideoList(File rootDir) {
        try {
        	// A null argument falls back to the app's individual cache directory; only a missing
        	// directory ends the scan.
        	if (rootDir == null) {
        	    rootDir = StorageUtils.getIndividualCacheDirectory(AppContext.context);
        	}

            if (rootDir == null || !rootDir.exists()) {
                OttLog.error(TAG, "makeExistVideoList rootDir is null.");
                return;
            }

            // An empty or unreadable root returns before existVideos is cleared, so its earlier
            // contents stay in place.
            File[] fileList = rootDir.listFiles();
            if (fileList == null || fileList.length <= 0) {
                OttLog.error(TAG, "makeExistVideoList rootDir no data.");
                return;
            }

            File file = null;
            File[] fileChild = null;
            String vid = null;
            String qua = null;
            String reg = null;
            
            Map<String, Integer> existMap = new TreeMap<String, Integer>();
            Map<String, String> quaMap = new HashMap<String, String>();
            int num = 0;
            for (int i = 0; i < fileList.length; i++) {
                file = fileList[i];
                if (file != null) {
                	// listFiles returns null for plain files, so only subdirectories that hold a
                	// .m3u8 name reach the parsing step.
                	fileChild = file.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return !TextUtils.isEmpty(name) && name.endsWith(".m3u8");
						}
					});
                	
                	if (fileChild != null && fileChild.length > 0) {
                    	// Only the first matching playlist is parsed, and listFiles gives no
                    	// defined order, so a directory with several playlists yields whichever is
                    	// listed first.
                    	reg = fileChild[0].getName();
                    } else {
                        reg = "";
                    }
                	
                    if (!TextUtils.isEmpty(reg)) {
                    	String[] list = file.list();
                        vid = CommonUtils.normalizeVid(P2PCacheUtils.parseFileNamePart(2, "vid", reg));
                        qua = P2PCacheUtils.parseFileNamePart(2, "quality", reg);
                        // The count covers every entry in the directory, the playlist included; a
                        // playlist with 40 segments beside it counts as 41.
                        num = list == null ? 0 : list.length;
                        
                        if (!TextUtils.isEmpty(vid)) {
                            // A vid found in several directories keeps its largest count, while
                            // quaMap keeps the quality of the last such directory scanned.
                            if (existMap.containsKey(vid)) {
                                int exist = existMap.get(vid);
                                if (num > exist) {
                                    existMap.put(vid, num);
                                }
                            } else {
                                existMap.put(vid, num);
                            }
                            
                            quaMap.put(vid, qua);
                        }
                    }
                }
            }
            
            List<Map.Entry<String, Integer>> infoIds = new ArrayList<Map.Entry<String, Integer>>(existMap.entrySet());
            // Sorts by count, largest first; Collections.sort is stable, so ties keep the
            // TreeMap's vid order.
            Collections.sort(infoIds, new Comparator<Map.Entry<String, Integer>>() {
                @Override
                public int compare(Map.Entry<String, Integer> o1,
                        Map.Entry<String, Integer> o2) {
                    return o2.getValue().compareTo(o1.getValue());
                }
            });

            // Cleared only after a full scan, so a failure earlier in the method leaves the
            // previous list unchanged.
            existVideos.clear();

            int maxlen = P2PCacheUtils.getHotUploadCount();

            // For example, 12 ranked vids with an upload limit of 5 keep the five largest counts.
            int length = infoIds.size() > maxlen ? maxlen : infoIds.size();
            for (int i = 0; i < length; i++) {
                vid = infoIds.get(i).getKey();
                if (quaMap.containsKey(vid)) {
                    qua = quaMap.get(vid);
                    existVideos.put(vid, qua);
                }
            }
            
            if (DebugFlags.debugLog) {
                OttLog.debug(TAG, "makeExistVideoList list : " + existVideos.toString()); 
            }

        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error(TAG, "makeExistVideoList exception : " + e.getMessage());
        }
    }

    /**
     * 对服务器推荐的视频进行校验,清理无效数据
     * @param list
     */
    private void checkValidVid(ArrayList<CacheRequest> list) {
        try {
            if(list == null || list.size() <= 0){
                OttLog.error(TAG, "checkValidVid list is null.");
                return;
            }

            if (DebugFlags.debugLog) {
                OttLog.debug(TAG, "checkValidVid before list size : " + list.size()); 
            }

             // 检查是否打开校验功能的开关
            if ("true".equals(CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.hot.check.valid", "false"))) {
                ArrayList<CacheRequest> listFinal = new ArrayList<CacheRequest>();
                for (CacheRequest request : list) {
                    if (request != null && !TextUtils.isEmpty(request.videoId)) {
                        if (!P2PCacheUtils.containsKeyInMap(request.videoId, existVideos)) {
                            listFinal.add(request);
                        }
                    }
                }
                
                // The list is rewritten in place, not swapped, because the listener keeps using
                // its own pushList reference after this call.
                list.clear();
                list.addAll(listFinal);

                if (DebugFlags.debugLog) {
                    OttLog.debug(TAG, "checkValidVid after list : " + list.size()); 
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a custom domain only in debug-env builds whose debug property is "prepare"; an empty
     * result means the builder keeps its default domain.
     */
    private String getMtopEnv() {
        String env = "";
        if (DebugFlags.debugEnv) {
            env = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.mtop.env", "");
            OttLog.debug(TAG, "setMtopEvn env : " + env);
            if ("prepare".equals(env)) {
                env = "acs-prepare.example";
            } else {
                env = "";
            }
        }

        return env;
    }

    // 服务器通知或者客户端缓存事件上传,通知客户端如何对TOP视频进行缓存;
    public void requestHotVidInfo(HotVidCallback callback) {
        try {
            // A call made while a request is in flight is dropped with its callback, and that
            // callback is never invoked.
            if (requesting.get()) {
                return;
            }

            requesting.set(true);
            hotVidCallback = callback;

            MtopOttHotListInfoRequest request = new MtopOttHotListInfoRequest();
            // getRequestCount also refreshes pushMaxCount, which the response listener later uses
            // to cap the push list.
            request.count = getRequestCount();
            // The report lists the videos in existVideos, so makeExistVideoList has to run on this
            // instance first; otherwise no videoList field is sent.
            request.params = buildReportJson(P2PCacheUtils.buildTsRegionBeans(existVideos));
            if (DebugFlags.debugLog) {
                OttLog.debug(TAG, "tryGetHotVidInfo : " + request.params);
            }

            Mtop mtop = Mtop.instance("INNER", AppContext.context);
            MtopBuilder mdoBuilder = mtop.build(request, null);
            if (DebugFlags.debugEnv) {
                String env = getMtopEnv();
                if (!TextUtils.isEmpty(env)) {
                    mdoBuilder.setCustomDomain(env);
                }
            }

            // The listener is an inner class, so it clears this instance's requesting flag and
            // dispatches to this instance's callback.
            mdoBuilder.addListener(new HotListFinishListener());
            mdoBuilder.asyncRequest();

        } catch (Exception e) {
            e.printStackTrace();
            // Without this reset the flag would stay set, because the listener never runs when
            // building the request fails, and later requests would be ignored.
            requesting.set(false);
        }
    }

    /**
     * A debug property overrides the cloud config; an unparsable debug value falls back to 3, so
     * "abc" gives 3 for both the request count and pushMaxCount.
     */
    private int getRequestCount() {
        String valueCacheCount = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.count", "");
        int requestCount = TextUtils.isEmpty(valueCacheCount) ? CloudConfigWrapper.getIntConfig("proxy.pp2p.cache.count", ProxyConfig.queueSize) : CommonUtils.parseInt(valueCacheCount, 3);
        
        String valuePushMaxCount = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.pushcnt", "");
        pushMaxCount = TextUtils.isEmpty(valuePushMaxCount) ? CloudConfigWrapper.getIntConfig("proxy.pp2p.cache.pushcnt", 20) : CommonUtils.parseInt(valuePushMaxCount, 3);

        return requestCount;
    }

    /**
     * Runs on the P2P pool; both lists are stored under the current date before dispatch, so later
     * findHotVideo checks see rows for today.
     */
    private void dispatchHotVidAsync(final ArrayList<CacheRequest> clientControlList, final ArrayList<CacheRequest> serverControlList,
            final long totalCount) {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    saveDataToDB(clientControlList);
                    saveDataToDB(serverControlList);
                    dispatchHotVid(clientControlList, totalCount, serverControlList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Under svrctl "1" (the cloud default), a non-empty push list wins and the hot list is
     * ignored; "0" always uses the client pick; any other value dispatches nothing and leaves
     * serverControlMode unchanged.
     */
    private void dispatchHotVid(ArrayList<CacheRequest> list, long totalCount, ArrayList<CacheRequest> listServer) {
    	try {
            String serverControlValue = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.hot.svrctl", "");
            if (TextUtils.isEmpty(serverControlValue)) {
                serverControlValue = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.hot.svrctl", "1");
            }
            
            if ("1".equals(serverControlValue)) {
                if (listServer != null && listServer.size() > 0) {
                    serverControlMode = 1;
                    makeHotVidListByServer(listServer, 0);
                } else {
                    serverControlMode = 0;
                    notifyHotVidByClient(list, totalCount);
                }
            } else if ("0".equals(serverControlValue)) {
                serverControlMode = 0;
                notifyHotVidByClient(list, totalCount);
            }    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Hands the server's push list to the callback unchanged after recording its vids with
     * ServerCtlDiskUsage; the summary and the vid list skip null entries and entries without a
     * vid.
     */
    private void makeHotVidListByServer(ArrayList<CacheRequest> list, long totalCount) {
          if (DebugFlags.debugLog) {
                OttLog.debug(TAG, "makeHotVidListByServer content  : " + P2PCacheUtils.describeList(list));
          }

          try {
            final StringBuilder sb = new StringBuilder();
            final ArrayList<String> listSvr = new ArrayList<String>();
            for (CacheRequest request : list) {
                if (request != null && !TextUtils.isEmpty(request.videoId)) {
                    sb.append("vid:")
                        .append(request.videoId)
                        .append("_qua:")
                        .append(request.quality)
                        .append("_dataInfo:")
                        .append(request.dataInfo)
                        .append("_sceneInfo:")
                        .append(request.sceneInfo).append(";");
                    listSvr.add(request.videoId);
                }
            }

            // The push list is recorded even when no callback is registered, so background
            // refreshes still update it.
            ServerCtlDiskUsage.setPushList(listSvr);

            if (hotVidCallback != null) {

                // Tagged hottype 2 to tell server-pushed dispatches apart from the client picks
                // tagged 1.
                sb.append("hottype:")
                    .append("2");

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("pp2p_cache_hot_info", sb.toString());
                    ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99861", map);

                hotVidCallback.hotVid(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Uses an unshuffled draw, so the same device and the same hot list produce the same picks on
     * every call.
     */
    private void notifyHotVidByClient(ArrayList<CacheRequest> list, long totalCount) {
        try {
            ArrayList<CacheRequest> listHotVid = P2PHotVidMTop.makeHotVidList(list, totalCount, false);
            if (hotVidCallback != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("hottype:")
                    .append("1");

                sb.append("_hotVidInfo:")
                    .append(listHotVid.toString());

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("pp2p_cache_hot_info", sb.toString());
                ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99861", map);
                
                hotVidCallback.hotVid(listHotVid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the candidate list from rows stored under the current date key, with unparsable
     * counts read as 0, and draws a shuffled pick; nothing is reported or called back when no rows
     * exist.
     */
    public static void makeHotVidListFromDb(HotVidCallback callback) {
        try {
            long totalCount = 0;
            ArrayList<CacheRequest> list = new ArrayList<CacheRequest>();
            List<CacheBean> cacheList = P2PCacheDao.getBeansByDate(ProxyConfig.defaultValue);
            
            if(cacheList != null && cacheList.size() > 0){
                int size = cacheList.size();
                for(int i = 0; i < size; i++) {
                    CacheRequest cache = new CacheRequest();
                     CacheBean bean = cacheList.get(i);
                    cache.videoId = bean.videoId;
                    cache.vvCount = CommonUtils.parseLong(bean.vvCount, 0L);
                    cache.dataInfo = bean.dataInfo;
                    cache.sceneInfo = bean.sceneInfo;

                    // The summed counts become the modulus of each draw in makeHotVidList.
                    totalCount += cache.vvCount;
                    list.add(cache);
                }

                ArrayList<CacheRequest> listHotVid = P2PHotVidMTop.makeHotVidList(list, totalCount, true);
                if (callback != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("hottype:")
                        .append("1");
                        
                    sb.append("_hotVidInfo:")
                        .append(listHotVid.toString());
                        
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("pp2p_cache_hot_info", sb.toString());
                    ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99866", map);            

                    callback.hotVid(listHotVid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 客户端根据当前所有缓存的vv数据,进行统一计算得到热VV视频列表
    public static ArrayList<CacheRequest> makeHotVidList(ArrayList<CacheRequest> list, long totalCount, boolean isSort) {
        // Makes up to three weighted draws; each draw takes a seed modulo totalCount and subtracts
        // each entry's vvCount in order until the remainder is zero or less. With weights 5, 3, 2
        // and totalCount 10, draw 6 goes 6-5=1, then 1-3=-2, and picks index 1; draws 0 to 5 pick
        // index 0, 6 to 8 pick index 1, and 9 picks index 2.
        ArrayList<CacheRequest> listHot = new ArrayList<CacheRequest>();
        try {
            long total = 0;
            if (list != null && list.size() > 0) {
                if (DebugFlags.debugLog) {
                    P2PCacheUtils.logLongMessage(TAG, "makeHotVidListByClient content  : " + P2PCacheUtils.describeList(list));
                    OttLog.debug(TAG, "makeHotVidListByClient size : " + list.size() + " ,totalCount : " + totalCount);
                }
                // deviceId
                String unionId = UTDevice.getUtdid(AppContext.context);
                if (TextUtils.isEmpty(unionId)){
                    unionId = UUID.randomUUID().toString();
                }
                                
                if (TextUtils.isEmpty(unionId)) {
                    unionId = "OTT_PROXY_PP2P_CACHE_UTID";
                } 
                                
                Random r = new Random(System.currentTimeMillis());
                // Without isSort the seed is only the hash code, which fixes the pick per device;
                // with it, a random long is added, and the sum may wrap around.
                long  expression = isSort ? (unionId.hashCode() + r.nextLong()) : unionId.hashCode();
                // A totalCount of 0, for example when every weight is 0, throws
                // ArithmeticException, which is caught, and an empty list is returned. Math.abs of
                // Long.MIN_VALUE stays negative, and a negative draw picks index 0.
                total = Math.abs(expression) % totalCount;
                if (DebugFlags.debugLog) {
                    OttLog.debug(TAG, "makeHotVidListByClient total : " + total);
                }

                int size = list.size();
                for (int i = 0; i < size; i++) {
                    // If the weights sum to less than totalCount, a draw can run past the last
                    // entry, and that pass adds nothing.
                    total -= list.get(i).vvCount;
                    if (total <= 0) {
                        listHot.add(list.get(i));
                        OttLog.debug(TAG, "makeHotVidListByClient total(" + i + ")");
                        break;
                    }
                }
                
                String another = UuidProvider.getUuid();
                if (TextUtils.isEmpty(another)) {
                    another = "OTT_PROXY_PP2P_CACHE_UUID";
                }
                
                expression = isSort ? (another.hashCode() + r.nextLong()) : another.hashCode();
                total = Math.abs(expression) % totalCount;
                if (DebugFlags.debugLog) {
                    OttLog.debug(TAG, "makeHotVidListByClient total : " + total);
                }

                for(int i = 0; i < size; i++){
                    total -= list.get(i).vvCount;
                    if(total <= 0){

                        // When the second draw lands on an entry that is already chosen, the entry
                        // one place earlier is taken instead; at index 0 the same entry is added
                        // again.
                        if (listHot.contains(list.get(i)) && i > 0) {
                                listHot.add(list.get(i - 1));
                        } else {
                            listHot.add(list.get(i));
                        }
                        
                        if (DebugFlags.debugLog) {
                            OttLog.debug(TAG, "makeHotVidListByClient total(" + i + ")");
                        }
                        break;
                    }
                }

                // The third seed is the two ids joined together; only one step back is tried on a
                // collision, so the result can still hold duplicates.
                expression = isSort ? ((unionId + another).hashCode() + r.nextLong()) : (unionId + another).hashCode();
                total = Math.abs(expression) % totalCount;
                if (DebugFlags.debugLog) {
                    OttLog.debug(TAG, "makeHotVidListByClient total : " + total);
                }

                for(int i = 0; i < size; i++){
                    total -= list.get(i).vvCount;
                    if(total <= 0){

                        if (listHot.contains(list.get(i)) && i > 0) {
                            listHot.add(list.get(i - 1));
                        } else {
                            listHot.add(list.get(i));
                        }

                        if (DebugFlags.debugLog) {
                            OttLog.debug(TAG, "makeHotVidListByClient total(" + i + ")");
                        }
                        break;
                    }
                }
                
                if (DebugFlags.debugLog) {
                    OttLog.debug(TAG, "makeHotVidListByClient content  : " + P2PCacheUtils.describeList(listHot));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listHot;
    }

    /**
     * True when the last dispatch used the server push list, or when no dispatch has run yet.
     */
    public static boolean isHotVidEnabled() {
        return serverControlMode == 1;
    }

    /**
     * The verdict is computed on a pool thread, so isHotVideo keeps returning the previous result
     * until this task finishes.
     */
    public static void initHotVideo(final String requestM3U8Url) {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The vid and quality are taken from the URL around the vid= and &type=
                    // markers; when no quality comes back, PUtilsUrl.parseQuality is tried.
                    String vid = CommonUtils.substringBetween(requestM3U8Url, "vid=", "&", true);
                    String qua = CommonUtils.substringBetween(requestM3U8Url, "&type=", "&", true);
                    if (TextUtils.isEmpty(qua)) {
                        qua = PUtilsUrl.parseQuality(requestM3U8Url);
                    }
                    vidIsHotVideo.set(findHotVideo(vid, qua));
                } catch (Exception e) {
                    e.printStackTrace();
                    vidIsHotVideo.set(false);
                }

                if (DebugFlags.debugLog) {
                    OttLog.debug(TAG, "initHotVideo mVidIsHotVideo :  " + vidIsHotVideo.get());
                }
            }
        });
    }

    /**
     * Returns false when P2P, cache download or region support is off, or when caching is
     * force-stopped; otherwise a stored row for the vid under the current date means the video is
     * hot.
     */
    private static boolean findHotVideo(String vid, String qua) {
        boolean isHot = false;
        try {
            if (DebugFlags.debugLog && DebugFlags.mockHotVideo) {
                /**
                 * 测试用例，模拟热VV视频
                 */
                return true;
            }
            boolean pp2pEnable = ProxyP2pUtil.isPp2pEnabled();
            boolean pp2pCacheDown = ProxyP2pUtil.isPp2pCacheDownEnabled();
            boolean isForceStop  = P2PCacheUtils.isCacheForceStopped();
            boolean isRegion = ProxyP2pUtil.isRegionEnabled();
            if (!pp2pEnable || !pp2pCacheDown || isForceStop || !isRegion) {
                if (DebugFlags.debugLog) {
                    OttLog.debug(TAG, "findHotVideo pp2pEnable:  " + pp2pEnable 
                        + " ,pp2pCacheDown : " + pp2pCacheDown
                        + " ,isForceStop : " + isForceStop
                        + " ,isRegion : " + isRegion);
                }
                return false;
            }
            
            // The cache date is refreshed before ProxyConfig.defaultValue is read as the lookup
            // date, the same order that saveDataToDB uses.
            P2PCacheUtils.refreshCacheDate();
            boolean hasUpdate = P2PCacheDao.existsByDate(ProxyConfig.defaultValue);
            if (DebugFlags.debugLog) {
                OttLog.debug(TAG, "findHotVideo vid : " + vid 
                    + " ,qua : " + qua
                    + " time : " + ProxyConfig.defaultValue
                    + " ,hasUpdate : " + hasUpdate);
            }
            
            // With no rows for the current date, a fetch is scheduled and this call answers false;
            // a later initHotVideo sees the stored rows.
            if (!hasUpdate) {
                // 获取最新的热点视频列表
                P2PThreadPool.execute(new GetVidTop());
                return isHot;
            }

            try {
                CacheBean hot = P2PCacheDao.getBean(vid);
                if (hot != null && !TextUtils.isEmpty(hot.videoId)) {
                    isHot = true;

                    if (DebugFlags.debugLog) {
                        OttLog.debug(TAG, "findHotVideo true. ");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isHot;
    }

    /**
     * Neither argument is read; it returns the verdict left by the latest initHotVideo task.
     */
    public synchronized static boolean isHotVideo(final String vid, final String qua) {
        return vidIsHotVideo.get();
    }

    private static class GetVidTop implements Runnable {
        @Override
        public void run() {
            realRequestHotVid();
        }
    }
    
    /**
     * Uses a fresh instance with an empty existVideos and a null callback, so the request reports
     * no video list, and the result is only stored and recorded as the push list.
     */
    private static void realRequestHotVid() {
        if (NetworkStateUtils.isP2PNetEnabled()) {
            new P2PHotVidMTop().requestHotVidInfo(null);
        } else {
            OttLog.debug(TAG, " realRequestHotVid no network");
        }
    }

    /**
     * Always clears the flag and dispatches. On a failed or empty response both lists are empty,
     * so the client path runs and the callback gets an empty list.
     */
    public class HotListFinishListener implements MtopCallback.MtopFinishListener {
        @Override
        public void onFinished(MtopFinishEvent event, Object arg1) {
            
            long totalCount = 0;
            ArrayList<CacheRequest> hotList = new ArrayList<CacheRequest>();
            ArrayList<CacheRequest> pushList = new ArrayList<CacheRequest>();
            
            try {
                if (event != null) {
                    MtopResponse response = event.getMtopResponse();
                    // Only a SUCCESS return code, in any letter case, is parsed; any other
                    // response is logged, and empty lists are dispatched.
                    if (response != null && "SUCCESS".equalsIgnoreCase(response.getRetCode())) {
                        if (DebugFlags.debugLog) {
                            P2PCacheUtils.logLongMessage(TAG, "response : " + (response != null ? response.toString() : " response is null.") + " ,PUSH_VIDEO_MAX : " + pushMaxCount);
                        }
                        
                        CacheRequest request = null;
                        JSONObject json = response.getDataJsonObject();
                        // sceneInfo is read once and copied into every entry of both lists.
                        String sceneInfo = "";
                        try {
                            if (json != null && json.has("sceneInfo")) {
                                sceneInfo = json.optString("sceneInfo");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            OttLog.error(TAG,"response(sceneInfo) mtopFinishEvent JSONException :  " + e.getMessage());
                            sceneInfo = "";
                        }

                        try {
                            if (json != null && json.has("hotList")) {
                                org.json.JSONArray jsonArray = json.getJSONArray("hotList");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        request = new CacheRequest();
                                        request.videoId = jsonArray.getJSONObject(i).optString("videoId", "");
                                        // The server weight becomes vvCount and adds to
                                        // totalCount, the modulus for the client-side draws.
                                        request.vvCount = jsonArray.getJSONObject(i).optLong("weight", 0);  // 客户端使用
                                        request.dataInfo = jsonArray.getJSONObject(i).optString("dataInfo", "");
                                        request.h265 = "";
                                        request.sceneInfo = sceneInfo;
                                        request.quality = "";    // 客户端使用
                                        // The prepush marker is stored in the isPrepush column and
                                        // tells hot rows apart from pushed rows.
                                        request.prepush = ProxyConfig.prepushHot;

                                        totalCount += request.vvCount;
                                        hotList.add(request);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            OttLog.error(TAG, "response(hotList) mtopFinishEvent JSONException :  " + e.getMessage());
                        }

                        try {
                            if (json != null && json.has("pushList")) {
                                org.json.JSONArray jsonArray = json.getJSONArray("pushList");
                                if (jsonArray != null) {
                                    // For example, 30 pushed items with a cap of 20 keep the first
                                    // 20.
                                    for (int i = 0; i < jsonArray.length() && i < pushMaxCount; i++) {
                                        request = new CacheRequest();
                                        request.videoId = jsonArray.getJSONObject(i).optString("videoId", "");
                                        request.tsRegion = jsonArray.getJSONObject(i).optString("tsRegion", "");
                                        request.dataInfo = jsonArray.getJSONObject(i).optString("dataInfo", "");
                                        request.quality = jsonArray.getJSONObject(i).optString("definition", "");
                                        request.h265 = jsonArray.getJSONObject(i).optString("isH265", "");
                                        request.sceneInfo = sceneInfo;
                                        // Pushed rows get synthetic counts from the shared
                                        // counter, so the first item of a response gets the
                                        // largest value.
                                        request.vvCount = --pushIdCounter;  // 本地生成
                                        request.prepush = ProxyConfig.prepushPush;
                                        
                                        pushList.add(request);
                                    }

                                    // A JSONException part way through the array jumps past this
                                    // call, leaving the partly parsed list unfiltered.
                                    checkValidVid(pushList);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            OttLog.error(TAG, "response(pushList) mtopFinishEvent JSONException :  " + e.getMessage());
                        }
                    } else {
                        OttLog.error(TAG, "response : " + (response != null ? response.toString() : " response is null."));
                    }
                } else  {
                    OttLog.error(TAG, "response mtopFinishEvent is null ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                OttLog.error(TAG, "response mtopFinishEvent JSONException :  " + e.getMessage());
            }
            
            // The flag is cleared before the asynchronous save, so a new request can start while
            // earlier rows are still being written.
            requesting.set(false);
            dispatchHotVidAsync(hotList, pushList, totalCount);
        }
    }
    
    public interface HotVidCallback {
        public void hotVid(ArrayList<CacheRequest> list);
    }

    /**
     * Returns the stored vvCount for the vid; an empty vid, a missing row or an unparsable value
     * gives 0, and pushed rows give their synthetic counter value.
     */
    public synchronized static long getHotVideoVVCount(String vid) {
        long vvCount = 0;
        try {
            if (DebugFlags.debugLog) {
                OttLog.debug(TAG, "getHotVideoVVCount vid : " + vid); 
            }

            if (!TextUtils.isEmpty(vid)) {
                CacheBean hot = P2PCacheDao.getBean(vid);
                if (hot != null && !TextUtils.isEmpty(hot.videoId)) {
                    vvCount = CommonUtils.parseLong(hot.vvCount, 0L);
                    if (DebugFlags.debugLog) {
                        OttLog.debug(TAG, "getHotVideoVVCount count : " + vvCount); 
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return vvCount;
    }
    
    /**
     * Runs for each non-empty list, so twice per dispatch. Each run first passes today's key and
     * the formatted dates of the two previous days to deleteNotInDates, then stores every entry
     * with today's key.
     */
    private static void saveDataToDB(ArrayList<CacheRequest> list) {
        if (list != null && list.size() > 0) {
            int len = list.size();
            P2PCacheUtils.refreshCacheDate();
            long start = System.currentTimeMillis();

            try {
                // The earlier dates come from the current clock, while today's key is
                // ProxyConfig.defaultValue after the refresh above.
                String before1day = P2PCacheUtils.formatDate(P2PCacheUtils.addDays(new Date(), -1));
                String before2day = P2PCacheUtils.formatDate(P2PCacheUtils.addDays(new Date(), -2));
                long count = P2PCacheDao.deleteNotInDates(before1day, before2day, ProxyConfig.defaultValue);
                if (DebugFlags.debugLog) {
                    OttLog.debug(TAG, "saveDataToDB time   : " + ProxyConfig.defaultValue 
                        + " ,before1Day : " + before1day 
                        + " ,before2Day : " + before2day 
                        + " ,delete count : " + count
                        + ",listSize : " + len
                        + " used time(ms) : " + (System.currentTimeMillis() - start));
                } 
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Entries that are null or have an empty vid leave a null slot, and the array is
                // handed to saveBean with those slots.
                ContentValues[] values = new ContentValues[len];
                for (int i = 0; i < len; i++) {
                    CacheRequest cache = list.get(i);
                    if (cache != null && !TextUtils.isEmpty(cache.videoId)) {
                        values[i] = new ContentValues();
                        values[i].put("videoId", cache.videoId);
                        values[i].put("vvCount", cache.vvCount);
                        values[i].put("p2pSize", "0");
                        values[i].put("cdnSize", "0");
                        values[i].put("tsCount", "");
                        values[i].put("quality", cache.quality);
                        values[i].put("m3u8Url", "");
                        values[i].put("isPublish", "");
                        values[i].put("isDownFinish", "");
                        values[i].put("isExist", "");
                        values[i].put("isPrepush", cache.prepush);
                        values[i].put("dataInfo", cache.dataInfo);
                        values[i].put("sceneInfo", cache.sceneInfo);
                        values[i].put("h265", cache.h265);
                        values[i].put("reserve1", "");
                        values[i].put("reserve2", "");
                        values[i].put("date", ProxyConfig.defaultValue);
                    }
                }

                P2PCacheDao.getInstance().saveBean(values);
                if (DebugFlags.debugLog) {
                    OttLog.debug(TAG, "saveDataToDB total time   : " + (System.currentTimeMillis() - start));
                }

            } catch (Exception e) {
                e.printStackTrace();
                OttLog.error(TAG, "saveDataToDB exception : " + e.getMessage());
            }
        } else {
            OttLog.error(TAG, "saveDataToDB no data.");
        }
    }

    /**
     * Builds the request's params JSON from fixed device and region fields; UT default params are
     * added last and overwrite any key with the same name. Any failure returns an empty string.
     */
    public static String buildReportJson(ArrayList<TsRegionBean> regionList) {
        String invoke = "";
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("proxyVersion", "3.0.1.40");
            // The configured cache size divided by the configured disk size, converted to a
            // string.
            map.put("diskUsedSize", String.valueOf(ProxyConfig.maxCacheSize / ProxyConfig.maxDiskSize));
            map.put("deviceModel", Build.MODEL);
            map.put("regionName", P2pWrapper.getInstance().getValue2("region_name"));
            map.put("areaName", P2pWrapper.getInstance().getValue2("area_name"));
            map.put("cityName", P2pWrapper.getInstance().getValue2("city_name"));
            map.putAll(UtWrapper.instance.getDefaultParams());
            
            invoke = toJsonWithVideoList(map, regionList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return invoke;
    }


    /**
     * Adds the serialized region list to the caller's map as a string, so videoList is an escaped
     * JSON string inside the outer object; an empty or null list adds no key.
     */
    public static String toJsonWithVideoList(Map<String, String> map, ArrayList<TsRegionBean> regionList) {
        String invoke = "";

        try {
            String videoList = null;
            if (regionList != null && regionList.size() > 0) {
                // The fastjson output is parsed again as an array and serialized once more before
                // it is stored.
                videoList = JSON.toJSONString(regionList);
                videoList = JSONArray.parseArray(videoList).toJSONString();
            }

            if (!TextUtils.isEmpty(videoList)) {
                map.put("videoList", videoList);
            }

            invoke = JSON.toJSON(map).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return invoke;
    }

    // 仅允许在指定点点或者指定时间段内查询热点视频
    public synchronized static boolean isInSavingTimeWindow() {
        boolean valid = false;
        try {
            String timePoint = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.vidPoint", "");
            if (TextUtils.isEmpty(timePoint)) {
                // The cloud default ends in "true", so it allows every time; without that
                // override, 61200 to 75600 is 17*3600 to 21*3600.
                timePoint = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.vid.point2", "true,61200,75600,true");
            }
            if (TextUtils.isEmpty(timePoint)) {
                OttLog.error(TAG, "findHotVideoBySaving timePoint is null");
                return valid;
            }
            // Any field count other than four returns false.
            String[] info = timePoint.split(",");
            if (info == null || info.length != 4) {
                OttLog.error(TAG, "findHotVideoBySaving timePoint is null");
                return valid;
            }

            // 最大优先级,移除所有的时间限制
            if ("true".equals(info[3])) {
                OttLog.error(TAG, "findHotVideoBySaving timePoint is true");
                return true;
            }
            
            // 总开关,没有用信息无需继续却查
            if ("false".equals(info[0])) {
                OttLog.error(TAG, "findHotVideoBySaving timePoint is false");
                return valid;
            }

            // An enable field that is neither "true" nor "false" falls through to false.
            if ("true".equals(info[0])) {
                int startTime = CommonUtils.parseInt(info[1], 0);
                int endTime = CommonUtils.parseInt(info[2], 0);
                // At 18:30:00 this gives 66600, which is inside 61200 to 75600, so the method
                // returns true. An unparsable bound reads as 0, so an end of 0 matches only the
                // first second after midnight.
                int h = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR_OF_DAY) * 3600;
                int m = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MINUTE) * 60;
                int s = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.SECOND);
                int currentTime = h + m + s;
                if (DebugFlags.debugLog) {
                    OttLog.debug(TAG, "findHotVideoBySaving startTime : " + startTime + " ,endTime : " + endTime + " ,currTime : " + currentTime);
                }

                if (startTime >= 0 && endTime <= 24 * 3600) {
                    if (currentTime >= startTime && currentTime <= endTime) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * The call's description object: the fixed fields name the API and its version, while
     * requestHotVidInfo fills count and params before every request.
     */
    public class MtopOttHotListInfoRequest implements IMTOPDataObject {
        public String API_NAME = "mtop.ott.tvp2pcloud.getHotVideo";

        public String VERSION = "2.0";

        public boolean NEED_ECODE = false;

        public boolean NEED_SESSION = true;

        // 需要缓存的条数
        public int count = ProxyConfig.queueSize;

        // json格式的字符串，客户端已经缓存的视频信息
        public String params = "";
    }
}
