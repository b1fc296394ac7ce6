/*
 * Sends video-info requests to the UPS service through one GetUps instance and turns each reply
 * into success, error and stats callbacks for an OnVideoRequestListener. getVideoUrl and
 * getMultiVideoUrl set host, request host and IP, interface type and a fresh anti-theft parameter
 * on the shared GetUps before each call, so these settings persist from one request into the next.
 * checkResult sorts a single-video reply into one of five outcomes: no stats, failed connection,
 * server error, missing stream, or success. It also records UPS timing, may pre-cache first slices
 * and, on success, registers a network listener. That listener, a NetworkCallback on Lollipop and
 * later or a static BroadcastReceiver before that, sends local broadcasts with action
 * NETWORK_SWITCH_EVENT and a boolean "is_wifi" extra.
 */
package com.youku.playerservice.data.request.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.youku.antitheftchain.interfaces.AntiTheftChainClientType;
import com.youku.antitheftchain.interfaces.AntiTheftChainParam;
import com.youku.player.util.Logger;
import com.youku.player.util.OrangeConfigProxy;
import com.youku.playerservice.PlayerConfig;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.data.request.OnVideoRequestListener;
import com.youku.playerservice.data.request.UpsProxyInfo;
import com.youku.playerservice.error.VideoRequestError;
import com.youku.playerservice.statistics.PlayTimeTrack;
import com.youku.playerservice.statistics.proxy.UtProxy;
import com.youku.playerservice.util.BitStreamUtil;
import com.youku.playerservice.util.MainThreadExecutor;
import com.youku.playerservice.util.OrangeUtil;
import com.youku.playerservice.util.PlayerUtil;
import com.youku.playerservice.util.SessionUnitil;
import com.youku.playerservice.util.TLogUtil;
import com.youku.shuttleproxy.ShuttleProxy;
import com.youku.uplayer.NetCacheSource;
import com.youku.upsplayer.GetUps;
import com.youku.upsplayer.IMultiVideoInfoCallBack;
import com.youku.upsplayer.IVideoInfoCallBack;
import com.youku.upsplayer.data.ConnectStat;
import com.youku.upsplayer.module.AntiTheftChainUtLogType;
import com.youku.upsplayer.module.FirstSlice;
import com.youku.upsplayer.module.PlayError;
import com.youku.upsplayer.module.UtAntiTheaftBean;
import com.youku.upsplayer.module.VideoInfo;
import com.youku.upsplayer.request.NetworkParameter;
import com.youku.upsplayer.request.PlayVideoInfo;
import com.youku.upsplayer.util.AntiTheftChainUtUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UpsService {
    private static final String TAG = "UpsService";

    /**
     * May be null; when present, checkResult copies the UPS timing bean into it and calls
     * onEndReqUps for every reply, including failed ones.
     */
    private PlayTimeTrack mPlayTimeTrack;
    /**
     * Static and public, so it is shared by all instances; each getVideoUrl call overwrites it
     * with the mapped quality of the latest request.
     */
    public static String mPreferClarity;
    /**
     * One GetUps per service, whose timeouts are fixed at construction; its host, type and
     * anti-theft setters are called again before every request.
     */
    private GetUps mUps;
    private String mLang;
    private Context mContext;
    private PlayerConfig mPlayerConfig;
    boolean mUseH265 = false;
    boolean mDisableCache = true;

    /**
     * Builds its own default PlayerConfig instead of taking one, so the domain fallback, request
     * host/IP and UPS type all come from those defaults.
     */
    @Deprecated
    public UpsService(Context context, PlayTimeTrack timeTrack, UpsProxyInfo upsProxyInfo) {
        mContext = context;
        mPlayerConfig = new PlayerConfig();
        mUps = new GetUps(mContext, new NewHttpTask(mContext, getTimeOut(), upsProxyInfo));
        AntiTheftChainParam antiTheftChainParam = null;
        mUps.setAntiTheftChainParam(antiTheftChainParam);
        mPlayTimeTrack = timeTrack;
    }

    /**
     * The config must be non-null, because getDomain, getMultiVideoUrl, getVideoUrl and
     * checkResult dereference it; the anti-theft parameter starts as null and is replaced on each
     * request.
     */
    public UpsService(Context context, PlayerConfig config, PlayTimeTrack timeTrack, UpsProxyInfo upsProxyInfo) {
        mContext = context;
        mUps = new GetUps(mContext, new NewHttpTask(mContext, getTimeOut(), upsProxyInfo));
        AntiTheftChainParam antiTheftChainParam = null;
        mUps.setAntiTheftChainParam(antiTheftChainParam);
        mPlayTimeTrack = timeTrack;
        mPlayerConfig = config;
    }

    public void setParam(boolean useH265, boolean disableCache) {
        mUseH265 = useH265;
        mDisableCache = disableCache;
    }

    /**
     * Parses the remote "ups_retry" value as a comma-separated list of integers; the default
     * "5000,30000" gives {5000, 30000}. Any unparsable element discards the whole list and returns
     * null: "5000,,30000" and "5000, 30000" both fail on "" and " 30000". A value of "," splits
     * into an empty array and also returns null, while "5000," yields {5000} because split drops
     * trailing empty strings.
     */
    private int[] getTimeOut() {
        int[] time_out = null;
        String timeout = OrangeConfigProxy.getInstance().getConfig("player_network_ups", "ups_retry", "5000,30000");
        if (!TextUtils.isEmpty(timeout)) {
            Logger.d(TAG, "getTimeOut " + timeout);
            String[] timeout_array = timeout.split(",");
            if (timeout_array.length <= 0) {
                return null;
            }
            time_out = new int[timeout_array.length];
            for (int i = 0; i < timeout_array.length; i++) {
                if (timeout_array[i] == null) {
                    return null;
                }
                try {
                    time_out[i] = Integer.valueOf(timeout_array[i]);
                } catch (Exception e) {
                    Logger.e(TAG, e.toString());
                    return null;
                }
            }
        }
        return time_out;
    }

    /**
     * The remotely configured domain wins; when it is missing, which is the null default, or
     * empty, the PlayerConfig host is used instead.
     */
    protected String getDomain() {
        String defaultValue = null;
        String host = OrangeConfigProxy.getInstance().getConfig("player_network_ups", "ups_domain", defaultValue);
        if (TextUtils.isEmpty(host)) {
            host = mPlayerConfig.getUpsDomainHost();
        }
        return host;
    }

    /**
     * Always uses UPS type 2, whatever the config says, and passes the caller's callback straight
     * to GetUps, so replies skip checkResult and its error classification, timing and listener
     * registration.
     */
    public void getMultiVideoUrl(PlayVideoInfo videoInfo, NetworkParameter networkParameter, IMultiVideoInfoCallBack multiVideoInfoCallBack) {
        AntiTheftChainParam antiTheftChainParam = new AntiTheftChainParam();
        antiTheftChainParam.setVid(videoInfo.vid);
        antiTheftChainParam.setServerEnv(0);
        antiTheftChainParam.setContext(mContext);
        antiTheftChainParam.setClientTs(videoInfo.client_ts);
        antiTheftChainParam.setAntiTheftChainClientType(AntiTheftChainClientType.Internal);
        antiTheftChainParam.setCcode(videoInfo.ccode);
        antiTheftChainParam.setClientIP(videoInfo.client_ip);
        antiTheftChainParam.setUtid(videoInfo.utid);
        mUps.setHost(getDomain());
        mUps.setReqHost(mPlayerConfig.getUpsReqHost());
        mUps.setReqIp(mPlayerConfig.getUpsReqIP());
        mUps.setUpsType(2);
        mUps.setAntiTheftChainParam(antiTheftChainParam);
        TLogUtil.playLog("ups getMultiVideoUrl");
        mUps.getMultiVideoInfo(videoInfo, networkParameter, multiVideoInfoCallBack);
    }

    /**
     * When sdkVideoInfo is null this returns after logging, and the listener is never called back.
     */
    public void getVideoUrl(final PlayVideoInfo videoInfo, Map<String, String> requestConfig,
            NetworkParameter networkParameter, final SdkVideoInfo sdkVideoInfo, final OnVideoRequestListener onVideoRequestListener, final String preloadType) {
        Logger.d(TAG, "getVideoUrl");
        if (sdkVideoInfo == null) {
            Logger.e(TAG, "empty sdkvideoinfo");
            return;
        }

        mLang = videoInfo.language;
        final AntiTheftChainParam antiTheftChainParam = new AntiTheftChainParam();
        antiTheftChainParam.setVid(videoInfo.vid);
        antiTheftChainParam.setServerEnv(0);
        antiTheftChainParam.setContext(mContext);
        antiTheftChainParam.setClientTs(videoInfo.client_ts);
        antiTheftChainParam.setAntiTheftChainClientType(AntiTheftChainClientType.Internal);
        antiTheftChainParam.setCcode(videoInfo.ccode);
        antiTheftChainParam.setClientIP(videoInfo.client_ip);
        antiTheftChainParam.setUtid(videoInfo.utid);
        // The anti-theft parameter keeps the raw utid, while the request object's utid is
        // URL-encoded in place; passing the same PlayVideoInfo again would encode the value a
        // second time.
        videoInfo.utid = PlayerUtil.urlEncoder(videoInfo.utid);
        mUps.setHost(getDomain());
        mUps.setReqHost(mPlayerConfig.getUpsReqHost());
        mUps.setReqIp(mPlayerConfig.getUpsReqIP());
        int upsType = mPlayerConfig.getUpsType();
        // A request that asks for interface version 2 forces type 2; any other version uses the
        // configured UPS type.
        mUps.setUpsType(videoInfo.upsInterfaceVersion == 2 ? 2 : upsType);
        mUps.setAntiTheftChainParam(antiTheftChainParam);
        TLogUtil.playLog("ups getVideoUrl");

        HashMap<String, String> upsRequestParams = new HashMap<String, String>();
        if (OrangeUtil.enableTs()) {
            upsRequestParams.put("master_m3u8", "1");
            upsRequestParams.put("extag", URLEncoder.encode("EXT-X-PRIVINF"));
        }
        // These defaults are put in the map first, so any same-named keys from upsExtras below
        // replace them.
        upsRequestParams.put("preferClarity", String.valueOf(BitStreamUtil.changeClientQualityToUpsQuality(sdkVideoInfo.getRequestQuality())));

        // extra request params handed over by the caller as a JSON object
        com.youku.playerservice.PlayVideoInfo tempPlayVideoInfo = sdkVideoInfo.getPlayVideoInfo();
        if (tempPlayVideoInfo != null) {
            String tempUpsExtras = tempPlayVideoInfo.getString("upsExtras");
            if (!TextUtils.isEmpty(tempUpsExtras)) {
                try {
                    TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {
                    };
                    // upsExtras must be a flat JSON object of string values; malformed JSON is
                    // swallowed, and the request goes ahead with only the default parameters.
                    Map<String, String> newFiledMap = JSONObject.parseObject(tempUpsExtras, typeRef);
                    upsRequestParams.putAll(newFiledMap);
                } catch (Exception e) {
                }
            }

        }

        mPreferClarity = String.valueOf(BitStreamUtil.changeClientQualityToUpsQuality(sdkVideoInfo.getRequestQuality()));
        // Each reply is handed to checkResult together with the listener and preload type captured
        // from this call.
        mUps.getUrlInfo(videoInfo, upsRequestParams, requestConfig, networkParameter, new IVideoInfoCallBack() {
            @Override
            public void onGetVideoInfoResult(VideoInfo videoInfo, ConnectStat stat) {
                TLogUtil.playLog("ups getVideoUrl success " + videoInfo);
                checkResult(sdkVideoInfo, videoInfo, stat, onVideoRequestListener, preloadType);
            }
        });
    }

    /**
     * Failures are always posted through MainThreadExecutor.execute; a null listener still gets
     * the error code logged but receives nothing.
     */
    private void reportError(final OnVideoRequestListener onVideoRequestListener, final VideoRequestError err) {
        new MainThreadExecutor().execute(new Runnable() {

            @Override
            public void run() {
                TLogUtil.playLog("report ups err: " + err.getErrorCode());
                if (onVideoRequestListener != null) {
                    onVideoRequestListener.onFailed(err);
                }
            }
        });
    }

    /**
     * Action shared by both local broadcasts; receivers read the boolean "is_wifi" extra.
     */
    public static final String NETWORK_SWITCH_EVENT = "com.youku.phone.ups.host_switch";
    /**
     * Static and registered at most once per process on the application context; the flag below
     * guards against a second registration.
     */
    private static NetworkHostSwitchReceiver sNetworkSwitchReceiver = new NetworkHostSwitchReceiver();
    private static boolean sNetworkSwitchReceiverRegistered = false;
    /**
     * Created lazily on the first successful reply, then unregistered and registered again on each
     * later success.
     */
    private NetworkHostSwitchCallback mNetworkSwitchCallback;

    /**
     * Remembers whether the last seen network was Wi-Fi, starting from the state at construction,
     * and broadcasts only when that changes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class NetworkHostSwitchCallback extends ConnectivityManager.NetworkCallback {

        private boolean mIsLastNetworkTypeWifi;
        private Context mApplicationContext;

        public NetworkHostSwitchCallback(Context context) {
            mApplicationContext = context.getApplicationContext();
            mIsLastNetworkTypeWifi = PlayerUtil.isWifi(mApplicationContext);
        }

        @Override
        public void onAvailable(Network network) {
            //这个回调是我们需要监听的网络状态发生变化时的回调
            sendStateChanged(network);

        }

        /**
         * A lost network sends nothing; the next network to become available drives the comparison
         * instead.
         */
        @Override
        public void onLost(Network network) {
            //当我们的网络发生更改并且相应的网络连接断开时，将使用所请求的网络调用此回调。
        }


        /**
         * A network whose NetworkInfo is null counts as not Wi-Fi. Example: the last state was
         * Wi-Fi and a cellular network becomes available, so false differs from true,
         * is_wifi=false is broadcast, and false is stored.
         */
        private void sendStateChanged(Network network) {
            ConnectivityManager connect = (ConnectivityManager) mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connect.getNetworkInfo(network);
            boolean isLastNetworkTypeWifi = (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            if (isLastNetworkTypeWifi == mIsLastNetworkTypeWifi) {
                return;
            }
            Intent intent = new Intent();
            intent.setAction(NETWORK_SWITCH_EVENT);
            intent.putExtra("is_wifi", isLastNetworkTypeWifi);
            LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
            mIsLastNetworkTypeWifi = isLastNetworkTypeWifi;
        }
    }


    /**
     * Used only below Lollipop, and unlike the callback it re-broadcasts the current Wi-Fi state
     * on every connectivity change without comparing it to the previous one.
     */
    private static class NetworkHostSwitchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // forward the current Wi-Fi state to local listeners
            boolean isWifi = PlayerUtil.isWifi(context);
            Intent innerIntent = new Intent();
            innerIntent.setAction(NETWORK_SWITCH_EVENT);
            innerIntent.putExtra("is_wifi", isWifi);
            LocalBroadcastManager.getInstance(context).sendBroadcast(innerIntent);
        }
    }

    /**
     * Sends a custom UT event, whose arguments hold preloadType plus the bean fields, followed by
     * a VODSTART anti-theft log; it does nothing when sdkVideoInfo is null.
     */
    private void antiTheftChainLog(final SdkVideoInfo sdkVideoInfo, String arg1, String preloadType) {
        Logger.d(TAG, "antiTheftChainLog--->arg1:" + arg1 + ",preloadType:" + preloadType);
        if (sdkVideoInfo != null) {
            Map<String, String> args = new HashMap<String, String>();
            args.put("preloadType", preloadType);
            formMap(args, sdkVideoInfo.antiTheaftBean, sdkVideoInfo.getVid());
            UtProxy.getInstance().sendCustomEvent(null,"", arg1, SessionUnitil.playEvent_session, 0L, args);

            AntiTheftChainUtUtil.utlog(AntiTheftChainClientType.Internal, AntiTheftChainUtLogType.VODSTART, sdkVideoInfo.antiTheaftBean);
        }

    }

    /**
     * The "" + concatenation turns null fields into the text "null"; with a null bean the map
     * keeps only what the caller put in, and log_type is always "3".
     */
    private static void formMap(Map<String, String> args, UtAntiTheaftBean antiTheaftBean, String vid) {
        if (antiTheaftBean == null) {
            return;
        }

        args.put("utdid", "" + antiTheaftBean.utid);
        args.put("psid", "" + antiTheaftBean.psid);
        args.put("ups_client_netip", "" + antiTheaftBean.upsClientNetip);
        args.put("ckey", "" + antiTheaftBean.ckey);
        args.put("vid", "" + vid);
        args.put("title", "" + antiTheaftBean.title);
        args.put("log_type", "3");
        args.put("ccode", "" + antiTheaftBean.ccode);
        args.put("uid", "" + antiTheaftBean.uid);
        args.put("vip", "" + antiTheaftBean.vip);
        // An error message is added only when the ckey error flag is set and a message exists.
        if (antiTheaftBean.isCkeyError && antiTheaftBean.ckeyErrorMsg != null) {
            args.put("error_msg", antiTheaftBean.ckeyErrorMsg);
        }

        if (antiTheaftBean.clientid != null) {
            args.put("client_id", "" + antiTheaftBean.clientid);
        } else {
            args.put("client_id", "null");
        }
    }

    /**
     * Runs on whatever thread GetUps uses for its callback; only the listener calls are moved to
     * the main thread.
     */
    private void checkResult(final SdkVideoInfo sdkVideoInfo, final VideoInfo videoInfo, final ConnectStat stat, final OnVideoRequestListener onVideoRequestListener, final String preloadType) {
        // Must run before antiTheftChainLog, which reads this bean.
        sdkVideoInfo.antiTheaftBean = stat != null ? stat.utMsg : null;
        // Only history and lianbo preloads send the anti-theft UT event.
        if ("history_preload".equals(preloadType) || "lianbo_preload".equals(preloadType)) {
            antiTheftChainLog(sdkVideoInfo, "upsGetVideoInfo", preloadType);
        }

        Logger.d(TAG, "checkResult");
        if (mPlayTimeTrack != null) {
            // stat may be null
            if (stat != null) {
                mPlayTimeTrack.mUpsTimeTraceBean = stat.mUpsTimeTraceBean;
            }

            mPlayTimeTrack.onEndReqUps();
        }

        // With no stats at all, the error carries HTTP status 101 and no error code or message.
        if (stat == null) {
            VideoRequestError err = new VideoRequestError(sdkVideoInfo);
            err.setHttpStatus(101);
            reportError(onVideoRequestListener, err);

        } else {
            if (!stat.connect_success) {
                VideoRequestError err = new VideoRequestError(sdkVideoInfo);
                // On a failed connection, the response code serves as both the HTTP status and the
                // error code.
                err.setHttpStatus(stat.response_code);
                err.setErrorCode(stat.response_code);
                err.setErrorMsg(stat.errMsg);
                err.setConnectStat(stat);
                reportError(onVideoRequestListener, err);
            } else {
                // videoInfo may be null
                if (videoInfo != null) {
                    // Raw data is stored before the error checks, so the server-error and 28001
                    // paths keep the raw reply too.
                    sdkVideoInfo.setUpsRawData(stat.rawUpsData);
                }

                if (stat.utMsg != null && stat.utMsg.isCkeyError) {
                    AntiTheftChainUtUtil.utlog(AntiTheftChainClientType.Internal, AntiTheftChainUtLogType.CKEYERROR, stat.utMsg);
                }

                // Error code -2004 is not treated as a server error; it falls through to the
                // stream check and succeeds if a stream is present.
                if (videoInfo != null && videoInfo.getError() != null && videoInfo.getError().code != -2004) {
                    PlayError playError = videoInfo.getError();
                    sdkVideoInfo.setErrorDesc(playError.note);
                    VideoRequestError err = new VideoRequestError(sdkVideoInfo);
                    err.setHttpStatus(stat.response_code);
                    err.setErrorCode(playError.code);
                    err.setErrorInfo(playError.note);
                    err.setConnectStat(stat);
                    // On a server error, the parsed info is applied here on the callback thread,
                    // before onFailed is posted.
                    sdkVideoInfo.setUPSVideoInfo(mContext, videoInfo, mPlayerConfig);
                    Logger.d(TAG, "server err: " + playError.code);
                    Logger.d(TAG, "note " + playError.note);
                    reportError(onVideoRequestListener, err);
                } else {
                    // A response with no parsed info or no stream is reported as error 28001.
                    if (videoInfo == null || videoInfo.getStream() == null) {
                        // videoInfo may be null
                        TLogUtil.loge("ups", "stat.rawUpsData = " + stat.rawUpsData);
                        VideoRequestError err = new VideoRequestError(sdkVideoInfo);

                        err.setHttpStatus(stat.response_code);
                        err.setErrorCode(28001);
                        err.setErrorMsg("UPS返回信息节点异常导致解析不到播放地址");
                        err.setConnectStat(stat);
                        reportError(onVideoRequestListener, err);

                    } else {
                        // preload the first slices only when the shuttle proxy is off
                        if (!ShuttleProxy.checkIfEnabled()) {
                            try {
                                final String key = "enable_first_slice_preload";
                                String value = OrangeConfigProxy.getInstance().getConfig("youku_player_config", key, "true");
                                // Only the exact text "true" enables caching; an exception here,
                                // for example from a null first-slice list, is logged and success
                                // is still delivered.
                                if (value.equals("true")) {
                                    for (FirstSlice firstSlice : videoInfo.getFirstSlice()) {
                                        if (!TextUtils.isEmpty(firstSlice.firstSlice)) {
                                            NetCacheSource.getInstance().cacheUrlForFeeds(firstSlice.firstSlice);
                                        }
                                        if (!TextUtils.isEmpty(firstSlice.openingSlice)) {
                                            NetCacheSource.getInstance().cacheUrlForFeeds(firstSlice.openingSlice);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Logger.d(TAG, "preload first slice error:" + ex);
                                ex.printStackTrace();
                            }
                        }
                        // sdkVideoInfo is filled from the reply only inside this runnable, and
                        // only when a listener exists, so onSuccess always sees the updated
                        // object.
                        new MainThreadExecutor().executeAtOnce(new Runnable() {
                            @Override
                            public void run() {
                                if (onVideoRequestListener != null) {
                                    Logger.d(TAG, "ups to main thread");
                                    sdkVideoInfo.setUPSVideoInfo(mContext, videoInfo, mPlayerConfig);
                                    onVideoRequestListener.onSuccess(sdkVideoInfo);
                                }
                            }
                        });

                        // report the connection stats
                        new MainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (onVideoRequestListener != null) {
                                    onVideoRequestListener.onStat(stat);
                                }
                            }
                        });

                        // (re)register the network switch listener
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            NetworkRequest.Builder builder = new NetworkRequest.Builder();
                            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                            // Unregistering the existing callback first prevents a double
                            // registration; without the permission, a callback removed here stays
                            // unregistered.
                            if (mNetworkSwitchCallback != null) {
                                connectivityManager.unregisterNetworkCallback(mNetworkSwitchCallback);
                            } else {
                                mNetworkSwitchCallback = new NetworkHostSwitchCallback(mContext);
                            }
                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE)== PackageManager.PERMISSION_GRANTED) {
                                //在这儿注册监听事件
                                connectivityManager.registerNetworkCallback(builder.build(), mNetworkSwitchCallback);
                            }

                        } else {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                            // The static flag makes this a one-time registration across every
                            // instance.
                            if (!sNetworkSwitchReceiverRegistered) {
                                mContext.getApplicationContext().registerReceiver(sNetworkSwitchReceiver, filter);
                                sNetworkSwitchReceiverRegistered = true;
                            }
                        }
                    }

                }
            }
        }
    }

}
