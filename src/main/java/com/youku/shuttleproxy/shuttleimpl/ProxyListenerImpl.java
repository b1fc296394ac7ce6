/*
 * Turns m3u8 proxy callbacks into playback statistics. m3u8 and ts outcomes are forwarded to
 * ShuttleTrackerReporter. Each ts record with a valid segment number is also parsed, and its
 * fields are pushed into the shared VpmLogManager singleton: first the current ts source and
 * configured source fields, then onVideoTsUpdate. Backup-info callbacks are dispatched by their
 * uniqueId string to request, ts, video or alarm reporting, or to ShuttleCacheHelper. The speed,
 * duration, exception and running-status callbacks have empty bodies, so those events are dropped
 * here.
 */
package com.youku.shuttleproxy.shuttleimpl;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.NetWorkListener;
import com.youku.shuttleproxy.VpmLogManager;
import com.youku.shuttleproxy.helper.ShuttleCacheHelper;
import com.youku.shuttleproxy.statistics.ShuttleCommonTracker;
import com.youku.shuttleproxy.statistics.ShuttleTrackerReporter;

import java.util.Map;

public class ProxyListenerImpl implements NetWorkListener {
    /**
     * 网络速率的回调
     *
     * @param speedValue  当前的网速
     * @param avgSpeed    平均网速
     * @param maxSpeed    该链接最大网速
     * @param minSpeed    该链接最小网速
     * @param count       有效网速计数
     * @param netStuTime  网络卡顿时间
     */
    @Override
    public void onNetSpeedStatus(int speedValue, int avgSpeed, int maxSpeed, int minSpeed, final int count, final int netStuTime) {

    }

    @Override
    public void onDuration(double duration) {

    }

    /**
     * 网络异常状态的回调
     */
    @Override
    public void onNetException(ErrorCode errorCode, String uniqueId, Exception e
            , int connectTime, String ip, int total, int success, int failed, int ineffect
            , int pingavg, int pingmax, int pingmin, String tscurtemp, Map<String, String> pkData) {

    }

    /**
     * M3u8的信息回调
     */
    @Override
    public void onM3u8Info(ErrorCode errorCode, String uniqueId
            , boolean isBlock, String extra, int download_time
            , Map<String, String> pkData) {

        // Only errorCode, uniqueId and pkData are forwarded; isBlock, extra and download_time are
        // not used by this method.
        ShuttleTrackerReporter.shuttleTrackerReporter().reportShuttleRequestStatus(errorCode, uniqueId, pkData);
    }

    /**
     * ts的信息回调
     */
    @Override
    public void onTsInfo(ErrorCode errorCode, String uniqueId, Map<String, String> pkData) {
        // The tracker report sits before and outside the try block. It runs even for records the
        // statistics below skip, and anything it throws leaves this method.
        ShuttleTrackerReporter.shuttleTrackerReporter().reportShuttleTsStatus(errorCode, uniqueId, pkData);
        // Any runtime failure while reading pkData or updating VpmLogManager is caught at the end
        // and printed, so it does not reach the proxy that invoked the callback.
        try {
            //statistics for p2p: successful reports carrying the current p2p ts url are skipped
            if (!(errorCode == ErrorCode.PROXY_TS_REQ_OK && "99410".equals(uniqueId)
                    && pkData != null && pkData.size() > 0 && pkData.containsKey("pk_ts_curr_url"))
                    && pkData != null) {
                // These are the defaults kept when a key is absent or unparsable: empty strings
                // and zero. tsId starts at -1, which makes the whole record be skipped.
                String url = "";
                String header = "";
                String ip = "";
                long startTime = 0;
                long endTime = 0;
                long fileLen = 0;
                long downLoadedLen = 0;
                long duration = 0;
                int tsId = -1;

                if (pkData.containsKey("seg_no")) {
                    try {
                        // Integer.parseInt also throws NumberFormatException for null, so a
                        // "seg_no" mapped to null is treated like a non-numeric one and tsId stays
                        // -1.
                        tsId = Integer.parseInt(pkData.get("seg_no"));
                    } catch (NumberFormatException e) {

                    }
                }

                // Only non-negative segment numbers go on. For example, seg_no "12" is processed,
                // while "-1" or "abc" leaves VpmLogManager untouched.
                if (tsId >= 0) {
                    if (pkData.containsKey("content_length")) {
                        try {
                            fileLen = Long.parseLong(pkData.get("content_length"));
                        } catch (NumberFormatException e) {

                        }
                    }

                    if (pkData.containsKey("duration")) {
                        try {
                            // Unlike the other numeric fields, this catch takes any Exception. In
                            // every case a failed parse leaves the value at 0.
                            duration = Long.parseLong(pkData.get("duration"));
                        } catch (Exception e) {

                        }
                    }

                    if (pkData.containsKey("req_start_time")) {
                        try {
                            startTime = Long.parseLong(pkData.get("req_start_time"));
                        } catch (NumberFormatException e) {

                        }
                    }

                    if (pkData.containsKey("req_end_time")) {
                        try {
                            endTime = Long.parseLong(pkData.get("req_end_time"));
                        } catch (NumberFormatException e) {

                        }
                    }
                    if (pkData.containsKey("downloaded_time")) {
                        try {
                            downLoadedLen = Long.parseLong(pkData.get("downloaded_time"));
                        } catch (NumberFormatException e) {

                        }
                    }
                    if (pkData.containsKey("ip")) {
                        // A key present with a null value replaces the empty-string default with
                        // null for ip, header and url.
                        ip = pkData.get("ip");
                    }
                    if (pkData.containsKey("header_str")) {
                        header = pkData.get("header_str");
                    }
                    if (pkData.containsKey("url")) {
                        url = pkData.get("url");
                    }
                    // 0: unknown, 1: disk cache, 2: memory cache
                    int tsFrom = 0;
                    // "pk_extra" holds the name of another key, and that key's value is read as
                    // extra. A value starting with either memory prefix gives 2. Otherwise the key
                    // name itself decides: "99760" gives 2, "99750" gives 1, and anything else
                    // stays 0. The prefix check is tested first.
                    if (pkData.containsKey("pk_extra")) {
                        String key = pkData.get("pk_extra");
                        String extra = pkData.get(key);

                        if (extra != null && (extra.startsWith("ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_") || extra.startsWith("ProxyConst.PROXY_EXTRA_TS_MEMORY_"))) {
                            tsFrom = 2;
                        } else if ("99760".equals(key)) {
                            tsFrom = 2;
                        } else if ("99750".equals(key)) {
                            tsFrom = 1;
                        }
                    }
                    if (pkData.containsKey("pk_p2p_b_pcdn_detail")) {
                        String pcdnDetail = pkData.get("pk_p2p_b_pcdn_detail");
                    }
                    // p2pbcdn and curTsSource number the sources differently: "pp2p" sets them to
                    // 2 and 2, "pcdn" to 1 and 3. Any other value, or no "pk_ts_from" at all,
                    // leaves p2pbcdn at 0 and curTsSource at 1.
                    int p2pbcdn = 0; //采用PP2P还是PCDN的标志, 0表示本地源
                    boolean find = false;
                    if (pkData.containsKey("pk_ts_from")) {
                        String p2pFrom = pkData.get("pk_ts_from");
                        if ("pp2p".equals(p2pFrom)) {
                            VpmLogManager.getInstance().curTsSource = 2;
                            p2pbcdn = 2;
                            find = true;
                        } else if ("pcdn".equals(p2pFrom)) {
                            VpmLogManager.getInstance().curTsSource = 3;
                            p2pbcdn = 1;
                            find = true;
                        } else {
                            // In this branch find stays false, so curTsSource is set to 1 by the
                            // check below.
                            String pp2p = pkData.get("pk_p2p_b_pp2p");
                            String pcdn = pkData.get("pk_p2p_b_pcdn");
                            try {
                                Integer.parseInt(pp2p);
                                Integer.parseInt(pcdn);
                            } catch (Throwable e) {

                            }
                            p2pbcdn = 0;
                        }
                    }
                    if (!find) {
                        //PCDN无值，所以认为是本地源
                        VpmLogManager.getInstance().curTsSource = 1;
                    }
                    // find is reset so that the configured source is judged on its own and not
                    // carried over from the "pk_ts_from" match.
                    find = false;
                    // "pp2p" maps to 2, "pcdn" to 3 and "pp2pcdn" to 4. A missing key or any other
                    // value falls through to 1.
                    if (pkData.containsKey("pk_ts_cfg")) {
                        String p2pCfg = pkData.get("pk_ts_cfg");
                        if ("pp2p".equals(p2pCfg)) {
                            VpmLogManager.getInstance().curTsSourceCfg = 2;
                            find = true;
                        } else if ("pp2pcdn".equals(p2pCfg)) {
                            VpmLogManager.getInstance().curTsSourceCfg = 4;
                            find = true;
                        } else if ("pcdn".equals(p2pCfg)) {
                            VpmLogManager.getInstance().curTsSourceCfg = 3;
                            find = true;
                        }
                    }
                    if (!find) {
                        //无配置，认为是本地源
                        VpmLogManager.getInstance().curTsSourceCfg = 1;
                    }

                    // Both source fields are set before this call, so the update runs with this
                    // segment's values already in place. The fifth argument is fixed at 0L and the
                    // boolean at false.
                    VpmLogManager.getInstance().onVideoTsUpdate(tsId, startTime, endTime, downLoadedLen, 0L, duration, fileLen, ip, header, url, false, tsFrom, p2pbcdn);
                    if (pkData.containsKey("proxy_vod_from_p2p_cache")) {
                        // Only the exact string "true" triggers the commit; any other value,
                        // including "TRUE", does not.
                        if ("true".equals(pkData.get("proxy_vod_from_p2p_cache"))) {
                            VpmLogManager.getInstance().commitpp2pVod(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 运行状态的回调
     */
    @Override
    public void onRunningStatus(ErrorCode errorCode, String uniqueId, Map<String, String> pkData) {

    }

    /**
     * 备用的信息回调
     */
    @Override
    public void onBackupInfo(ErrorCode errorCode, String uniqueId, Map<String, String> pkData) {
        // Delegating to the protected onYKUTEvent lets a subclass change the dispatch without
        // overriding the interface method.
        onYKUTEvent(errorCode, uniqueId, pkData);
    }

    protected void onYKUTEvent(ErrorCode errorCode, String uniqueId, Map<String, String> pkData) {
        // A switch on a null String would throw NullPointerException, so null ids return first.
        // Ids not listed in the switch are ignored.
        if (uniqueId == null) {
            return;
        }
        switch (uniqueId) {
            case "99601": //m3u8请求成功
                // For these two ids a fixed error code replaces the one received, while 99603 and
                // 99604 forward the caller's errorCode unchanged.
                ShuttleTrackerReporter.shuttleTrackerReporter().reportShuttleRequestStatus(ErrorCode.PROXY_M3U8_OK, uniqueId, pkData);
                break;
            case "99602": //解析m3u8失败后的回调
                ShuttleTrackerReporter.shuttleTrackerReporter().reportShuttleRequestStatus(ErrorCode.PROXY_M3U8_PARSE_EXCEPTION, uniqueId, pkData);
                break;
            case "99603": //本地ts请求成功
            case "99604": //当前ts请求失败
                ShuttleTrackerReporter.shuttleTrackerReporter().reportShuttleTsStatus(errorCode, uniqueId, pkData);
                break;
            case "99606": //上报命中cache信息
                ShuttleCacheHelper.addNewHitCacheFromShuttle(pkData);
                break;
            case "99961":
                if (pkData != null && !TextUtils.isEmpty(pkData.get("proxyMP4UniqueId"))) {
                    // remove both reads the id and takes it out of the caller's map, so the map
                    // reported as video data no longer carries it. This event reports status 1;
                    // 99962 reports status 2.
                    String videoProxyUrl = pkData.remove("proxyMP4UniqueId");
                    ShuttleTrackerReporter.shuttleTrackerReporter().reportShuttleVideoStatus(videoProxyUrl, 1, pkData);
                }
                break;
            case "99962":
                if (pkData != null && !TextUtils.isEmpty(pkData.get("proxyMP4UniqueId"))) {
                    String videoProxyUrl = pkData.remove("proxyMP4UniqueId");
                    ShuttleTrackerReporter.shuttleTrackerReporter().reportShuttleVideoStatus(videoProxyUrl, 2, pkData);
                }
                break;
            case "99970":
                // This id goes to ShuttleCommonTracker's alarm path rather than
                // ShuttleTrackerReporter. A null pkData reaches reportAlarmVPM, which then commits
                // a success.
                ShuttleCommonTracker.shuttleTrackerReporter().reportAlarmVPM("YKShuttleProxy_VideoProxyUrl", pkData);
                break;
        }
    }
}
