/*
 * Fetches a list of popular show ids from an MTOP API, stores them as rows in the P2P cache
 * database, and answers whether a show counts as hot. handleHotShowIdExtra is the entry point: on
 * a P2PThreadPool thread it calls requestHotShowIdListReal, which may queue GetShowIdTop →
 * realRequestShowIdList → requestHotShowIdList, whose asynchronous reply reaches
 * ShowIdResponseListener; that parses the ids and hands them to saveShowIdDataToDB on the pool
 * again. The same task also runs the spm check that fills hotShowIdListFromDetail and the database
 * lookup that sets hotShowIdFound, and isHotShowId reads both. The static flags requestInProgress
 * and lastRequestTime ensure that at most one request is outstanding and that requests are spaced
 * by the configured interval.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.ContentValues;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.P2pWrapper;
import com.calbetra.m3u8Proxy.PUtils;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.m3u8Proxy.dao.P2PCacheDao;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UtWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PHotShowIdMTop {

    /**
     * Set to true before the request task is queued and cleared when the listener finishes or the
     * request is not sent; while it is true, requestHotShowIdListReal sends nothing.
     */
    public static AtomicBoolean requestInProgress = new AtomicBoolean(false);
    /**
     * Written by setHotShowId with the latest show id from handleHotShowIdExtra, which can be
     * empty; nothing in this class reads it.
     */
    public static String hotShowId = "";
    /**
     * Reloaded by loadCloudConfig on every requestHotShowIdListReal call; when false, no list
     * request is sent.
     */
    public static boolean randomRequestEnabled = true;
    /**
     * Minimum hours between two list requests; loadCloudConfig falls back to 24 when the
     * configured value does not parse.
     */
    public static int showIdIntervalHours = 24;
    /**
     * Starts at 1, so the first check compares roughly the whole current epoch time in
     * milliseconds against the interval and passes; after that it holds the time the last request
     * was queued.
     */
    public static long lastRequestTime = 1;

    /**
     * Show ids judged hot by checkHotShowIdBySpm, each with the value "100"; entries are added
     * from pool threads and read by isHotShowId, and nothing in this class removes them.
     */
    public static Map<String, String> hotShowIdListFromDetail = new ConcurrentHashMap<String, String>();

    /**
     * Reflects only the show most recently passed to updateHotShowIdFound; while true, isHotShowId
     * returns true for any non-empty id.
     */
    private static AtomicBoolean hotShowIdFound = new AtomicBoolean(false);

    static {
        // Runs once at class load so the fields hold configured values before any request check.
        loadCloudConfig();
    }

    /**
     * A non-empty debug system property wins over cloud config; for the flag, any non-empty
     * property other than "true" disables requests. An exception leaves the earlier field values
     * in place.
     */
    private static void loadCloudConfig() {
        try {
            String temp = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.sIdreq", "");
            randomRequestEnabled = !TextUtils.isEmpty(temp) ? "true".equals(temp) : "true".equals(CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.showId.request.random", "true"));
            temp = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.sIdRInter", "");
            showIdIntervalHours = PUtils.CommonUtils.parseIntOrDefault(!TextUtils.isEmpty(temp) ? temp : CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.showId.request.interval", "24"), 24);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the pre-release host only when the debug flag is on and the property is exactly
     * "prepare"; the empty string tells the caller to keep the SDK's default domain.
     */
    private String getMtopCustomDomain() {
        if (DebugFlags.mtopEnvDebug) {
            String env = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.mtop.env", "");
            OttLog.debug("pp2pcache_P2PHotShowIdMTop", "setMtopEvn env : " + env);
            if ("prepare".equals(env)) {
                return "acs.wapa.taobao.com";
            }
        }
        return "";
    }

    /**
     * Data object the MTOP SDK reads for the API name, version and session flags; count and params
     * are the business arguments.
     */
    public class MtopOttGetShowIdListRequest implements IMTOPDataObject {
        public String API_NAME = "mtop.ott.tvp2pcloud.getHotShowList";
        public String VERSION = "1.0";
        public boolean NEED_ECODE = false;
        public boolean NEED_SESSION = true;
        public int count = 100;
        public String params = "";
    }

    /**
     * Sends one asynchronous list request. The listener clears requestInProgress when the reply
     * arrives; if building or sending throws, no listener will run, so the catch clears it here.
     */
    public void requestHotShowIdList() {
        try {
            MtopOttGetShowIdListRequest mtopRequest = new MtopOttGetShowIdListRequest();
            // A debug property overrides the cloud value for how many ids to ask for.
            mtopRequest.count = getShowIdCount();
            mtopRequest.params = buildRequestParams(null);
            MtopBuilder mtopBuilder = Mtop.instance("INNER", AppContext.context).build(mtopRequest, null);
            if (DebugFlags.mtopEnvDebug) {
                String url = getMtopCustomDomain();
                if (!TextUtils.isEmpty(url)) {
                    mtopBuilder.setCustomDomain(url);
                }
            }
            mtopBuilder.addListener(new ShowIdResponseListener());
            mtopBuilder.asyncRequest();
        } catch (Exception e) {
            e.printStackTrace();
            requestInProgress.set(false);
        }
    }

    /**
     * A non-empty but non-numeric debug property yields 100 instead of falling through to cloud
     * config.
     */
    private int getShowIdCount() {
        String temp = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.sIdcount", "");
        return !TextUtils.isEmpty(temp) ? PUtils.CommonUtils.parseIntOrDefault(temp, 100) : CloudConfigWrapper.getIntConfig("proxy.pp2p.cache.showId.count", 100);
    }

    /**
     * Collects version, disk figure, device model and location into a map and serialises it with
     * toJsonParams. Called here with null, so no videoList key is added. Returns "" if anything
     * throws.
     */
    public static String buildRequestParams(ArrayList<TsRegionBean> regions) {
        String result = "";
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("proxyVersion", "3.0.1.40");
            map.put("diskUsedSize", String.valueOf(ProxyConfig.maxCacheSize / ProxyConfig.maxDiskSize));
            map.put("deviceModel", Build.MODEL);
            map.put("regionName", P2pWrapper.getInstance().getValue2("region_name"));
            map.put("areaName", P2pWrapper.getInstance().getValue2("area_name"));
            map.put("cityName", P2pWrapper.getInstance().getValue2("city_name"));

            // Added last, so any default parameter with the same key replaces a value set above.
            map.putAll(UtWrapper.UtStatus.getDefaultParams());

            result = toJsonParams(map, regions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Mutates the caller's map by adding "videoList". Because the map holds strings, the region
     * array is embedded as a quoted JSON string, e.g. {"videoList":"[{...}]", ...}, not as a
     * nested array. Any serialisation failure returns "".
     */
    public static String toJsonParams(Map<String, String> params, ArrayList<TsRegionBean> regions) {
        String jsonStr = null;
        try {
            if (regions != null && regions.size() > 0) {
                JSONArray array = JSONArray.parseArray(JSON.toJSONString(regions));
                jsonStr = array.toJSONString();
            }
            if (!TextUtils.isEmpty(jsonStr)) {
                params.put("videoList", jsonStr);
            }
            Object jsonObject = JSON.toJSON(params);
            jsonStr = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            jsonStr = "";
        }
        return jsonStr;
    }

    /**
     * Moves the database work off the MTOP callback thread onto the shared pool.
     */
    private void saveShowIdData(final Map<String, String> list) {

        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                saveShowIdDataToDB(list);
            }
        });

    }

    /**
     * Replaces the stored hot list: all rows tagged "showId" are deleted, then one row per id is
     * inserted. A null or empty map returns before the delete, so a failed or empty reply keeps
     * the previous list.
     */
    private static void saveShowIdDataToDB(Map<String, String> list) {
        if (list == null || list.size() <= 0) {
            OttLog.error("pp2pcache_P2PHotShowIdMTop", "saveShowIdDataToDB no data.");
            return;
        }
        int listSize = list.size();
        P2PCacheUtils.refreshCacheDate();
        long startTime = System.currentTimeMillis();
        // 删除已有的showId数据
        try {
            // Kept in its own try so the insert still runs if the delete throws.
            long count = P2PCacheDao.deleteByShowId("showId");
            if (DebugFlags.logEnabled) {
                OttLog.debug("pp2pcache_P2PHotShowIdMTop",
                        "saveShowIdDataToDB time   : " + ProxyConfig.defaultValue + " ,delete count : " + count + ",listSize : " + listSize + " used time(ms) : " + (System.currentTimeMillis() - startTime));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Sized to the map; entries with empty keys are skipped, which would leave trailing
            // null slots, but the listener only adds non-empty keys.
            ContentValues[] values = new ContentValues[listSize];

            Iterator<Map.Entry<String, String>> it = list.entrySet().iterator();
            int count = 0;
            // The count bound keeps the index inside the array.
            while (it != null && it.hasNext() && count < listSize) {
                Map.Entry<String, String> entry = it.next();
                if (entry != null && !TextUtils.isEmpty(entry.getKey())) {
                    values[count] = new ContentValues();
                    // Only the id is stored; the weight parsed from the reply is not written, and
                    // counters start at "0".
                    values[count].put("videoId", entry.getKey());
                    values[count].put("vvCount", "0");
                    values[count].put("p2pSize", "0");
                    values[count].put("cdnSize", "0");
                    values[count].put("tsCount", "");
                    values[count].put("quality", "");
                    values[count].put("m3u8Url", "");
                    values[count].put("isPublish", "");
                    values[count].put("isDownFinish", "");
                    // The same "showId" string is passed to deleteByShowId before inserting, which
                    // ties these rows to the next replacement.
                    values[count].put("isExist", "showId");
                    values[count].put("isPrepush", ProxyConfig.prepushFlag);
                    values[count].put("dataInfo", "");
                    values[count].put("sceneInfo", "");
                    values[count].put("h265", "");
                    values[count].put("reserve1", "");
                    values[count].put("reserve2", "");
                    values[count].put("date", ProxyConfig.defaultValue);
                    count++;
                }
            }
            P2PCacheDao.getInstance().saveContentValues(values);
            if (DebugFlags.logEnabled) {
                OttLog.debug("pp2pcache_P2PHotShowIdMTop",
                        "saveShowIdDataToDB total time   : " + (System.currentTimeMillis() - startTime));
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PHotShowIdMTop", "saveShowIdDataToDB exception : " + e.getMessage());
        }
    }

    /**
     * Inner, non-static class; each instance belongs to the P2PHotShowIdMTop that sent the
     * request.
     */
    public class ShowIdResponseListener implements MtopCallback.MtopFinishListener {

        @Override
        public void onFinished(MtopFinishEvent mtopFinishEvent, Object o) {
            Map<String, String> list = new ConcurrentHashMap<String, String>();
            MtopResponse response = null;
            try {
                if (mtopFinishEvent != null) {
                    response = mtopFinishEvent.getMtopResponse();
                    if (response != null && "SUCCESS".equalsIgnoreCase(response.getRetCode())) {
                        if (DebugFlags.logEnabled) {
                            P2PCacheUtils.logLongMessage("pp2pcache_P2PHotShowIdMTop", "response : " + (response != null ? response.toString() : " response is null."));
                        }
                        JSONObject result = response.getDataJsonObject();
                        if (result != null) {
                            try {
                                if (result.has("result")) {
                                    org.json.JSONArray jsonArray = result.getJSONArray("result");
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // The default "" makes elements without a showId be
                                            // skipped below.
                                            String showId = jsonArray.getJSONObject(i).optString("showId", "");
                                            double weight = jsonArray.getJSONObject(i).optDouble("weight", 0);
                                            if (!TextUtils.isEmpty(showId)) {
                                                list.put(showId, String.valueOf(weight));
                                            }

                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                OttLog.error("pp2pcache_P2PHotShowIdMTop", "response(hotShowIdList) mtopFinishEvent JSONException :  " + e.getMessage());
                            }
                        }
                    } else {
                        OttLog.error("pp2pcache_P2PHotShowIdMTop", "response : " + (response != null ? response.toString() : " response is null."));
                    }
                } else {
                    OttLog.error("pp2pcache_P2PHotShowIdMTop", "response mtopFinishEvent is null ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                OttLog.error("pp2pcache_P2PHotShowIdMTop", "response mtopFinishEvent JSONException :  " + e.getMessage());
            } finally {
                // 获得结果后保存
                saveShowIdData(list);
                // Cleared as soon as the save is queued, not when it finishes.
                requestInProgress.set(false);
            }
        }
    }


    /**
     * Expects an spm of four dot-separated parts; the second is "x_from", the third "pos_y". The
     * config has the form "from_pos". Example: spm "a.b_jingxuan.1_c.d" gives from "jingxuan" and
     * pos 1; with the default "jingxuan_1", orangeFrom "jingxuan" matches and 1 ≤ 1, so the show
     * is marked hot. Unparseable positions become 0, which fails the pos > 0 test.
     */
    public static void checkHotShowIdBySpm(String showId, String spmUrl) {
        try {
            if (TextUtils.isEmpty(spmUrl) || TextUtils.isEmpty(showId)) {
                OttLog.error("pp2pcache_P2PHotShowIdMTop", "checkHotShowIdByDetailSPM param_0 is null.");
                return;
            }
            String[] params = spmUrl.split("\\.");
            if (params == null || params.length != 4) {
                OttLog.error("pp2pcache_P2PHotShowIdMTop", "checkHotShowIdByDetailSPM param_1 is null.");
                return;
            }

            String[] params_2 = params[1].split("_");
            if (params_2 == null || params_2.length != 2) {
                OttLog.error("pp2pcache_P2PHotShowIdMTop", "checkHotShowIdByDetailSPM param_2 is null.");
                return;
            }

            String from = params_2[1];

            String[] params_3 = params[2].split("_");
            if (params_3 == null || params_3.length != 2) {
                OttLog.error("pp2pcache_P2PHotShowIdMTop", "checkHotShowIdByDetailSPM param_3 is null.");
                return;
            }

            // Only the number before the underscore is the position; the part after it is ignored.
            int pos = PUtils.CommonUtils.parseIntOrDefault(params_3[0], 0);

            String temp = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.spm", "");
            String orangeSPM = TextUtils.isEmpty(temp) ? CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.tab.spm", "jingxuan_1") : temp;
            if (DebugFlags.logEnabled) {
                OttLog.debug("pp2pcache_P2PHotShowIdMTop", "checkHotShowIdByDetailSPM orangeSPM : " + orangeSPM);
            }

            String[] params_4 = orangeSPM.split("_");
            if (params_4 == null || params_4.length != 2) {
                OttLog.error("pp2pcache_P2PHotShowIdMTop", "checkHotShowIdByDetailSPM param_4 is null.");
                return;
            }
            int orgPos = PUtils.CommonUtils.parseIntOrDefault(params_4[1], 0);
            String orangeFrom = params_4[0];
            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(orangeFrom)) {
                OttLog.error("pp2pcache_P2PHotShowIdMTop", "checkHotShowIdByDetailSPM param_5 is null.");
                return;
            }
            if (DebugFlags.logEnabled) {
                OttLog.debug("pp2pcache_P2PHotShowIdMTop", "checkHotShowIdByDetailSPM orangeFrom : " + orangeFrom + " ,from : " + from + " ,pos : " + pos + " ,orgPos : " + orgPos);
            }
            // 与下发相一致，位置小等于，则是热点视频
            if (Pattern.matches(orangeFrom, from) && pos <= orgPos && pos > 0 && orgPos > 0) {
                hotShowIdListFromDetail.put(showId, "100");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setHotShowId(String mShowId) {
        hotShowId = mShowId;
        if (DebugFlags.logEnabled) {
            OttLog.debug("pp2pcache_P2PHotShowIdMTop",
                    "setHotShowId  showId : " + mShowId);
        }
    }

    /**
     * extra must not be null, because putAll runs on the caller's thread outside any try. The copy
     * means later changes by the caller do not reach the task. Inside the task the order is: maybe
     * request the list, check the spm, look up the database flag, then record the id.
     */
    public static void handleHotShowIdExtra(Map<String, String> extra) {
        final Map<String, String> extraMap = new HashMap<String, String>();
        extraMap.putAll(extra);
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (extraMap == null) {
                        return;
                    }
                    if (extraMap.containsKey("proxy_hot_cache_data_show_id")) {
                        String mShowId = extraMap.get("proxy_hot_cache_data_show_id");
                        if (!TextUtils.isEmpty(mShowId)) {
                            requestHotShowIdListReal(mShowId);
                            String mSpmUrl = extraMap.get("proxy_spm_url");
                            if (!TextUtils.isEmpty(mSpmUrl)) {
                                checkHotShowIdBySpm(mShowId, mSpmUrl);
                            }
                            updateHotShowIdFound(mShowId);
                        }
                        // Runs even when the id is empty or null, so hotShowId is overwritten with
                        // that value.
                        setHotShowId(mShowId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The interval is computed in long milliseconds: 24 h gives 86,400,000 ms.
     */
    public static void requestHotShowIdListReal(String mShowId) {
        loadCloudConfig();
        long currentTime = System.currentTimeMillis();
        if (DebugFlags.logEnabled) {
            OttLog.debug("pp2pcache_P2PHotShowIdMTop",
                    "requestHotShowIdListReal  mShowId : " + mShowId + " ,currentTime :  " + currentTime + " ,mShowIdRequestTime : " + lastRequestTime + " ,diff(ms) : " + (currentTime - lastRequestTime) + " ,mShowIdRequestInterval(ms) : " + showIdIntervalHours * 60 * 60 * 1000);
        }
        // 开启时才执行，并且没有在执行中，并且时间间隔
        if (randomRequestEnabled && !requestInProgress.get() && (currentTime - lastRequestTime > showIdIntervalHours * 60L * 60 * 1000)) {
            boolean isP2pEnable = ProxyP2pUtil.isPp2pEnabled();
            boolean isForceStop = P2PCacheUtils.isCacheForceStopped();
            boolean isRegion = ProxyP2pUtil.isRegionAllowed();
            if (isP2pEnable && !isForceStop && isRegion) {
                // Set before queuing, so a request that later finds no network still waits a full
                // interval before the next try.
                lastRequestTime = System.currentTimeMillis();
                requestInProgress.set(true);
                P2PThreadPool.execute(new GetShowIdTop());
            } else if (DebugFlags.logEnabled) {
                OttLog.debug("pp2pcache_P2PHotShowIdMTop",
                        "requestHotShowIdListReal ,isForceStop : " + isForceStop + " ,isRegion : " + isRegion + " ,pp2pEnable : " + isP2pEnable);
            }
        }
    }

    /**
     * Runs the network check and send on a pool thread instead of the caller's thread.
     */
    private static class GetShowIdTop implements Runnable {

        @Override
        public void run() {
            realRequestShowIdList();
        }
    }

    /**
     * Without a network no listener will ever run, so the flag is cleared here; a new instance is
     * made because requestHotShowIdList is an instance method.
     */
    private static void realRequestShowIdList() {
        if (PUtils.NetworkStateUtils.isP2PNetEnabled()) {
            new P2PHotShowIdMTop().requestHotShowIdList();
        } else {
            OttLog.debug("pp2pcache_P2PHotShowIdMTop", " realRequestShowIdList no network");
            requestInProgress.set(false);
        }
    }

    private static void updateHotShowIdFound(String mShowId) {
        // Looks the show up in the cache database, so this runs on the pool thread from
        // handleHotShowIdExtra.
        CacheBean bean = P2PCacheDao.getBeanByShowId(mShowId);
        if (bean != null && !TextUtils.isEmpty(bean.videoId)) {
            hotShowIdFound.set(true);
        } else {
            hotShowIdFound.set(false);
        }
        if (DebugFlags.logEnabled) {
            OttLog.debug("pp2pcache_P2PHotShowIdMTop", "findHotShowId " + hotShowIdFound.get());
        }
    }

    /**
     * Checks in order: an empty id gives false; then the shared flag gives true regardless of
     * which id is asked about; then membership in hotShowIdListFromDetail. Synchronised on the
     * class, as is isInSavingTimeWindow.
     */
    public static synchronized boolean isHotShowId(String mCurShowId) {
        boolean findHotShowId = false;
        if (TextUtils.isEmpty(mCurShowId)) {
            if (DebugFlags.logEnabled) {
                OttLog.debug("pp2pcache_P2PHotShowIdMTop", "findHotShowId showId is null. ");
            }
        } else {
            try {
                if (hotShowIdFound.get()) {
                    if (DebugFlags.logEnabled) {
                        OttLog.debug("pp2pcache_P2PHotShowIdMTop",
                                "findHotShowId is true.");
                    }
                    return true;
                }
                if (hotShowIdListFromDetail != null && hotShowIdListFromDetail.size() > 0 && hotShowIdListFromDetail.containsKey(mCurShowId)) {
                    if (DebugFlags.logEnabled) {
                        OttLog.debug("pp2pcache_P2PHotShowIdMTop",
                                "findHotShowId mHotShowIdListFromDetail spm is true");
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (DebugFlags.logEnabled) {
                OttLog.debug("pp2pcache_P2PHotShowIdMTop",
                        "findHotShowId default is false");
            }
        }
        return findHotShowId;
    }

    // 判断当前小时是否在配置的时间窗口内
    public static synchronized boolean isInSavingTimeWindow(String mCurShowId) {
        boolean findHotShowId = false;
        try {
            // 获取时间窗口配置
            String temp = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.sIdPoint", "");
            String timePoint = !TextUtils.isEmpty(temp) ? temp : CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.showId.point", "19-21");
            if (TextUtils.isEmpty(timePoint)) {
                OttLog.error("pp2pcache_P2PHotShowIdMTop", "findHotShowIdBySaving timePoint is null");
                return findHotShowId;
            }
            String[] params = timePoint.split("-");
            if (params == null || params.length != 2) {
                OttLog.error("pp2pcache_P2PHotShowIdMTop", "findHotShowIdBySaving timePoint is null");
                return findHotShowId;
            }
            int startTime = PUtils.CommonUtils.parseIntOrDefault(params[0], 0);
            int endTime = PUtils.CommonUtils.parseIntOrDefault(params[1], 0);

            // Uses the device's default time zone.
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (DebugFlags.logEnabled) {
                OttLog.debug("pp2pcache_P2PHotShowIdMTop", "findHotShowIdBySaving startTime : " + startTime + " ,endTime : " + endTime + " ,currentHour : " + currentHour);
            }
            // 时间范围，且不包括24点
            if (startTime >= 0 && endTime < 24) {
                // 是否是处在时间窗口内
                if (currentHour >= startTime && currentHour <= endTime) {
                    findHotShowId = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return findHotShowId;
    }


}
