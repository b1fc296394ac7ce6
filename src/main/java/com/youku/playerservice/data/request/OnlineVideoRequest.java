/*
 * Builds UPS playback requests and sends them through UpsService. An instance keeps the context,
 * config, timing tracker, cookie, user agent, ad parameters and a player-ability override.
 * requestVideo turns an SdkVideoInfo into a single-video request via createPlayVideoInfo, while
 * requestMultiVideo builds a lighter request for several vids at once. Both use createNetworkParam
 * for timeouts, cookie and user agent. setPlayerAbility, setAdMap and setSupportSubtitle only
 * affect requestVideo and must be called before it.
 */
package com.youku.playerservice.data.request;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.text.TextUtils;

import com.ut.device.UTDevice;
import com.youku.player.util.Logger;
import com.youku.player.util.OrangeConfigProxy;
import com.youku.playerservice.PlayVideoInfo;
import com.youku.playerservice.PlayerConfig;
import com.youku.playerservice.ProvisionAuthenticator;
import com.youku.playerservice.constants.VideoQuality;
import com.youku.playerservice.data.MediaMap;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.data.request.service.UpsService;
import com.youku.playerservice.statistics.PlayTimeTrack;
import com.youku.playerservice.util.DrmManager;
import com.youku.playerservice.util.OrangeUtil;
import com.youku.playerservice.util.PlayerUtil;
import com.youku.shuttleproxy.ShuttleProxy;
import com.youku.uplayer.LogTag;
import com.youku.upsplayer.IMultiVideoInfoCallBack;
import com.youku.upsplayer.request.NetworkParameter;

import java.util.List;
import java.util.Map;

/**
 * 在线视频请求数据
 */
public class OnlineVideoRequest {
    private Context mContext;
    private PlayTimeTrack mPlayTimeTrack;
    private PlayerConfig mPlayerConfig;
    private Map<String, String> mAdMap;

    private String mCookie;
    private String mUserAgent;

    /**
     * Used as both the connect and the read timeout of every request; nothing in this class
     * changes it.
     */
    private int mTimeout = 50 * 1000;

    private boolean mSupportSubtitle = false;

    private String mPlayerAbility;

    /**
     * config must be non-null. The cookie is read once here, so a cookie changed later is not seen
     * by this instance; yktk, stoken and ptoken are instead read afresh for each request.
     */
    public OnlineVideoRequest(Context context, PlayerConfig config, PlayTimeTrack playTimeTrack) {
        this.mContext = context;
        if (null != config.getDynamicProperties()) {
            mCookie = config.getDynamicProperties().call("cookie");
        }
        mUserAgent = config.getUserAgent();
        this.mPlayTimeTrack = playTimeTrack;
        this.mPlayerConfig = config;
        // Provisioning is checked only on KITKAT and later; requestVideo consults
        // ProvisionAuthenticator.isProvisioned before offering Widevine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ProvisionAuthenticator provisionAuthenticator = new ProvisionAuthenticator(mContext);
            provisionAuthenticator.checkProvision();
        }
    }

    public void setPlayerAbility(String ability) {
        mPlayerAbility = ability;
    }

    public void setAdMap(Map<String, String> ad) {
        mAdMap = ad;
    }

    public void setSupportSubtitle(boolean supportSubtitle) {
        this.mSupportSubtitle = supportSubtitle;
    }

    public void requestVideo(SdkVideoInfo sdkVideoInfo, String key, OnVideoRequestListener listener) {
        Logger.d(LogTag.TAG_PLAYER, "获取正片信息 getVideoUrl");
        // For play type 2 the listener gets the same SdkVideoInfo back synchronously, and no UPS
        // timing event is recorded.
        if (sdkVideoInfo.getPlayVideoType() == 2) {
            // 无需请求ups，直接回调成功
            listener.onSuccess(sdkVideoInfo);
        } else {
            // Widevine is offered only on Android N or later, when MediaDrm supports the Widevine
            // scheme and ProvisionAuthenticator reports provisioning. Bit 8 is set with OR, so
            // repeating this leaves the drm type unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && MediaDrm.isCryptoSchemeSupported(PlayVideoInfo.WIDEVINE_UUID) && ProvisionAuthenticator.isProvisioned()) {
                sdkVideoInfo.setDrmType(sdkVideoInfo.getDrmType() | 8);
                sdkVideoInfo.getPlayVideoInfo().addDrmType(PlayVideoInfo.DrmType.WIDEVINE);
            }
            if (mPlayTimeTrack != null) {
                mPlayTimeTrack.onStartReqUps();
            }
            com.youku.upsplayer.request.PlayVideoInfo playVideoInfo = createPlayVideoInfo(sdkVideoInfo, key);
            // A new UpsService is created per request, carrying the video's UPS proxy info; the
            // key travels on with the listener.
            UpsService upsService = new UpsService(mContext, mPlayerConfig, mPlayTimeTrack, sdkVideoInfo.getUpsProxyInfo());
            NetworkParameter parameter = createNetworkParam();
            upsService.getVideoUrl(playVideoInfo, mAdMap, parameter, sdkVideoInfo, listener, key);
        }
    }

    /**
     * vids must hold at least one entry, because the first becomes the request's vid and the whole
     * list only travels in the comma-joined vids field. quality goes through createQxdParam, so a
     * code outside the five base ones is sent as an empty qxd.
     */
    public void requestMultiVideo(List<String> vids, int quality, IMultiVideoInfoCallBack callback) {
        com.youku.upsplayer.request.PlayVideoInfo playVideoInfo = new com.youku.upsplayer.request.PlayVideoInfo();
        playVideoInfo.qxd = createQxdParam(quality);
        playVideoInfo.vid = vids.get(0);
        // Unlike createPlayVideoInfo, this request always uses the fixed ccode with no config
        // lookup.
        playVideoInfo.ccode = "01010101";
        playVideoInfo.client_ip = PlayerUtil.getIp(mContext);
        playVideoInfo.client_ts = String.valueOf(System.currentTimeMillis() / 1000);
        int networkType = PlayerUtil.getNetType(mContext);
        playVideoInfo.utid = UTDevice.getUtdid(mContext);
        // Empty vids are skipped and each kept one is followed by a comma. For ["a", "", "b"] this
        // yields "a,b,", trimmed to "a,b" below.
        StringBuilder vidStringBuilder = new StringBuilder();
        for (String vid : vids) {
            if (!TextUtils.isEmpty(vid)) {
                vidStringBuilder.append(vid);
                vidStringBuilder.append(",");
            }
        }
        if (vidStringBuilder.toString().length() > 0) {
            if (vidStringBuilder.toString().lastIndexOf(",") == vidStringBuilder.toString().length() - 1) {
                vidStringBuilder.deleteCharAt(vidStringBuilder.length() - 1); //最后一个逗号
            }
        }
        playVideoInfo.vids = vidStringBuilder.toString();
        // The H.265 and HLS flags here follow the feed switches in OrangeUtil, not device support.
        if (OrangeUtil.enableFeedH265()) {
            playVideoInfo.h265 = "1";
        } else {
            playVideoInfo.h265 = "0";
        }
        if (OrangeUtil.enableFeedHls()) {
            playVideoInfo.hls = "1";
        } else {
            playVideoInfo.hls = "0";
        }
        // Net type 1 is sent as "1000", types 2 to 4 as "4000", and any other value as "9999";
        // createPlayVideoInfo uses the same mapping.
        switch (networkType) {
            case 1:
                playVideoInfo.network = "1000";
                break;
            case 2:
            case 3:
            case 4:
                playVideoInfo.network = "4000";
                break;
            default:
                playVideoInfo.network = "9999";
                break;
        }
        UpsService upsService = new UpsService(mContext, mPlayerConfig, mPlayTimeTrack, null);
        upsService.getMultiVideoUrl(playVideoInfo, createNetworkParam(), callback);
    }

    private NetworkParameter createNetworkParam() {
        NetworkParameter parameter = new NetworkParameter();
        parameter.connect_timeout = mTimeout;
        parameter.cookie = mCookie;
        parameter.userAgent = mUserAgent;
        parameter.read_timeout = mTimeout;
        return parameter;
    }

    /**
     * Fills the UPS request fields from the SdkVideoInfo, the player config, device state and
     * remote config switches. As a side effect, it writes the chosen play ability back into
     * sdkVideoInfo.mPlayAbility.
     */
    private com.youku.upsplayer.request.PlayVideoInfo createPlayVideoInfo(SdkVideoInfo sdkVideoInfo, String key) {
        com.youku.upsplayer.request.PlayVideoInfo playVideoInfo = new com.youku.upsplayer.request.PlayVideoInfo();

        com.youku.playerservice.PlayVideoInfo mPlayVideoInfo = sdkVideoInfo.getPlayVideoInfo();
        playVideoInfo.upsInterfaceVersion = sdkVideoInfo.getUpsInterfaceVersion();
        playVideoInfo.compress = sdkVideoInfo.isUpsV2Compressed();
        // qxd is set only when the video asks for it; otherwise it keeps the request object's
        // default.
        if (sdkVideoInfo.isUseQxd()) {
            playVideoInfo.qxd = createQxdParam(sdkVideoInfo.getRequestQuality());
        }
        if (!TextUtils.isEmpty(sdkVideoInfo.getLastPsid())) {
            playVideoInfo.psid = sdkVideoInfo.getLastPsid();
        }
        // An id that PlayerUtil.isVid rejects is sent as showid, with an empty vid.
        if (PlayerUtil.isVid(sdkVideoInfo.getVid()))
            playVideoInfo.vid = sdkVideoInfo.getVid();
        else {
            playVideoInfo.vid = "";
            playVideoInfo.showid = sdkVideoInfo.getVid();
        }

        if (mPlayVideoInfo != null && !TextUtils.isEmpty(mPlayVideoInfo.getPassword())) {
            playVideoInfo.password = mPlayVideoInfo.getPassword();
        }
        if (null != mPlayVideoInfo) {
            if (!TextUtils.isEmpty(mPlayVideoInfo.getSrc())) {
                playVideoInfo.src = mPlayVideoInfo.getSrc();
            }
        }
        playVideoInfo.client_ip = PlayerUtil.getIp(mContext);

        // ccode comes from the video first, then from the player config, and falls back to the
        // fixed default when both are empty.
        if (sdkVideoInfo.getPlayVideoInfo() != null && !TextUtils.isEmpty(sdkVideoInfo.getPlayVideoInfo().getCCode())) {
            playVideoInfo.ccode = sdkVideoInfo.getPlayVideoInfo().getCCode();
        } else if (!TextUtils.isEmpty(mPlayerConfig.getCCode())) {
            playVideoInfo.ccode = mPlayerConfig.getCCode();
        } else {
            playVideoInfo.ccode = "01010101";
        }


        // A stage of 0 sends no show_videoseq at all.
        if (sdkVideoInfo.getVideoStage() != 0) {
            playVideoInfo.show_videoseq = String.valueOf(sdkVideoInfo.getVideoStage());
        }

        playVideoInfo.utid = UTDevice.getUtdid(mContext);

        playVideoInfo.client_ts = String.valueOf(System.currentTimeMillis() / 1000L);
        playVideoInfo.point = "1";
        playVideoInfo.audiolang = "1";
        if (mSupportSubtitle)
            playVideoInfo.media_type = "standard,audio,subtitle";
        else
            playVideoInfo.media_type = "standard,audio";

        // H.265 is requested only when the video does not opt out and MediaMap reports device
        // support.
        boolean isNotRequest265 = sdkVideoInfo.isNotRequest265();
        Logger.d(LogTag.TAG_PLAYER, "createPlayVideoInfo --> isNotRequest265 :" + isNotRequest265);
        if (isNotRequest265) {
            playVideoInfo.h265 = "0";
        } else {
            if (MediaMap.supporth265()) {
                playVideoInfo.h265 = "1";
            } else {
                playVideoInfo.h265 = "0";
            }
        }

        // A non-empty ability from setPlayerAbility wins. Otherwise the ability is computed only
        // when the TS switch is on, and is null when it is off.
        if (mPlayerAbility == null || mPlayerAbility.isEmpty()) {
            if (OrangeUtil.enableTs()) {
                playVideoInfo.play_ability = convertPlayerAbility(sdkVideoInfo);
            } else {
                playVideoInfo.play_ability = null;
            }
        } else {
            playVideoInfo.play_ability = mPlayerAbility;
        }
        //记录当前Player的ability
        sdkVideoInfo.mPlayAbility = playVideoInfo.play_ability;
        int networkType = PlayerUtil.getNetType(mContext);
        switch (networkType) {
            case 1:
                playVideoInfo.network = "1000";
                break;
            case 2:
            case 3:
            case 4:
                playVideoInfo.network = "4000";
                break;
            default:
                playVideoInfo.network = "9999";
                break;
        }
        // tq is "0" only for the key normal_load in any letter case; any other key, null included,
        // gives "1".
        playVideoInfo.tq = "0";
        if (!"normal_load".equalsIgnoreCase(key)) {
            //非normal_load请求时tq为1
            playVideoInfo.tq = "1";
        }
        playVideoInfo.brand = Build.BRAND;
        playVideoInfo.os_ver = mPlayerConfig.getOsVersion();
        playVideoInfo.app_ver = mPlayerConfig.getAppVersion();
        //带上mac地址
        playVideoInfo.mac = mPlayerConfig.getMacAddress();

        if (null != mPlayerConfig.getDynamicProperties()) {
            String yktk = mPlayerConfig.getDynamicProperties().call("yktk");
            playVideoInfo.yktk = yktk;
            String stoken = mPlayerConfig.getDynamicProperties().call("stoken");
            playVideoInfo.stoken = stoken;
            String ptoken = mPlayerConfig.getDynamicProperties().call("ptoken");
            playVideoInfo.ptoken = ptoken;
        }

        // Any exception while getting the key index or the encrypted value is swallowed, so the
        // request still goes out; fields not yet assigned keep their defaults.
        try {
            Logger.d(DrmManager.TAG, "播放请求前从安全保镖接口获取加密R1，将encryptR_client和key_index参数传给ups服务端");
            String key_index = DrmManager.getKeyIndex(mContext);
            String encryptR_client = DrmManager.generateEncryptRClient(mContext, sdkVideoInfo, key_index, "");
            playVideoInfo.encryptR_client = PlayerUtil.urlEncoder(encryptR_client);
            playVideoInfo.key_index = key_index;
            Logger.d(DrmManager.TAG, "staticSafeEncrypt:" + encryptR_client);
            Logger.d(DrmManager.TAG, "encryptR_client:" + playVideoInfo.encryptR_client);
            Logger.d(DrmManager.TAG, "key_index:" + key_index);
        } catch (Exception e) {
        }


        playVideoInfo.drm_type = String.valueOf(sdkVideoInfo.getPlayVideoInfo().getDrmType()); // 获取drm类型
        // d_type is sent only when the remote dolby_switch value is "1". Its default is "0", so it
        // stays off unless configured.
        if ("1".equals(OrangeConfigProxy.getInstance().getConfig("network_retry_config", "dolby_switch", "0"))) {
            playVideoInfo.d_type = MediaMap.getDolbyStreamType(); // 杜比
        }
        playVideoInfo.plic_source = sdkVideoInfo.getPlicSource();
        playVideoInfo.censor = sdkVideoInfo.getCensor();
        playVideoInfo.decode_ability = mPlayerConfig.getDecodeAbility();
        return playVideoInfo;
    }

    /**
     * 将清晰度转换为ups的qxd参数，其他清晰度返回空串
     */
    private String createQxdParam(int qualityType) {
        // Maps player codes to UPS codes: 3GPHD 5 to "1", SD 2 to "2", HD 1 to "3", HD2 0 to "4"
        // and HD3 4 to "5". Any other code, such as AUTO 3, gives "".
        return qualityType == VideoQuality.VIDEO_QUALITY_3GPHD ? "1"
                : (qualityType == VideoQuality.VIDEO_QUALITY_SD ? "2"
                : (qualityType == VideoQuality.VIDEO_QUALITY_HD ? "3"
                : (qualityType == VideoQuality.VIDEO_QUALITY_HD2 ? "4"
                : (qualityType == VideoQuality.VIDEO_QUALITY_HD3 ? "5" : ""))));
    }

    /**
     * Sums flag values and returns the total in decimal; because the added values share no bits,
     * the sum equals their OR. The 50 fps resolution adds 7, 3 or 1, and only one can match.
     * Try-bit-stream adds 8. PWHdr support adds 0x20 and 0x40, plus 0x10 at 4K or 1080P 50 fps.
     * 0x80 and 0x100 are always added. For example, 4K_50 with PWHdr and nothing else gives
     * 7+16+32+64+128+256 = "503".
     */
    private String convertPlayerAbility(SdkVideoInfo videoInfo) {
        int ability = 0;
        String decodeResolution50FPS = mPlayerConfig.getDecodeResolution50FPS();
        if (decodeResolution50FPS != null) {
            if (decodeResolution50FPS.equals("4K_50")) {
                ability = ability + 7;
            }
            if (decodeResolution50FPS.equals("1080P_50")) {
                ability = ability + 3;
            }
            if (decodeResolution50FPS.equals("720P_50")) {
                ability = ability + 1;
            }
        }
        if (videoInfo.getRequestTryBitStream()) {
            ability = ability + 8;
        }
        if (mPlayerConfig.isSupportPWHdr()) {
            if (null != decodeResolution50FPS && (decodeResolution50FPS.equals("4K_50") ||
                    decodeResolution50FPS.equals("1080P_50"))) {
                ability += 0x10;
            }
            //支持Hdr 视频输出
            ability += 0x20;
            //支持tc配置
            ability += 0x40;
        }
        //始终带上的能力位
        ability += 0x80;
        ability += 0x100;

        // 0x4000 is added when ShuttleProxy is enabled, or for play type 1 when the
        // cache_show_all_definition switch is "1", which is also its default.
        if (ShuttleProxy.checkIfEnabled() || (videoInfo.getPlayVideoInfo().getPlayType() == 1 && "1".equals(OrangeConfigProxy.getInstance().getConfig("youku_player_config", "cache_show_all_definition", "1")))) {
            ability += 0x4000;
        }
        //支持h265 和4K
        if (MediaMap.supporth265() && "1".equals(OrangeConfigProxy.getInstance().getConfig("player_config", "4k_support", "0"))) {
            // Reached only with device H.265 support and the 4k_support switch set to "1"; that
            // switch defaults to "0".
            ability += 0x8000;
        }
        return String.valueOf(ability);
    }

}
