package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.PUtilsUrl;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;

public class PreloadLookup {
    /**
     * Looks for the file vid|type|md5(base name of url)|segNo in PRELOAD_FILE_DIR. A missing vid,
     * type or directory, or any exception, gives null. A missing or empty file falls back to the
     * fuzzy match only when ProxyConfig.fuzzyMatch is set.
     */
    public static File findPreloadTs(String m3u8Url, String url, int mSegNo){
        File file =null;
        try {
            if (DebugFlags.enabled) {
                OttLog.debug("ProxyPreloadUtil","hasPreloadTs m3u8Url : " +  m3u8Url + " ,preloadTsUrl : " + url + " segNo : " + mSegNo);
            }
            // vid runs from "vid=" to the next "&". type comes from "&type=" when present,
            // otherwise from PUtilsUrl.extractType.
            String vid = CommonUtils.extractBetween(m3u8Url, "vid=", "&", true);
            String type = CommonUtils.extractBetween(m3u8Url, "&type=", "&", true);
            if (TextUtils.isEmpty(type)) {
                type = PUtilsUrl.extractType(m3u8Url);
            }
            if( TextUtils.isEmpty(vid) || TextUtils.isEmpty(type)){
                OttLog.error("ProxyPreloadUtil","hasPreloadTs vid is empty ");
                return file;
            }
            String preloadTsFileName = vid+"|"+type+"|"+CommonUtils.md5(P2PCacheUtils.extractBaseName(url))+"|"+mSegNo;
            if( TextUtils.isEmpty(preloadTsFileName)){
                OttLog.error("ProxyPreloadUtil","hasPreloadTs getPreloadTsFileName is empty ");
                return  file;
            }
            if( TextUtils.isEmpty(ProxyPreload.PRELOAD_FILE_DIR)){
                OttLog.debug("ProxyPreloadUtil","hasPreloadTs PRELOAD_FILE_DIR is empty ");
                return file;
            }
            File preLoadTsFile =new File(ProxyPreload.PRELOAD_FILE_DIR,preloadTsFileName);
            OttLog.debug("ProxyPreloadUtil","hasPreloadTs file : " + preLoadTsFile.getAbsolutePath()
                    +" ,exist : " + preLoadTsFile.exists() + " ,file length : " +  preLoadTsFile.length());
            // A zero-length file counts as not found.
            if(preLoadTsFile.exists()&& preLoadTsFile.length()>0){
                OttLog.debug("ProxyPreloadUtil","hasPreloadTs find>>> ");
                return preLoadTsFile;
            }else if ( ProxyConfig.fuzzyMatch ){
                return findPreloadTsFuzzy(url);
            }
        }catch (Throwable e){
            OttLog.errorWithThrowable("ProxyPreloadUtil","hasPreloadTs exception",e);
        }
        OttLog.debug("ProxyPreloadUtil","hasPreloadTs no find ");
        return file;
    }

    /**
     * Scans the directory for paths ending in ".ts" whose "vid=" value, up to "|", equals the
     * request vid. The "pk_ts_index=" value must also equal the request's ts_seg_no. Keys are
     * matched against the full absolute path. A -1 on either side never matches. The first hit in
     * listFiles order wins, and that order is not defined.
     */
    private static File findPreloadTsFuzzy(final String url) {
        try {
            String requestVid = CommonUtils.extractBetween(url, "vid=", "&", true);
            int segNo = CommonUtils.parseIntOrDefault(CommonUtils.extractBetween(url, "ts_seg_no=", "&", true), -1);
            File dir = new File(ProxyPreload.PRELOAD_FILE_DIR);
            OttLog.debug("ProxyPreloadUtil","hasPreloadTsFuzzyMatchByTimeDiff requestVid : " + requestVid + " segNo : " + segNo);
            File[] listFiles = dir.listFiles();
            if (!TextUtils.isEmpty(requestVid) && listFiles != null && listFiles.length > 0) {
                for (int i=0;i<listFiles.length;i++) {
                    String filePath = listFiles[i].getAbsolutePath();
                    String findVid = CommonUtils.extractBetween(filePath, "vid=", "|", true);
                    if (!TextUtils.isEmpty( filePath) && filePath.endsWith(".ts")) {
                        if (requestVid.equals(findVid)){
                            int findSegNo = CommonUtils.parseIntOrDefault(CommonUtils.extractBetween(filePath, "pk_ts_index=", "|", true), -1);
                            OttLog.debug("ProxyPreloadUtil","hasPreloadTsFuzzyMatchByTimeDiff filePath : "
                                    + filePath + " findVid : " + findVid + " ,findSegNo : " + findSegNo);
                            if (segNo == findSegNo && segNo != -1 && findSegNo != -1) {
                                File tempFile = new File(filePath);
                                if(tempFile.exists()&& tempFile.length()>0){
                                    OttLog.debug("ProxyPreloadUtil","hasPreloadTsFuzzyMatchByTimeDiff find>>> : "
                                            + tempFile.getAbsolutePath() + tempFile.length());
                                    return tempFile;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        OttLog.debug("ProxyPreloadUtil","hasPreloadTsFuzzyMatchByTimeDiff no find");
        return null;
    }

    /**
     * The file name comes from CommonUtils.getPreloadFileName. An empty name or directory, or a
     * missing or zero-length file, gives null. Only Exception is caught here, not every Throwable.
     */
    public static File findPreloadM3u8(final String m3u8Url){
        File file =null;
        try {
            String preloadFileName = CommonUtils.getPreloadFileName(m3u8Url);
            if( TextUtils.isEmpty(preloadFileName)){
                OttLog.error("ProxyPreloadUtil","hasPreloadM3U8 getPreloadFileName is empty : " + preloadFileName);
                return file;
            }
            if( TextUtils.isEmpty(ProxyPreload.PRELOAD_FILE_DIR)){
                OttLog.debug("ProxyPreloadUtil","hasPreloadM3U8 PRELOAD_FILE_DIR is empty");
                return  file;
            }
            File preLoadM3u8File =new File(ProxyPreload.PRELOAD_FILE_DIR,preloadFileName);
            OttLog.debug("ProxyPreloadUtil","hasPreloadM3U8 file : " + preLoadM3u8File.getAbsolutePath()
                    +" ,exist : " + preLoadM3u8File.exists() + " ,file length : " +  preLoadM3u8File.length());
            if(preLoadM3u8File.exists()&& preLoadM3u8File.length()>0){
                OttLog.debug("ProxyPreloadUtil","hasPreloadM3U8 find>>> ");
                return preLoadM3u8File;
            }
        }catch (Exception e){
            e.printStackTrace();
            OttLog.error("ProxyPreloadUtil","hasPreloadM3U8 exception : " + e.getMessage());
        }
        OttLog.debug("ProxyPreloadUtil","hasPreloadM3U8 no find. ");
        return file;
    }

}
