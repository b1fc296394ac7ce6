/*
 * Static helpers for a P2P segment cache behind an m3u8 proxy. They parse cache file names and
 * URLs, read on/off switches, track bytes written to disk per day, and clear the cache directory.
 * Most switches come first from a debug system property and, when that is empty, from cloud or
 * local config. They are then cached in static fields where an empty string or -1 means not yet
 * loaded. Static initialization runs in textual order, so platformType is computed before the
 * static block calls loadCloudConfig, which picks per-platform keys from it. The daily write
 * counter is one CacheBean keyed PROXY_WRITE_DISK_SIZE, written by updateSaveCacheDataSize and
 * compared with writeDiskSize by isSaveCacheFull.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.Config;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.DiskUtils;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.dao.P2PCacheDao;
import com.calbetra.m3u8Proxy.file.FileListing;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UtWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class P2PCacheUtils {
    private static String TAG = "pp2pcache_P2PProxyCacheUtils";
    /**
     * Cleared by resetState together with the other loaded switches.
     */
    public static String sessionKey = "";
    /**
     * Cached text of the upDevice switch; empty means not loaded, and isUpDeviceEnabled fills it
     * on its first call.
     */
    public static String upDeviceEnabled = "";
    /**
     * -1 means not loaded and getPollInterval fills it; a loaded value that is itself -1 would be
     * read again on every call.
     */
    public static int pollInterval = -1;
    /**
     * Same -1 sentinel as pollInterval, filled by getPollCount.
     */
    public static int pollCount = -1;
    /**
     * Comma-separated hours of the day during which isNoStartRegion reports true; empty means not
     * loaded.
     */
    public static String noStartRegion = "";
    public static String remoteCopy = "";
    /**
     * Daily write limit in bytes as text, 1073741824 being 1024*1024*1024; loadCloudConfig
     * overwrites it per platform and isSaveCacheFull parses it.
     */
    public static String writeDiskSize = "1073741824";
    /**
     * Per-platform background switches as text, set by loadCloudConfig; onBgUnpublish is read here
     * through isOnBgUnpublish.
     */
    public static String onBgCache = "";
    public static String onBgUpload = "";
    public static String onBgUnpublish = "";
    /**
     * Computed during class initialization before the static block below runs, so loadCloudConfig
     * sees the detected value: 0 when no pattern matches, otherwise 1, 2 or 3.
     */
    public static int platformType = detectPlatformType();
    /**
     * Regex caches for the close checks; empty means not loaded and the literal open turns the
     * check off. resetState clears only the low-disk pair, so closeUtdid and closeModel keep their
     * first loaded value.
     */
    private static String closeUtdid = "";
    private static String lowDiskCloseUtdid = "";
    private static String closeModel = "";
    private static String lowDiskCloseModel = "";
    /**
     * Gate for isOnBgUnpublish; while false, that method returns false whatever onBgUnpublish
     * holds.
     */
    public static boolean unpublishEnabled = false;
    /**
     * Raw text of the hot upload count, cached on the first getHotUploadCount call and parsed on
     * every call.
     */
    private static String hotUploadCount = "";
    /**
     * Cached true/false text for isMd5Encrypt; empty means not loaded.
     */
    private static String md5Encrypt = "";

    static {
        // Runs after the field initializers above it, so platformType and the writeDiskSize
        // default are already set when the per-platform values load.
        loadCloudConfig();
    }

    public static String urlEncode(String s) {
        try {
            // UTF-8 is a charset every Java platform must support, so the checked exception is
            // rethrown unchecked rather than passed to callers.
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Error encoding url", e);
        }
    }

    /**
     * Reads a whole text file into a list, one entry per line without line terminators. A missing
     * file gives an empty list, and a read error keeps the lines gathered so far after printing
     * the stack trace.
     */
    public static ArrayList<String> readFileLines(final String filePath) {
        ArrayList<String> fileLines = new ArrayList<String>();
        BufferedReader buf = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return fileLines;
            }
            buf = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = buf.readLine()) != null) {
                fileLines.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (buf != null) {
                try {
                    // Close errors are ignored so the lines already read are still returned.
                    buf.close();
                } catch (Exception e) {
                }
            }
        }
        return fileLines;
    }

    /**
     * Returns one underscore-separated field of a cache file name, chosen by key, where fileType
     * fixes the expected field count: 0 needs 2 fields, 1 needs 4 and 2 needs 5. Any other count,
     * an unknown key, empty content or an exception gives an empty string. For example, fileType
     * 0, key quality and content abc_mp4hd2.m3u8 trims to abc_mp4hd2, splits into abc and mp4hd2,
     * and returns mp4hd2.
     */
    public static String parseFileNamePart(int fileType, String key, String content) {
        String vid = "";
        try {
            if (TextUtils.isEmpty(content)) {
                return vid;
            }
            // Everything from the first .m3u8 on is cut before splitting, so the playlist suffix
            // never ends up inside the last field.
            if (content.contains(".m3u8")) {
                int index = content.indexOf(".m3u8");
                index = index >= 0 ? index : 0;
                content = content.substring(0, index);
            }
            String contentArray[] = content.split("_");
            if (contentArray==null || contentArray.length==0) {
                return vid;
            }

            if (fileType == 0 && contentArray.length == 2) {
                if ("vid".equals(key)) {
                    vid = contentArray[0];
                } else if ("quality".equals(key)) {
                    vid = contentArray[1];
                }
            } else if (fileType == 1 && contentArray.length == 4) {
                if ("vid".equals(key)) {
                    vid = contentArray[0];
                } else if ("quality".equals(key)) {
                    vid = contentArray[1];
                } else if ("fileId".equals(key)) {
                    vid = contentArray[2];
                } else if ("no".equals(key)) {
                    vid = contentArray[3];
                }
            } else if (fileType == 2 && contentArray.length == 5) {
                if ("vid".equals(key)) {
                    vid = contentArray[0];
                } else if ("quality".equals(key)) {
                    vid = contentArray[1];
                } else if ("timer".equals(key)) {
                    vid = contentArray[2];
                } else if ("hot".equals(key)) {
                    vid = contentArray[3];
                } else if ("count".equals(key)) {
                    vid = contentArray[4];
                }
            }

        } catch (Exception e) {
        }
        return vid;
    }

    /**
     * Builds a debug string: a fixed prefix, then each element's string form followed by a comma,
     * trailing comma included; null or empty input gives only the prefix.
     */
    public static String describeList(List<?> originList) {
        StringBuilder sb = new StringBuilder("list_content:::");
        if(originList==null || originList.size()<=0){
            return sb.toString();
        }
        for(Object obj : originList){
            sb.append(obj).append(",");
        }
        return sb.toString();
    }

    /**
     * Keeps ProxyConfig.defaultValue on today's date in yyyyMMdd form. Both dates are compared as
     * plain numbers; that format orders the same way as the calendar, so any later day gives a
     * difference of at least 1, while an equal or earlier stored date is left unchanged.
     */
    public static void refreshCacheDate(){
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        String currentTime = sf.format(new Date());
        if(TextUtils.isEmpty(ProxyConfig.defaultValue)) {
            ProxyConfig.defaultValue = currentTime;
        }else{
            long defaultTimeMillis = CommonUtils.parseLong(ProxyConfig.defaultValue, 0L);
            long currentTimeMillis = CommonUtils.parseLong(currentTime, 0L);
            long day = currentTimeMillis - defaultTimeMillis;
            if(day >= 1){
                ProxyConfig.defaultValue = currentTime;
            }
        }
    }

    /**
     * Stops the cache when any of three checks holds, tried in order and returning at the first
     * hit. The first is that the debug force-stop property, or the local config when that is
     * empty, equals true. The second is that the utid matches the close pattern, and the third
     * that the device model matches the model close pattern.
     */
    public static boolean isCacheForceStopped(){
        String forceStopVal = SystemProperty.get("debug.proxy.pp2p.force.stop", "");
        if(TextUtils.isEmpty(forceStopVal)){
            forceStopVal = String.valueOf(Config.getValue("proxy.pp2p.cache.force.stop", "false"));
        }
        if(!TextUtils.isEmpty(forceStopVal) && "true".equals(forceStopVal)){
            return true;
        }

        //根据Utdid停止P2P缓存
        if(isCloseByUtdid()){
            return true;
        }
        //根据model是否匹配配置的正则而停止P2P缓存
        if (isCloseByModel()) {
            return true;
        }
        return false;
    }

    /**
     * Reduces a URL to a file name without query or extension: it drops everything from the first
     * ?, keeps what follows the last /, then cuts at the first dot. For example,
     * /a/b/seg_01.ts?k=v becomes seg_01. A ? or . at index 0 is not treated as a separator, so
     * that step keeps the whole text.
     */
    public static String extractBaseName(String url){
        String baseName = "";
        try{
            if(TextUtils.isEmpty(url)){
                return baseName;
            }
            int queryIndex = url.indexOf("?");
            if(queryIndex > 0){
                baseName = url.substring(0, queryIndex);
            }else{
                baseName = url;
            }
            if(TextUtils.isEmpty(baseName)){
                return baseName;
            }
            // A path ending in / leaves an empty name, which is returned as is by the check below.
            queryIndex = baseName.lastIndexOf("/");
            if(queryIndex >= 0){
                baseName = baseName.substring(queryIndex + 1,baseName.length());
            }
            if(TextUtils.isEmpty(baseName)){
                return baseName;
            }
            queryIndex = baseName.indexOf(".");
            if(queryIndex > 0){
                baseName = baseName.substring(0, queryIndex);
            }
        }catch(Exception e){
            e.printStackTrace();
            baseName = "";
        }
        return baseName;
    }

    /**
     * Logs a message at info level in slices of 4000 characters; a 9000-character message goes out
     * as 4000, 4000 and 1000. A null or empty message logs nothing.
     */
    public static void logLongMessage(String tag, String message){
        int offset = 0, len = 1000*4;
        int mLen = TextUtils.isEmpty(message) ? 0 : message.length();
        while(offset < mLen){
            String content;
            // The last slice takes the remainder, so substring never runs past the end.
            if(mLen < offset + len){
                content = message.substring(offset);
            }else{
                content = message.substring(offset, offset+len);
            }
            offset += len;
            Log.i(tag, content);
        }
    }

    /**
     * Shifts a date by whole days through Calendar, so month and year boundaries roll over; a
     * negative count moves back.
     */
    public static Date addDays(Date d,int day){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.DATE, day);
        return calendar.getTime();
    }

    /**
     * A new formatter per call keeps callers on different threads from sharing SimpleDateFormat
     * state, which is not thread-safe.
     */
    public static String formatDate(Date d){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(d);
    }

    /**
     * Turns a key-to-definition map into TsRegionBeans, each carrying the key, the level text from
     * mapDefinitionToLevel and the original definition, in the map's iteration order. A null or
     * empty map gives an empty list, and an exception mid-loop keeps the beans built so far.
     */
    public static ArrayList<TsRegionBean> buildTsRegionBeans(Map<String, String> regionMap){
        ArrayList<TsRegionBean> tsRegionBeans = new ArrayList<TsRegionBean>();
        try {
            if (regionMap!=null && regionMap.size()>0) {
                Set<Map.Entry<String, String>> entrySet = regionMap.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    TsRegionBean bean = new TsRegionBean(entry.getKey(), mapDefinitionToLevel(entry.getValue()), entry.getValue());
                    tsRegionBeans.add(bean);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return tsRegionBeans;
    }

    /**
     * Looks up the encoded form of key. When that form lacks a trailing ==, it also tries the form
     * with == appended, so entries stored with or without that padding both match. An empty list
     * or an empty encoded key gives false.
     */
    public static boolean containsKeyInList(String key, ArrayList<String> list){
        boolean isContains=false;
        if(list==null || list.size()<=0){
            return isContains;
        }
        key = CommonUtils.encode(key);
        if(TextUtils.isEmpty(key)){
            return isContains;
        }
        if(key.endsWith("==")){
            isContains = list.contains(key);
        }else{
            isContains = list.contains(key);
            if(!isContains){
                isContains = list.contains(key+"==");
            }
        }
        return isContains;
    }

    /**
     * Same lookup as containsKeyInList, applied to the map's keys.
     */
    public static boolean containsKeyInMap(String key, Map<String, String> map){
        boolean isContains=false;
        if(map==null || map.size()<=0){
            return isContains;
        }
        key = CommonUtils.encode(key);
        if(TextUtils.isEmpty(key)){
            return isContains;
        }
        if(key.endsWith("==")){
            isContains = map.containsKey(key);
        }else{
            isContains = map.containsKey(key);
            if(!isContains){
                isContains = map.containsKey(key+"==");
            }
        }
        return isContains;
    }

    /**
     * Returns value1 percent of value2, truncated toward zero: 25 and 200 give 50. Either argument
     * being 0 returns 0 at once; the product is computed in float, so very large values lose
     * precision.
     */
    public static int calcPercent(int value1, int value2) {
        if (value2 == 0||value1 == 0) {
            return 0;
        }
        return (int) (((float) value2 * value1) / 100f);
    }

    /**
     * True only when the global parameter isPlaying is exactly the text true; a missing or other
     * value gives false.
     */
    public static boolean isPlaying() {
        String playing = UtWrapper.instance.getGlobalParams().get("isPlaying");
        if(!TextUtils.isEmpty(playing)){
            return "true".equals(playing);
        }
        return false;
    }

    /**
     * Clears the listed caches so their getters read the properties again on next use, then
     * reloads the per-platform values here and in P2PUploadCallback. Fields not cleared here keep
     * their cached values.
     */
    public static void resetState(){
        upDeviceEnabled = "";
        pollInterval = -1;
        pollCount = -1;
        noStartRegion = "";
        remoteCopy = "";
        sessionKey = "";
        lowDiskCloseModel = "";
        lowDiskCloseUtdid = "";

        loadCloudConfig();
        P2PUploadCallback.loadCloudConfig();
    }

    /**
     * Loads the switch once, debug property first and cloud config second, then answers from the
     * cached text; only the exact text true enables it.
     */
    public static boolean isUpDeviceEnabled(){
        if(TextUtils.isEmpty(upDeviceEnabled)){
            String val = SystemProperty.get("debug.proxy.pp2p.upDevice.count", "");
            if(TextUtils.isEmpty(val)) {
                val = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.upDevice.count", "false");
            }
            upDeviceEnabled = val;
        }
        return "true".equals(upDeviceEnabled);
    }

    /**
     * Loaded once from the debug property or the cloud config and parsed with 1 as the fallback;
     * later calls reuse the cached number.
     */
    public static int getPollInterval(){
        if(pollInterval == -1){
            String val = SystemProperty.get("debug.proxy.pp2p.poll.interval", "");
            if(TextUtils.isEmpty(val)) {
                val = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.poll.interval", "1");
            }
            pollInterval = CommonUtils.parseInt(val, 1);
        }
        return pollInterval;
    }

    /**
     * Same loading as getPollInterval, applied to the poll count.
     */
    public static int getPollCount(){
        if(pollCount == -1){
            String val = SystemProperty.get("debug.proxy.pp2p.poll.count", "");
            if(TextUtils.isEmpty(val)) {
                val = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.poll.count", "1");
            }
            pollCount = CommonUtils.parseInt(val, 1);
        }
        return pollCount;
    }

    /**
     * True when the current hour, 0 to 23 in the device's time zone, appears in the cached
     * comma-separated list. Entries are matched as exact text, so the list 1,2,3 at hour 2 gives
     * true, while an entry padded with a space never matches. Any exception gives false.
     */
    public static boolean isNoStartRegion(){
        boolean isNoStart = false;
        int currentHour = 0;
        try {
            if(TextUtils.isEmpty(noStartRegion)) {
                String sysVal = SystemProperty.get("debug.proxy.pp2p.cache.nostart", "");
                if(TextUtils.isEmpty(sysVal)) {
                    sysVal = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.nostart_region", ProxyConfig.supportedCodes);
                }
                // An empty result falls back to ProxyConfig.supportedCodes, so the list is loaded
                // only once.
                noStartRegion = TextUtils.isEmpty(sysVal) ? ProxyConfig.supportedCodes : sysVal;
            }
            Calendar rightNow = Calendar.getInstance();
            currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
            if(!TextUtils.isEmpty(noStartRegion)) {
                List<String> asList = Arrays.asList(noStartRegion.split(","));
                if (asList.contains(String.valueOf(currentHour))) {
                    isNoStart = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            isNoStart = false;
        }
        if(DebugFlags.debug) {
            OttLog.debug(TAG, "getIsNoStartRegion currentHour : " + currentHour + " ,Orange nostart value : " + noStartRegion + " ,isNoStart : " + isNoStart);
        }
        return isNoStart;
    }

    /**
     * Cached the same way as isUpDeviceEnabled; only the exact text true enables remote copy.
     */
    public static boolean isRemoteCopy(){
        if(TextUtils.isEmpty(remoteCopy)){
            String val = SystemProperty.get("debug.proxy.pp2p.remote.copy", "");
            if(TextUtils.isEmpty(val)) {
                val = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.remote.copy", "false");
            }
            remoteCopy = val;
        }
        return "true".equals(remoteCopy);
    }

    /**
     * Maps each definition name to a level; names in one group share a level, and names not listed
     * are handled by mapDefinitionToLevel.
     */
    private static Map<String, Integer> definitionLevels = new HashMap<String, Integer>() {
        {
            put("flv", 0);
            put("flvhd", 0);
            put("flvhdv3", 0);
            put("mp4sd", 0);
            put("mp5sd", 0);
            put("mp5sdv3", 0);

            put("mp4hd", 1);
            put("mp4hdv3", 1);
            put("mp5hd", 1);
            put("mp5hdv3", 1);

            put("mp4hd2", 2);
            put("mp4hd2v2", 2);
            put("mp4hd2v3", 2);
            put("mp5hd2", 2);
            put("mp5hd2v3", 2);

            put("mp4hd3", 3);
            put("mp4hd3v2", 3);
            put("mp4hd3v3", 3);
            put("mp5hd3", 3);
            put("mp5hd3v3", 3);

            put("3gp", 4);
            put("3gphd", 4);
            put("3gphdv3", 4);

            put("mp5hd4", 5);
            put("mp5hd4v3", 5);

            put("dolby", 98);
        }
    };

    /**
     * Returns the level of a definition as text, with 2 for empty or unknown names; for example
     * mp4hd gives 1 and dolby gives 98.
     */
    public static String mapDefinitionToLevel(String definition){
        String level = "2";
        if(TextUtils.isEmpty(definition)){
            return level;
        }
        if (definitionLevels.containsKey(definition)) {
            level = definitionLevels.get(definition).toString();
        } else {
            level = "2";
        }
        return level;
    }

    /**
     * Matches the ttid against three configurable regexes, each as a whole-string match. They are
     * tried in the order that yields 1, then 3, then 2, so the first match wins. An empty ttid, no
     * match, or an invalid pattern from config gives 0. The | in the first default pattern lets it
     * match either of its two alternatives.
     */
    public static int detectPlatformType(){
        int type = 0;
        try{
            String magicTtid = CloudConfigWrapper.getStringConfig("sysplayer.debug.proxy.pp2p.ttid.magic", "10004277|10004396");
            String alifunTtid = CloudConfigWrapper.getStringConfig("sysplayer.debug.proxy.pp2p.ttid.alifun", "10008172");
            String allianceTtid = CloudConfigWrapper.getStringConfig("sysplayer.debug.proxy.pp2p.ttid.alliance", "10008171");
            String ttid = ProxyP2pUtil.getTtid();
            if(DebugFlags.debug) {
                OttLog.debug(TAG, "checkPlatformType magicTtid : " + magicTtid + " ,alifunTtid : " + alifunTtid + " ,allianceTtid : " + allianceTtid + " ,ttid : " + ttid);
            }
            if(!TextUtils.isEmpty(ttid)){
                if(Pattern.matches(magicTtid, ttid)){
                    type = 1;
                    if(DebugFlags.debug) {
                        OttLog.debug(TAG, "checkPlatformType magicTtid ");
                    }
                }else if(Pattern.matches(alifunTtid, ttid)){
                    type = 3;
                    if(DebugFlags.debug) {
                        OttLog.debug(TAG, "checkPlatformType alifunTtid ");
                    }
                }else if(Pattern.matches(allianceTtid, ttid)){
                    type = 2;
                    if(DebugFlags.debug) {
                        OttLog.debug(TAG, "checkPlatformType allianceTtid ");
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return type;
    }

    /**
     * True only when the check switch is true, this app's package name equals the configured one,
     * and the package manager knows the configured target package. An unknown package throws
     * NameNotFoundException, which, like any other throwable, ends in false.
     */
    public static boolean isYingshiInstalled(){
        //判断盒子是否存在yingshi
        try {
            String valCheckYingshi = "", valPkg = "", valPkgCurr = "";
            valCheckYingshi = SystemProperty.get("debug.proxy.pp2p.check.yingshi", "");
            if(TextUtils.isEmpty(valCheckYingshi)){
                valCheckYingshi = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.check.yingshi", "true");
            }
            valPkg = SystemProperty.get("debug.proxy.pp2p.check.yspkg", "");
            if(TextUtils.isEmpty(valPkg)){
                valPkg = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.check.yspkg", "com.yunos.tv.yingshi.boutique");
            }
            valPkgCurr = SystemProperty.get("debug.proxy.pp2p.check.install", "");
            if(TextUtils.isEmpty(valPkgCurr)){
                valPkgCurr = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.check.install", "com.cibn.tv");
            }
            OttLog.debug(TAG, "checkYingshiIsExist val: "+valCheckYingshi+" ,valPkg : "+valPkg+" ,valPkgCurr : "+valPkgCurr);
            if(("true".equals(valCheckYingshi))) {
                if(valPkgCurr.equals(AppContext.context.getPackageName())){
                    // Only whether this lookup throws decides the result.
                    AppContext.context.getPackageManager().getPackageInfo(valPkg, PackageManager.GET_ACTIVITIES);
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Throwable e){
        }
        return false;
    }

    /**
     * Adds writeDataSize bytes to today's total in the PROXY_WRITE_DISK_SIZE record, creating the
     * record when absent. When the stored date is not today, the total restarts at writeDataSize.
     * For example, a stored 100 for today plus 50 gives 150, while the same 100 stored for an
     * earlier day gives 50. Zero or negative sizes are ignored, and exceptions are printed and
     * dropped.
     */
    public static void updateSaveCacheDataSize(long writeDataSize){
        try{
            if(writeDataSize > 0){
                // Runs first so ProxyConfig.defaultValue holds today's date when it is written
                // into a new or restarted record.
                refreshCacheDate();
                CacheBean bean = (CacheBean) P2PCacheDao.getInstance().query(null, "videoId=?", new String[]{"PROXY_WRITE_DISK_SIZE"}, null, null, null);
                if(bean == null){
                    bean = new CacheBean();
                    bean.videoId = "PROXY_WRITE_DISK_SIZE";
                    bean.date = ProxyConfig.defaultValue;
                    bean.cdnSize = "0";
                }
                SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
                String currentTime = sf.format(new Date());
                if(DebugFlags.debug) {
                    OttLog.debug(TAG, "updateSaveCacheDataSize bean.date : " + bean.date + " ,bean.cdnSize : " + bean.cdnSize + " ,writeSize : " + writeDataSize + " ,currentTime : " + currentTime);
                }
                if(!TextUtils.isEmpty(currentTime) && currentTime.equals(bean.date)){
                    bean.cdnSize = String.valueOf(CommonUtils.parseLong(bean.cdnSize, 0L) + writeDataSize);
                } else{
                    bean.date = ProxyConfig.defaultValue;
                    bean.cdnSize = String.valueOf(writeDataSize);
                }
                if(DebugFlags.debug) {
                    OttLog.debug(TAG, "updateSaveCacheDataSize bean.cdnSize : " + bean.cdnSize + " ,bean : " + bean.date);
                }
                if(TextUtils.isEmpty(bean.videoId)){
                    bean.videoId = "PROXY_WRITE_DISK_SIZE";
                    bean.date = ProxyConfig.defaultValue;
                    bean.cdnSize = "0";
                }
                P2PCacheDao.saveBeanSafe(bean);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Compares today's written total with writeDiskSize parsed as a long, and reports full only
     * when the total is strictly greater. A missing record, or one from another day, counts as 0
     * written. The result starts as true, so an exception reports full.
     */
    public static boolean isSaveCacheFull(){
        boolean isFull = true;
        try{
            CacheBean bean = P2PCacheDao.getDiskSizeRecord();
            long hasWriteSize = 0;
            if(bean != null) {
                refreshCacheDate();
                SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
                String currentTime = sf.format(new Date());
                if(!TextUtils.isEmpty(currentTime) && currentTime.equals(bean.date)){
                    hasWriteSize = CommonUtils.parseLong(bean.cdnSize, 0L);
                }
            }
            int type = P2PCacheUtils.platformType;
            if(DebugFlags.debug) {
                OttLog.debug(TAG, "checkSaveCacheIsFull hasWriteSize : " + hasWriteSize + ",bean.date : " + (bean != null ? bean.date : "null") + " type : " + type + " ,PROXY_PP2P_WRITE_DISK_VALUE : " + writeDiskSize);
            }
            // Every branch compares against writeDiskSize. They differ only in the fallback used
            // when it can't be parsed: 1024*1024*1024 bytes for types 1 to 3 and five times that
            // for any other type.
            if(type == 1){
                if(hasWriteSize > CommonUtils.parseLong(writeDiskSize, 1024 * 1024 * 1024L)){
                    isFull = true;
                }else{
                    isFull = false;
                }
            }else if(type == 2){
                if(hasWriteSize > CommonUtils.parseLong(writeDiskSize, 1024 * 1024 * 1024L)){
                    isFull = true;
                }else{
                    isFull = false;
                }
            }else if(type == 3){
                if(hasWriteSize > CommonUtils.parseLong(writeDiskSize, 1024 * 1024 * 1024L)){
                    isFull = true;
                }else{
                    isFull = false;
                }
            }else{
                if(hasWriteSize > CommonUtils.parseLong(writeDiskSize, 5 * 1024 * 1024 * 1024L)){
                    isFull = true;
                }else{
                    isFull = false;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isFull;
    }

    /**
     * Returns the stored total without checking its date, so a total from an earlier day is still
     * reported; 0 when there is no record or an exception occurs.
     */
    public static long getWrittenSize() {
        try {
            CacheBean bean = (CacheBean) P2PCacheDao.getInstance().query(null, "videoId=?", new String[]{"PROXY_WRITE_DISK_SIZE"}, null, null, null);
            if(bean != null){
                return CommonUtils.parseLong(bean.cdnSize, 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Empties the cache directory when isClearAll is true, or when the debug property, or the
     * local config when that is empty, is the text 1. It then reports an event carrying the
     * current time in milliseconds. Any throwable is printed and dropped.
     */
    public static void clearAllCache(boolean isClearAll) {
        try {
            String val = SystemProperty.get("debug.proxy.pp2p.cache.clear", "");
            if(TextUtils.isEmpty(val)) {
                val = Config.getValue("proxy.pp2p.cache.all.clear", "0");
            }

            if("1".equals(val) || isClearAll) {
                OttLog.warn(TAG, "clearAllCache");
                File dir = com.calbetra.m3u8Proxy.videocache.StorageUtils.getIndividualCacheDirectory(AppContext.context);
                if (dir != null) {
                    FileUtils.clearDirectory(dir.getAbsolutePath());
                }
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
                ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99869", extras);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs deleteCacheDirs on P2PThreadPool, so the caller's thread does not wait for file
     * deletion.
     */
    public static void clearDiskCacheAsync(){
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                deleteCacheDirs();
            }
        });
    }

    /**
     * Deletes subdirectories of the cache directory one at a time, in FileListing's order. After
     * each entry it checks whether disk size times ProxyConfig.maxDiskSize exceeds twice
     * CacheContinueUtil.diskKeepSize. Plain files are not deleted but still trigger the check.
     */
    private static void deleteCacheDirs(){
        try {
            File dir = com.calbetra.m3u8Proxy.videocache.StorageUtils.getIndividualCacheDirectory(AppContext.context);
            if (dir != null) {
                List<File> files = FileListing.listFiles(dir);
                if(files!=null && files.size()>0){
                    for(File f: files){
                        if(f.isDirectory()) {
                            FileUtils.deleteDirectory(f.getAbsolutePath());
                        }
                        // stop once enough disk space has been freed
                        if((DiskUtils.getDiskSize() * ProxyConfig.maxDiskSize) - (CacheContinueUtil.diskKeepSize * 2.0F) > 0.0F){
                            return;
                        }
                    }
                }
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
    }


    /**
     * Sets writeDiskSize, onBgCache, onBgUpload and onBgUnpublish. For each one, a non-empty debug
     * property wins on every platform. Otherwise the cloud key with the suffix for platformType is
     * read: magic for 1, alliance for 2, alifun for 3, other for the rest. Defaults are
     * 1024*1024*1024 bytes, five times that for other, and true for the three background switches.
     * An exception leaves the remaining fields at their previous values.
     */
    public static void loadCloudConfig(){
        try {
            int type = platformType;
            String diskVal = SystemProperty.get("debug.proxy.pp2p.write.disk", "");
            if (type == 1) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.write.disk.magic", "1073741824");
                }
            } else if (type == 2) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.write.disk.alliance", "1073741824");
                }
            } else if (type == 3) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.write.disk.alifun", "1073741824");
                }
            } else {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.write.disk.other", "5368709120");
                }
            }
            writeDiskSize = diskVal;
            // diskVal is reused for each following property, so it is reset from that property's
            // own debug key before the platform branch.
            diskVal = SystemProperty.get("debug.proxy.pp2p.onbg.cache", "");
            if (type == 1) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.cache.magic", "true");
                }
            } else if (type == 2) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.cache.alliance", "true");
                }
            } else if (type == 3) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.cache.alifun", "true");
                }
            } else {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.cache.other", "true");
                }
            }
            onBgCache = diskVal;
            diskVal = SystemProperty.get("debug.proxy.pp2p.onbg.upload", "");
            if (type == 1) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.upload.magic", "true");
                }
            } else if (type == 2) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.upload.alliance", "true");
                }
            } else if (type == 3) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.upload.alifun", "true");
                }
            } else {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.upload.other", "true");
                }
            }
            onBgUpload = diskVal;
            diskVal = SystemProperty.get("debug.proxy.pp2p.onbg.unpub", "");
            if (type == 1) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.unpublish.magic", "true");
                }
            } else if (type == 2) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.unpublish.alliance", "true");
                }
            } else if (type == 3) {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.unpublish.alifun", "true");
                }
            } else {
                if (TextUtils.isEmpty(diskVal)) {
                    diskVal = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.onbg.unpublish.other", "true");
                }
            }
            onBgUnpublish = diskVal;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True when the encoded utid fully matches the cached regex. An empty pattern, the literal
     * open or an empty utid turns the check off, and an invalid pattern throws and also gives
     * false.
     */
    public static boolean isCloseByUtdid(){
        try{
            if(TextUtils.isEmpty(closeUtdid)){
                // Any empty result falls through to cloud config, whose default open keeps the
                // check off.
                closeUtdid = SystemProperty.get("debug.proxy.pp2p.close.utdid");
                if(TextUtils.isEmpty(closeUtdid)) {
                    closeUtdid = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.close.utdid", "open");
                }
            }
            if(TextUtils.isEmpty(closeUtdid) || "open".equals(closeUtdid)){
                if(DebugFlags.debug) {
                    OttLog.debug(TAG, "checkP2PCacheCloseByUtdid false, orange is null.");
                }
                return false;
            }
            String utdid = CommonUtils.encode(UtWrapper.instance.getGlobalParams().get("utid"));
            if(DebugFlags.debug) {
                OttLog.debug(TAG, "checkP2PCacheCloseByUtdid utid : " + utdid + " ,P2P_CACHE_CLOSE_UTDID : " + closeUtdid);
            }
            if(TextUtils.isEmpty(utdid)){
                return false;
            }
            boolean isMatch = false;
            isMatch =Pattern.matches(closeUtdid, utdid);
            if(isMatch){
                if(DebugFlags.debug) {
                    OttLog.debug(TAG, "checkP2PCacheCloseByUtdid true");
                }
                return true;
            }
        }catch(Throwable e){
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Same rules as isCloseByUtdid, using the low-disk pattern, which resetState clears so it is
     * reloaded on the next call.
     */
    public static boolean isLowDiskCloseByUtdid(){
        try{
            if(TextUtils.isEmpty(lowDiskCloseUtdid)){
                lowDiskCloseUtdid = SystemProperty.get("debug.proxy.pp2p.close.ldutdid");
                if(TextUtils.isEmpty(lowDiskCloseUtdid)) {
                    lowDiskCloseUtdid = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.low.disk.close.utdid", "open");
                }
            }
            if(TextUtils.isEmpty(lowDiskCloseUtdid) || "open".equals(lowDiskCloseUtdid)){
                if(DebugFlags.debug) {
                    OttLog.debug(TAG, "checkP2PCacheLowDiskCloseByUtdid false, orange is null.");
                }
                return false;
            }
            String utdid = CommonUtils.encode(UtWrapper.instance.getGlobalParams().get("utid"));
            if(DebugFlags.debug) {
                OttLog.debug(TAG, "checkP2PCacheLowDiskCloseByUtdid utid : " + utdid + " ,P2P_CACHE_CLOSE_UTDID : " + closeUtdid);
            }
            if(TextUtils.isEmpty(utdid)){
                return false;
            }
            boolean isMatch = false;
            isMatch =Pattern.matches(lowDiskCloseUtdid, utdid);
            if(isMatch){
                if(DebugFlags.debug) {
                    OttLog.debug(TAG, "checkP2PCacheLowDiskCloseByUtdid true");
                }
                return true;
            }
        }catch(Throwable e){
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * True when Build.MODEL fully matches the cached pattern; open or empty turns the check off,
     * and an invalid pattern gives false.
     */
    public static boolean isCloseByModel(){
        try{
            if(TextUtils.isEmpty(closeModel)){
                closeModel = SystemProperty.get("debug.proxy.pp2p.close.model");
                if(TextUtils.isEmpty(closeModel)) {
                    closeModel = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.close.model", "open");
                }
            }
            if(TextUtils.isEmpty(closeModel) ||  "open".equals(closeModel)){
                if(DebugFlags.debug) {
                    OttLog.debug(TAG, "checkP2PCacheCloseByModel false, orange is null.");
                }
                return false;
            }
            boolean isMatch = Pattern.matches(closeModel, Build.MODEL);
            if(isMatch){
                if(DebugFlags.debug) {
                    OttLog.debug(TAG, "checkP2PCacheCloseByModel true");
                }
                return true;
            }
        }catch(Throwable e){
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Same rules as isCloseByModel, using the low-disk pattern, which resetState clears so it is
     * reloaded on the next call.
     */
    public static boolean isLowDiskCloseByModel(){
        try{
            if(TextUtils.isEmpty(lowDiskCloseModel)){
                lowDiskCloseModel = SystemProperty.get("debug.proxy.pp2p.close.ldmodel");
                if(TextUtils.isEmpty(lowDiskCloseModel)) {
                    lowDiskCloseModel = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.low.disk.close.model", "open");
                }
            }
            if(TextUtils.isEmpty(lowDiskCloseModel) ||  "open".equals(lowDiskCloseModel)){
                if(DebugFlags.debug) {
                    OttLog.debug(TAG, "checkP2PCacheLowDiskCloseByModel false, orange is null.");
                }
                return false;
            }
            boolean isMatch = Pattern.matches(lowDiskCloseModel, Build.MODEL);
            if(isMatch){
                if(DebugFlags.debug) {
                    OttLog.debug(TAG, "checkP2PCacheLowDiskCloseByModel true");
                }
                return true;
            }
        }catch(Throwable e){
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * True only when unpublishEnabled is set and the per-platform onBgUnpublish value is exactly
     * true.
     */
    public static boolean isOnBgUnpublish(){
        if(unpublishEnabled) {
            return "true".equals(onBgUnpublish);
        }
        return false;
    }

    /**
     * The text is cached once but parsed on every call, with 10 as the fallback.
     */
    public static int getHotUploadCount(){
        if(TextUtils.isEmpty(hotUploadCount)){
            hotUploadCount = SystemProperty.get("debug.proxy.pp2p.uphot.cnt");
            if(TextUtils.isEmpty(hotUploadCount)) {
                hotUploadCount = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.hot.upload.file.cnt", "10");
            }
        }
        int count = CommonUtils.parseInt(hotUploadCount, 10);
        return count;
    }

    /**
     * Returns a new LinkedHashMap holding the entries in descending order of each request's
     * vvCount, using EntryComparator. Null or empty input gives an empty map; if sorting throws,
     * the original map itself is returned.
     */
    public static Map<String, CacheRequest> sortMapByValue(Map<String, CacheRequest> oriMap) {
        Map<String, CacheRequest> sortedMap = new LinkedHashMap<String, CacheRequest>();
        if (oriMap == null || oriMap.isEmpty()) {
            return sortedMap;
        }
        try{
            List<Map.Entry<String, CacheRequest>> entryList = new ArrayList<Map.Entry<String, CacheRequest>>(oriMap.entrySet());
            Collections.sort(entryList, new EntryComparator());
            for(Map.Entry<String, CacheRequest> entry: entryList){
                sortedMap.put(entry.getKey(), entry.getValue());
            }
            if(DebugFlags.debug) {
                OttLog.debug(TAG, "sortMapByValue : " + sortedMap.toString());
            }
        }catch(Exception e){
            e.printStackTrace();
            return oriMap;
        }
        return sortedMap;
    }

    /**
     * Raw Comparator used with Collections.sort over Map.Entry elements; compare casts both
     * arguments and delegates to compareEntries.
     */
    static class EntryComparator implements java.util.Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((Map.Entry<String, CacheRequest>)lhs, (Map.Entry<String, CacheRequest>)rhs);
        }

        public int compareEntries(Map.Entry<String, CacheRequest> lhs, Map.Entry<String, CacheRequest> rhs) {
            try{
                // Subtracting lhs from rhs puts larger counts first: counts 5 and 9 give 4, so the
                // entry with 9 sorts ahead. An exception here, such as from a null value, yields
                // 1.
                return (int)(rhs.getValue().vvCount - lhs.getValue().vvCount);
            }catch(Exception e){
                e.printStackTrace();
            }
            return 1;
        }
    }

    /**
     * The boolean cloud config is turned into true or false text so it shares the cached-string
     * form; only the text true turns this on.
     */
    public static boolean isMd5Encrypt(){
        if(TextUtils.isEmpty(md5Encrypt)){
            String val = SystemProperty.get("debug.proxy.pp2p.md5.ept", "");
            if(TextUtils.isEmpty(val)) {
                val = String.valueOf(CloudConfigWrapper.getBooleanConfig("proxy.pp2p.cache.ts.md5.encrypt", true));
            }
            md5Encrypt = val;
        }
        return "true".equals(md5Encrypt);
    }

    /**
     * Read on every call without caching, from the debug property and then local config,
     * defaulting to true.
     */
    public static boolean isSavePlayingStatus(){
        String val = SystemProperty.get("debug.proxy.pp2p.ts.savepl", "");
        if(TextUtils.isEmpty(val)) {
            val = Config.getValue("proxy.pp2p.cache.ts.save.playing.status", "true");
        }
        return "true".equals(val);
    }

    /**
     * Read on every call without caching, from the debug property and then local config; only the
     * text true enables reading from disk.
     */
    public static boolean isReadFromDisk(){
        String val = SystemProperty.get("debug.proxy.pp2p.ts.rdisk", "");
        if(TextUtils.isEmpty(val)) {
            val = Config.getValue("proxy.pp2p.cache.ts.read.from.disk", "true");
        }
        return "true".equals(val);
    }
}
