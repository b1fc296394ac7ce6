/*
 * Collects everything the player needs to know about one video. The constructor seeds it from a
 * PlayVideoInfo. Each UPS response then fills it through setUPSVideoInfo, which parses the
 * controller, basic video fields, subtitles, bit streams, head and tail, pay info and show, in
 * that order, and then chooses mCurrentBitStream. Building the bit stream list merges H.265 and
 * H.264 streams by audio language and quality, records DRM keys and skip counts in maps, and may
 * append master streams. Later quality, language, DRM, duration, VR and CDN queries all read the
 * chosen current stream. Cache fields must be set before isCached, and R1 before the response, to
 * give their intended results.
 */
package com.youku.playerservice.data;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.taobao.orange.OrangeConfig;
import com.youku.player.util.Logger;
import com.youku.playerservice.PlayVideoInfo;
import com.youku.playerservice.PlayerConfig;
import com.youku.playerservice.data.MediaMap.MediaFormat;
import com.youku.playerservice.data.request.UpsProxyInfo;
import com.youku.playerservice.statistics.PlayTimeTrack;
import com.youku.playerservice.util.BitStreamUtil;
import com.youku.playerservice.util.DrmManager;
import com.youku.playerservice.util.ListUtils;
import com.youku.playerservice.util.OrangeUtil;
import com.youku.playerservice.util.PlayerUtil;
import com.youku.playerservice.util.TLogUtil;
import com.youku.shuttleproxy.ShuttleProxy;
import com.youku.uplayer.LogTag;
import com.youku.uplayer.MediaPlayerProxy;
import com.youku.upsplayer.module.AfterVideoInfo;
import com.youku.upsplayer.module.Controller;
import com.youku.upsplayer.module.Dvd;
import com.youku.upsplayer.module.Fee;
import com.youku.upsplayer.module.Pay;
import com.youku.upsplayer.module.PreVideoInfo;
import com.youku.upsplayer.module.PreVideoSegs;
import com.youku.upsplayer.module.SceneContent;
import com.youku.upsplayer.module.Segs;
import com.youku.upsplayer.module.Show;
import com.youku.upsplayer.module.Stream;
import com.youku.upsplayer.module.Trial;
import com.youku.upsplayer.module.User;
import com.youku.upsplayer.module.UtAntiTheaftBean;
import com.youku.upsplayer.module.Video;
import com.youku.upsplayer.module.VideoInfo;
import com.youku.upsplayer.module.VipPayInfo;
import com.youku.upsplayer.module.Watermark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable per-video state. Only the methods that replace mUPSVideoInfo are synchronized; getters
 * read fields without locking.
 */
public class SdkVideoInfo {
    /**
     * Play-type codes stored in mPlayVideoType and picked once in the constructor.
     */
    public static final int VIDEO_TYPE_UPS = 1;
    public static final int VIDEO_TYPE_DIRECT = 2;
    @Deprecated
    public static final int VIDEO_TYPE_STREAM_SEG_LIST = 3;
    public static final int VIDEO_TYPE_STREAM = 4;
    /**
     * These strings are matched against Stream.drm_type in setDrmArray to choose which DRM branch
     * fills the key maps.
     */
    public static final String SELF_DRM = "copyrightDRM";
    public static final String BUSINESS_DRM = "chinaDRM";
    public static final String WIDEVINE_DRM = "widevine";

    private static final String TAG = LogTag.TAG_PLAYER;

    /**
     * @see com.youku.playerservice.data.QualityWeight#QUALITY_WEIGHT_MAX_GAP
     */
    @Deprecated
    public static int QUALITY_WEIGHT_MAX_GAP = QualityWeight.QUALITY_WEIGHT_MAX_GAP;

    /**
     * Position 0 is reserved; positions 1 to 3 hold the three DRM type strings in the same order
     * as the constants above.
     */
    private static final String[] DRM_TYPE_INDEXES = {"RESERVED", "copyrightDRM", "chinaDRM", "widevine"};

    private String mTitle;
    private String mChannelId;
    private String mSChannelId;
    protected String mDirectUrl;
    private boolean mDirectUrlH265;
    private String mVid;
    private String mVidDecode;
    private int mPlayVideoType;
    private boolean mIsSkipHeadTail = false;
    private int mProgress = 0;
    private boolean mIsRTMP = false;

    private boolean mIsExclusive;
    private int mStreamMode;
    private boolean mIsVerticalVideo;
    private boolean isSelfDrm;
    private boolean isWidevineDrm;

    /**
     * Starts at -1 and is overwritten by the constructor with the quality asked for by the caller;
     * setUPSVideoInfo passes it to stream selection.
     */
    private int mRequestQuality = -1;
    private String mRequestLanguageCode = "";
    /**
     * Follows the chosen stream: setCurrentBitStream and setUPSVideoInfo copy its quality type
     * here. isPlayingCacheQuality compares it against mCacheVideoQuality.
     */
    private int mCurrentQuality = -1;
    /**
     * Starts at -1 until setCacheVideoQuality runs; the setter also mirrors the value into
     * mCacheInfo.
     */
    public int mCacheVideoQuality = -1;
    private String mCacheVideoLang = "";
    /**
     * mBitStreamList is the selectable list after merging, with kept H.265 streams placed first.
     * mH264BitStreamList keeps every valid non-H.265 stream, including ones hidden by an H.265
     * twin.
     */
    private List<BitStream> mBitStreamList = new ArrayList<BitStream>();
    private List<BitStream> mH264BitStreamList = new ArrayList<BitStream>();
    private BitStream mCurrentBitStream;

    private boolean isBusinessfDrm;
    private int mHeaderTime;

    private boolean mIsFirstLoaded = false;
    private boolean mIsSendVVEnd = false;
    private boolean mIsSendVV = false;
    private boolean mIsUseQxd = false;

    private String mErrorDesc;
    private int mDuration;
    private String mCDNIP = "";
    private int mVideoStage = 0;

    private PayInfo mPayInfo;

    /**
     * Written only by getIsRtmpe. When none of its cases match, the field keeps whatever code was
     * computed last.
     */
    private int isRtmpe = 0;

    private Map<String, String> mDrmKeyMap = new HashMap<String, String>();
    private Map<String, Integer> mDrmSkipCntMap = new HashMap<String, Integer>();
    /**
     * Key set from outside through setDirectUrlDrmKey. getDrmKey returns it for direct-URL
     * playback and for playback of the cached quality.
     */
    private String mDirectUrlDrmKey = null;
    public int preVideoDuration = 0;
    public int afterVideoDuration = 0;

    protected VideoInfo mUPSVideoInfo;
    private UpsProxyInfo mUpsProxyInfo;
    protected List<StreamSegItem> mStreamSegList;

    /**
     * ups版本
     */
    private int mUpsInterfaceVersion = 1;
    public boolean mUpsV2Compressed = false;
    /**
     * 是否使用硬解
     */
    private boolean mUsingHardwareDecode;
    private String mUpsRawData;
    /**
     * 播放类型，如 net / local
     */
    private String mPlayType;
    private boolean notRequest265;

    private boolean mHasCache;
    /**
     * 是否正在下载
     */
    protected boolean mIsDownloading;
    /**
     * 专辑id
     */
    private String mShowId;

    private String mShowName;
    private String mShowThumbUrl;
    private String mShowVThumbUrl;
    private List<String> mShowKinds;
    private String mCopyRight;
    private boolean mIsPanorama;
    private int mVideoType;
    private boolean mIsHLS;
    private boolean mHasHead;
    private boolean mHasTail;
    private int mTailTime;
    private String mDRMR1;
    protected long mSegsTotalVideoMilliSeconds;
    private String mPlayWay = "net";
    private String mCacheType = "local";
    protected int mShowVideoSeq;
    private PlayTimeTrack mPlayTimeTrack;
    private String mFirstSubtitleUrl;
    private String mSecondSubtitleUrl;

    // 上一次UPS请求的psid
    protected String mLastPsid;
    /**
     * Overwritten in the constructor by PlayVideoInfo.getDrmType() and copied by copyDrmSettings,
     * so the initial value only survives if neither runs.
     */
    private int mDrmType = 7;
    /**
     * 备用扩展信息，无PlayVideoInfo时返回
     */
    private Bundle mExtras = new Bundle();

    /**
     * 记录缓存信息
     */
    private final CacheInfo mCacheInfo;

    /**
     * Set during constructBitStreamList to the stream type of the last stream whose media format
     * is 99; it is not cleared when the list is rebuilt.
     */
    private String dolbyStreamType;
    //    dolby流list，用来做支持列表
    private List<String> dolbyList = new ArrayList<String>() {
        {
            add("mp4hd3v2sdr_dolby");
            add("mp5hd3v2vision_atmos");
            add("mp5hd3v2vision_dolby");
            add("mp5hd3v2hdr_dolby");
            add("mp5hd3v2hdr_atmos");
            add("mp4hd3v2sdr_atmos");
        }
    };

    public UtAntiTheaftBean antiTheaftBean = new UtAntiTheaftBean();
    /**
     * 是否支持多CDN
     */
    private int isMultiCDN = -1;

    private PlayVideoInfo mPlayVideoInfo;

    /**
     * Copies request fields from PlayVideoInfo. mCurrentQuality starts equal to the requested
     * quality until a real stream is chosen.
     */
    public SdkVideoInfo(PlayVideoInfo playVideoInfo) {
        mCacheInfo = new CacheInfo();
        mPlayVideoInfo = playVideoInfo;
        mVid = playVideoInfo.vid;
        mRequestQuality = playVideoInfo.getRequestQuality();
        mCurrentQuality = playVideoInfo.getRequestQuality();
        mProgress = playVideoInfo.getPoint();
        mDrmType = playVideoInfo.getDrmType();

        setVideoStage(playVideoInfo.getVideoStage());
        setPlaylistId(playVideoInfo.getPlaylistId());
        setShowId(playVideoInfo.getShowId());
        setSkipHeadTail(playVideoInfo.isSkipHeadTail());
        setNotRequest265(playVideoInfo.isNotRequest265());
        setRequestLanguageCode(playVideoInfo.getLanguageCode());
        setUpsProxyInfo(playVideoInfo.getUpsProxyInfo());

        // Chooses the play type: a direct URL wins only when direct play is requested and a URL
        // exists. Otherwise a supplied stream object gives STREAM, and everything else goes
        // through UPS.
        if (playVideoInfo.isPlayDirectly() && playVideoInfo.getUrl() != null) {
            mPlayVideoType = VIDEO_TYPE_DIRECT;
            mDirectUrl = playVideoInfo.getUrl();
            // Whether the direct URL is H.265 comes from the "h265_url" extra, defaulting to
            // false.
            mDirectUrlH265 = playVideoInfo.getBoolean("h265_url", false);
        } else if (playVideoInfo.getStream() != null) {
            mPlayVideoType = VIDEO_TYPE_STREAM;
        } else {
            mPlayVideoType = VIDEO_TYPE_UPS;
        }
        mPlicSource = playVideoInfo.getPlicSource();
        mCensor = playVideoInfo.getCensorValue();
        setRequestTryBitStream(playVideoInfo.mRequestTryBitStream);
    }

    public PlayVideoInfo getPlayVideoInfo() {
        return mPlayVideoInfo;
    }

    public SdkVideoInfo setPlayVideoInfo(PlayVideoInfo playVideoInfo) {
        mPlayVideoInfo = playVideoInfo;
        return this;
    }

    private String mPlicSource;
    private String mCensor;

    public void setPlayerServicePlicSource(String plicSource) {
        mPlicSource = plicSource;
    }

    public String getPlicSource() {
        return mPlicSource;
    }

    public String getCensor() {
        return mCensor;
    }

    public String getDirectUrl() {
        return mDirectUrl;
    }

    public boolean isDirectUrlH265() {
        return mDirectUrlH265;
    }

    public void setDirectUrlH265(boolean directUrlH265) {
        mDirectUrlH265 = directUrlH265;
    }

    public CacheInfo getCacheInfo() {
        return mCacheInfo;
    }

    /**
     * Checks run in a fixed order and the first match wins, so an RTMP video that also carries
     * self DRM reports 1. The space_navigation video type is only consulted when all four flags
     * are false.
     */
    public int getIsRtmpe() {
        /*
         * URL加密方式（0:未知 1:rtmp 2:自研DRM 3:商业DRM 4:Widevine DRM 10:space_navigation）
         */
        if (isRTMP()) {
            isRtmpe = 1;
        } else if (isSelfDrm()) {
            isRtmpe = 2;
        } else if (isBusinessfDrm()) {
            isRtmpe = 3;
        } else if (isWidevineDrm()) {
            isRtmpe = 4;
        } else if (mUPSVideoInfo != null && mUPSVideoInfo.getVideo() != null && mUPSVideoInfo.getVideo().type != null) {
            String[] videoTypes = mUPSVideoInfo.getVideo().type;
            for (String videoType : videoTypes) {
                if ("space_navigation".equals(videoType)) {
                    isRtmpe = 10;
                    break;
                }
            }
        }
        return isRtmpe;
    }

    /**
     * True for self-developed and business DRM only; a Widevine-only video is not excluded here.
     */
    public boolean isNotSupportDlna() {
        return isSelfDrm() || isBusinessfDrm();
    }

    public String getDolbyStreamType() {
        return dolbyStreamType;
    }

    public SdkVideoInfo setPlayTimeTrack(PlayTimeTrack track) {
        this.mPlayTimeTrack = track;
        return this;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public SdkVideoInfo setPlaylistId(String playlistId) {
        this.mPlaylistId = playlistId;
        return this;
    }

    @Deprecated
    public PlayTimeTrack getPlayTimeTrack() {
        return mPlayTimeTrack;
    }

    public void setCDNIP(String mCDNIP) {
        this.mCDNIP = mCDNIP;
    }

    public String getCDNIP() {
        return mCDNIP;
    }

    public void setVid(String videoId) {
        this.mVid = videoId;
    }

    public void setHLS(boolean isHLS) {
        this.mIsHLS = isHLS;
    }

    public boolean isHLS() {
        return mIsHLS;
    }

    public void setWidevineDrm(boolean isWidevineDrm) {
        this.isWidevineDrm = isWidevineDrm;
    }

    public boolean isWidevineDrm() {
        return isWidevineDrm;
    }

    public void setSelfDrm(boolean isSelfDrm) {
        this.isSelfDrm = isSelfDrm;
    }

    public boolean isSelfDrm() {
        return isSelfDrm;
    }

    public void setBusinessfDrm(boolean isBusinessfDrm) {
        this.isBusinessfDrm = isBusinessfDrm;
    }

    public boolean isBusinessfDrm() {
        return isBusinessfDrm;
    }

    public int getHeaderTime() {
        return mHeaderTime;
    }

    public List<BitStream> getH264BitStreamList() {
        return mH264BitStreamList;
    }

    /**
     * 不建议使用
     */
    @Deprecated
    public synchronized void setUPSVideoInfo(VideoInfo upsVideoInfo) {
        mUPSVideoInfo = upsVideoInfo;
        parseController(mUPSVideoInfo.getController());
        constructBasicInfo(mUPSVideoInfo.getVideo());
        constructBitStreamList(null);
        constructHeadAndTail(mUPSVideoInfo.getDvd());
        constructPayInfo(mUPSVideoInfo.getPay(), mUPSVideoInfo.getFee(), mUPSVideoInfo.getShow(), mUPSVideoInfo.getUser(),
                mUPSVideoInfo.getTrial());
        constructShow(mUPSVideoInfo.getShow());
    }

    /**
     * setUPSVideoInfo为更新，因此需要每次都重新构建bitstreamList
     */
    public synchronized void setUPSVideoInfo(Context context, VideoInfo videoInfo, PlayerConfig playerConfig) {
        mUPSVideoInfo = videoInfo;
        parseController(mUPSVideoInfo.getController());
        constructBasicInfo(mUPSVideoInfo.getVideo());
        constructSubtitle(mUPSVideoInfo);
        constructBitStreamList(playerConfig);
        constructHeadAndTail(mUPSVideoInfo.getDvd());
        constructPayInfo(mUPSVideoInfo.getPay(), mUPSVideoInfo.getFee(), mUPSVideoInfo.getShow(), mUPSVideoInfo.getUser(),
                mUPSVideoInfo.getTrial());
        constructShow(mUPSVideoInfo.getShow());

        // The cached language is tried only when there is no current stream language, as on first
        // load. If that yields nothing, or a current language already exists, the language is
        // derived from the response. For example, with no current stream and an empty cache
        // language, constructLangCode decides.
        String requestLangeCode = TextUtils.isEmpty(getCurrentLanguageCode()) ? mCacheVideoLang : null;
        if (TextUtils.isEmpty(requestLangeCode)) {
            requestLangeCode = constructLangCode(videoInfo);
        }
        // Audio-only responses skip quality selection and take the first stream in the audio list.
        if (isAudioOnly() && mBitStreamList != null && mBitStreamList.size() > 0) {
            /*
             * 纯音频取第一条音频流
             */
            mCurrentBitStream = mBitStreamList.get(0);
        } else {
            mCurrentBitStream = getBitStreamByQualityWithUpsControl(context, mRequestQuality, requestLangeCode, playerConfig);
        }
        // When selection returns null, mCurrentBitStream becomes null but mCurrentQuality keeps
        // its previous value.
        if (mCurrentBitStream != null) {
            mCurrentQuality = mCurrentBitStream.getQualityType();
        }
    }

    @Deprecated
    public synchronized void setBitStreamList(Context context, VideoInfo videoInfo) {
        mUPSVideoInfo = videoInfo;
        constructBitStreamList(null);
    }

    /**
     * Rebuilds only the bit stream lists for the new response; the current stream, pay info, show
     * and other fields stay untouched.
     */
    public synchronized void setBitStreamList(Context context, VideoInfo videoInfo, PlayerConfig playerConfig) {
        mUPSVideoInfo = videoInfo;
        constructBitStreamList(playerConfig);
    }

    /**
     * 对应 {@link PlayVideoInfo#mRequestTryBitStream}
     */
    private boolean mRequestTryBitStream;

    public boolean getRequestTryBitStream() {
        return mRequestTryBitStream;
    }

    /**
     * 对应 {@link PlayVideoInfo#mRequestTryBitStream}
     */
    public void setRequestTryBitStream(boolean requestTryBitStream) {
        mRequestTryBitStream = requestTryBitStream;
    }

    /**
     * Only the first two subtitle entries are used. With two or more, a "chs" second entry is
     * promoted: for [en, chs] the first URL becomes the chs one and the second URL becomes the en
     * one. With exactly one entry, the second URL keeps any earlier value.
     */
    private void constructSubtitle(VideoInfo videoInfo) {
        if (videoInfo.getSubtitles() != null && videoInfo.getSubtitles().length > 0) {
            if (videoInfo.getSubtitles().length == 1) {
                setFirstSubtitleUrl(videoInfo.getSubtitles()[0].url);
            }
            if (videoInfo.getSubtitles().length > 1) {
                setFirstSubtitleUrl(videoInfo.getSubtitles()[0].url);
                if ("chs".equals(videoInfo.getSubtitles()[1].subtitle_lang)) {
                    setFirstSubtitleUrl(videoInfo.getSubtitles()[1].url);
                    setSecondSubtitleUrl(videoInfo.getSubtitles()[0].url);
                } else {
                    setSecondSubtitleUrl(videoInfo.getSubtitles()[1].url);
                }
            }
        }
    }

    public VipPayInfo getVipPayInfo() {
        return getVideoInfo() != null ? getVideoInfo().getVip_pay_info() : null;
    }

    public SdkVideoInfo setVipPayInfo(VipPayInfo pay_info) {
        if (getVideoInfo() != null) {
            getVideoInfo().setVip_pay_info(pay_info);
        }
        return this;
    }

    public SceneContent getSceneContent() {
        return getVideoInfo() != null ? getVideoInfo().getSceneContent() : null;
    }

    private boolean mHasRequestOnlineVideoInfo;

    public void setHasRequestOnlineVideoInfo(boolean value) {
        mHasRequestOnlineVideoInfo = value;
    }

    public boolean checkIfHasRequestOnlineVideoInfo() {
        return mHasRequestOnlineVideoInfo;
    }

    public String getVideoCtype() {
        return getVideoInfo() != null && getVideoInfo().getVideo() != null ? getVideoInfo().getVideo().ctype : null;
    }

    /**
     * Looks at the nominal stream names the response lists for the current language, not at the
     * built bit streams, so a Dolby name counts even if that stream was filtered out.
     */
    public boolean isDolby() {
        if (mUPSVideoInfo != null && mUPSVideoInfo.getVideo() != null) {
            String languageCode = getCurrentLanguageCode();
            List<String> streamList = mUPSVideoInfo.getVideo().getStreamByLanguage(languageCode);
            if (streamList != null) {
                for (String stream : streamList) {
                    if (stream != null && dolbyList.contains(stream)) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    public int getCid() {
        return getVideoInfo() != null && getVideoInfo().getVideo() != null ? getVideoInfo().getVideo().category_id : 0;
    }

    public synchronized void setCacheUPSVideoInfo(VideoInfo upsVideoInfo) {
        mUPSVideoInfo = upsVideoInfo;
    }

    public VideoInfo getVideoInfo() {
        return mUPSVideoInfo;
    }

    public PreVideoInfo getPreVideoInfo() {
        return getVideoInfo() != null ? getVideoInfo().getPreVideoStream() : null;
    }

    public boolean hasPreVideo() {
        return getPreVideoInfo() != null;
    }

    /**
     * Any missing link in the show data gives false; otherwise the first show kind is compared
     * with a fixed interactive-drama label.
     */
    public boolean isInteractiveMovie() {
        return mUPSVideoInfo == null || mUPSVideoInfo.getShow() == null || mUPSVideoInfo.getShow().showkind == null
                || mUPSVideoInfo.getShow().showkind.length == 0
                || mUPSVideoInfo.getShow().showkind[0] == null ? false : mUPSVideoInfo.getShow().showkind[0].equals("剧情互动");
    }

    /**
     *
     * @param lgCode
     * @return false 如果lgCode不存在
     */
    private boolean hasContainLangCode(String lgCode) {
        if (!TextUtils.isEmpty(lgCode) && mUPSVideoInfo.getDvd() != null && mUPSVideoInfo.getDvd().audiolang != null) {
            boolean hasLangCode = false;
            for (int i = 0; i < mUPSVideoInfo.getDvd().audiolang.length; i++) {
                if (lgCode.equals(mUPSVideoInfo.getDvd().audiolang[i].langcode)) {
                    hasLangCode = true;
                    break;
                }
            }
            return hasLangCode;
        }

        return false;
    }

    /**
     * 如果videoInfo 不存在mRequestLanguageCode
     * 则使用videoInfo 中的langCode
     */
    private String constructLangCode(VideoInfo videoInfo) {
        if (hasContainLangCode(mRequestLanguageCode)) {
            return mRequestLanguageCode;
        } else if (videoInfo.getDvd() != null && videoInfo.getDvd().audiolang != null) {
            for (int i = 0; i < videoInfo.getDvd().audiolang.length; i++) {
                //此处是根据vid来匹配laguagecode
                if (videoInfo.getDvd().audiolang[i].vid.equals(mVid)) {
                    return videoInfo.getDvd().audiolang[i].langcode;
                }
            }
        }
        return null;
    }

    /**
     * Returns null before any stream is chosen, and callers such as isDolby and hasHD3BitStream
     * pass that null on to getStreamByLanguage.
     */
    public String getCurrentLanguageCode() {
        if (getCurrentBitStream() != null) {
            Logger.d("YKPlayer-PlayFlow", "get current lang " + getCurrentBitStream().getAudioLang());
            return getCurrentBitStream().getAudioLang();
        } else {
            Logger.d("YKPlayer-PlayFlow", "get current lang null");
            return null;
        }
    }

    @Deprecated
    public void setCurrentQuality(int currentQuality) {
        this.mCurrentQuality = currentQuality;
    }

    /**
     * Sets the quality that isPlayingCacheQuality and isCached compare against, and copies it into
     * mCacheInfo.
     */
    public void setCacheVideoQuality(int cacheVideoQuality) {
        mCacheVideoQuality = cacheVideoQuality;
        mCacheInfo.setQuality(cacheVideoQuality);
    }

    public void setCacheVideoLang(String cacheVideoLang) {
        mCacheVideoLang = cacheVideoLang;
        mCacheInfo.setLang(cacheVideoLang);
    }

    public String getCacheVideoLang() {
        return mCacheVideoLang;
    }

    public boolean isPlayingCacheQuality() {
        return mCurrentQuality == mCacheVideoQuality;
    }

    /**
     * True when no stream is chosen; otherwise the current stream language must equal the cached
     * language exactly, case included.
     */
    private boolean isPlayingCacheLang() {
        if (mCurrentBitStream != null) {
            String audioLang = mCurrentBitStream.getAudioLang();
        }
        return mCurrentBitStream == null || mCurrentBitStream.getAudioLang().equals(mCacheVideoLang);
    }

    public String getCopyright() {
        return mCopyRight;
    }

    /**
     * Prefers the big JPEG thumbnail over the plain one. The show stage overrides the stage passed
     * in the constructor, and encodeid replaces the show id. The show kind list is replaced only
     * when the response has at least one kind.
     */
    private void constructShow(Show show) {
        if (show != null) {
            if (show.showkind != null && show.showkind.length > 0) {
                mShowKinds = new ArrayList<String>(Arrays.asList(show.showkind));
            }
            mShowName = show.title;
            if (!TextUtils.isEmpty(show.show_thumburl_big_jpg)) {
                mShowThumbUrl = show.show_thumburl_big_jpg;
            } else {
                mShowThumbUrl = show.show_thumburl;
            }
            mShowVThumbUrl = show.show_vthumburl_big_jpg;
            mShowVideoSeq = show.stage;
            mVideoStage = show.stage;
            mIsExclusive = show.exclusive;
            mCopyRight = show.copyright;
            mShowId = show.encodeid;
        }
    }

    public String getShowName() {
        return mShowName;
    }

    public String getShowThumbUrl() {
        return mShowThumbUrl;
    }

    public String getShowVThumbUrl() {
        return mShowVThumbUrl;
    }

    public List<String> getShowKinds() {
        return mShowKinds;
    }

    public void setShowId(String showId) {
        this.mShowId = showId;
    }

    public String getShowId() {
        return mShowId;
    }

    public int getCurrentQuality() {
        return mCurrentQuality;
    }

    public int getCacheVideoQuality() {
        return mCacheVideoQuality;
    }

    public PayInfo getPayInfo() {
        return mPayInfo;
    }

    public SdkVideoInfo setPayInfo(PayInfo info) {
        mPayInfo = info;
        return this;
    }

    /**
     * Always builds a fresh PayInfo, discarding any value given through setPayInfo. Trial details
     * are filled only when look_ten_type is 2; other trial types leave trail unset.
     */
    private void constructPayInfo(Pay pay, Fee fee, Show show, User user, Trial trial) {
        mPayInfo = new PayInfo();
        if (pay != null) {
            mPayInfo.play = pay.can_play;
            mPayInfo.oriprice = String.valueOf(pay.price);
            mPayInfo.duration = String.valueOf(pay.duration);
        }
        if (fee != null && fee.paid_type != null) {
            mPayInfo.payType = new ArrayList<String>(
                    Arrays.asList(fee.paid_type)
            );
        }
        if (show != null) {
            mPayInfo.showid = show.encodeid;
            mPayInfo.showname = show.title;
            mPayInfo.paid = show.video_pay;
        }
        if (user != null) {
            mPayInfo.vip = String.valueOf(user.vip);
        }
        if (trial != null) {
            if (trial.look_ten_type == 2) {
                mPayInfo.trail = new PayInfo.Trial();
                mPayInfo.trail.type = trial.type;
                mPayInfo.trail.time = parseInt(trial.time);
                mPayInfo.trail.episodes = parseInt(trial.episodes);
                mPayInfo.trail.trialStr = trial.trial_str;
            }
        }
    }

    /**
     * Empty or unparsable text yields 0. For example "12" gives 12, while "12a" prints a stack
     * trace and gives 0.
     */
    private int parseInt(String value) {
        int val = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                val = Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    public String getErrorDesc() {
        return mErrorDesc;
    }

    public void setErrorDesc(String mErrorDesc) {
        this.mErrorDesc = mErrorDesc;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Returns the larger of the current stream length and the stored duration. With a stream of
     * 120000 ms and mDuration 118000, the result is 120000.
     */
    public int getDuration() {
        return mCurrentBitStream != null && mCurrentBitStream.getLength() > mDuration ? mCurrentBitStream.getLength() : mDuration;
    }

    public String getVidDecode() {
        return mVidDecode;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getSchannelid() {
        return mSChannelId;
    }

    /**
     * Replaces mVid with the response encodeid and stores the numeric id as text. The RTMP and
     * panorama flags are only ever set to true here, never cleared.
     */
    private void constructBasicInfo(Video video) {
        if (video != null) {
            mTitle = video.title;
            mVidDecode = String.valueOf(video.id);
            mVid = video.encodeid;
            mChannelId = video.category_letter_id;
            if (video.subcategories != null && video.subcategories.length > 0) {
                if (video.subcategories[0] != null) {
                    mSChannelId = video.subcategories[0].id;
                }
            }
            if (!TextUtils.isEmpty(video.transfer_mode) && "rtmp".equals(video.transfer_mode)) {
                mIsRTMP = true;
            }
            if (video.type != null) {
                for (String type : video.type) {
                    if ("panorama".equals(type)) {
                        mIsPanorama = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * A null stream is ignored, so the previous stream and quality stay in effect.
     */
    public void setCurrentBitStream(BitStream stream) {
        if (stream != null) {
            mCurrentBitStream = stream;
            TLogUtil.playLog("currentBitStream: isH265=" + mCurrentBitStream.isH265());
            mCurrentQuality = mCurrentBitStream.getQualityType();
        }
    }

    private Watermark[] mWatermarks;

    public void setWatermarks(Watermark[] waterMarks) {
        mWatermarks = waterMarks;
    }

    /**
     * Watermarks set explicitly take priority over those carried in the UPS response.
     */
    public Watermark[] getWatermarks() {
        if (mWatermarks != null) {
            return mWatermarks;
        } else if (mUPSVideoInfo != null) {
            return mUPSVideoInfo.getWatermarks();
        } else {
            return null;
        }
    }

    /**
     * Head and tail are parsed with Integer.valueOf, so a non-empty value must be a decimal
     * integer or the exception propagates to the caller. The has-head and has-tail flags only turn
     * on.
     */
    private void constructHeadAndTail(Dvd dvd) {
        if (dvd != null) {
            if (!TextUtils.isEmpty(dvd.head)) {
                mHasHead = true;
                mHeaderTime = Integer.valueOf(dvd.head);
            }

            if (!TextUtils.isEmpty(dvd.tail)) {
                mHasTail = true;
                mTailTime = Integer.valueOf(dvd.tail);
            }
        }

    }

    public boolean hasHead() {
        return mHasHead;
    }

    public boolean hasTail() {
        return mHasTail;
    }

    public boolean isSkipHeadTail() {
        return mIsSkipHeadTail;
    }

    public int getTailTime() {
        return mTailTime;
    }

    /**
     * Measures from the tail point to the stored duration. For example, mDuration 2700000 with
     * tail 2610000 gives 90000; a tail of 0 or less gives 0.
     */
    public int getTailDuration() {
        return mTailTime <= 0 ? 0 : mDuration - mTailTime;
    }

    /**
     * Falls back to 1 when there is no response or show.
     */
    public int getVideoType() {
        return mUPSVideoInfo != null && mUPSVideoInfo.getShow() != null ? mUPSVideoInfo.getShow().video_type : 1;
    }

    public int getPlayVideoType() {
        return mPlayVideoType;
    }

    public String getVid() {
        return mVid;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }

    public boolean isRTMP() {
        return mIsRTMP;
    }

    public void setIsRTMP(boolean isRTMP) {
        mIsRTMP = isRTMP;
    }

    public boolean isVerticalVideo() {
        return mIsVerticalVideo;
    }

    public void setIsVerticalVideo(boolean verticalVideo) {
        mIsVerticalVideo = verticalVideo;
    }

    /**
     * Numbers non-empty entries from 1 and joins them with ";". For example, ["a", "", "b"]
     * becomes "a&backup=1;b&backup=2".
     */
    public String getBackup(String[] backups) {
        StringBuffer buffer = new StringBuffer();
        if (backups != null && backups.length > 0) {
            int index = 1;
            for (int i = 0; i < backups.length; i++) {
                String back = backups[i];
                if (!TextUtils.isEmpty(back)) {
                    buffer.append(back).append("&backup=" + index);
                    index++;
                    if (i != backups.length - 1) {
                        buffer.append(";");
                    }
                }
            }
        }
        return buffer.toString();
    }

    @SuppressWarnings("ConstantConditions")
    private int getAutoRealQualityFromServer(Context context) {
        int streamMode = 2;
        if (mUPSVideoInfo != null && mUPSVideoInfo.getController() != null) {
            Controller controller = mUPSVideoInfo.getController();
            switch (controller.stream_mode) {
                case 1:
                    streamMode = 2;
                    break;
                case 2:
                    streamMode = 1;
                    break;
                case 3:
                    streamMode = 0;
                    break;
                case 4:
                    if (MediaPlayerProxy.isHD3Supported()) {
                        streamMode = 4;
                    } else {
                        streamMode = 0;
                    }
                    break;
                case 5:
                    streamMode = 5;
                    break;
            }
        }
        if ((streamMode == 0) && !MediaPlayerProxy.isHD2Supported()) {
            streamMode = 1;
        }
        int maxscreenHeight = PlayerUtil.getScreentResolutionHeight(context);
        // The screen checks only step down from 0 and 1; a result of 4 or 5 is never lowered here.
        if ((streamMode == 0) && getMinVideoResolution(0) > maxscreenHeight) {
            streamMode = 1;
        }
        if ((streamMode == 1) && getMinVideoResolution(1) > maxscreenHeight) {
            streamMode = 2;
        }
        return streamMode;
    }

    //根据清晰度获取对应的最小视频分辨率高度
    private static int getMinVideoResolution(int videoQuality) {
        int heightVideo = 432;
        switch (videoQuality) {
            case 0:
                heightVideo = 648;//1080*0.6
                break;
            case 1:
                heightVideo = 486;//720*0.675
                break;
            case 4:
                heightVideo = 972;
                break;
        }
        return heightVideo;
    }

    /**
     * The UPS start clarity may replace the requested quality only with a controller, no playing
     * cache, player mode 0 and a requested quality other than 9. A UPS value of -1 leaves the
     * request alone. Quality 3 is accepted only if the list has a quality-3 stream in the
     * requested language, where a null language matches any.
     */
    public BitStream getBitStreamByQualityWithUpsControl(Context context, int videoQuality, String languageCode, PlayerConfig playerConfig) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "getBitStreamByQualityWithUpsControl() - context:" + context + " qualityType:" + videoQuality + " langCode:"
                    + languageCode + " playerConfig:" + playerConfig);
        }
        if (mUPSVideoInfo.getController() != null && !isCached() && playerConfig.getPlayerMode() == 0
                && videoQuality != 9) {
            int upsQuality = BitStreamUtil.changeUpsQualityToClientQuality(mUPSVideoInfo.getController().startClarity);
            Logger.d(TAG, "getBitStreamByQualityWithUpsControl() - upsQuality:" + upsQuality);
            TLogUtil.playLog("ups control start clarity:" + upsQuality);
            if (upsQuality != -1) {
                if (upsQuality != 3) {
                    videoQuality = upsQuality;
                    // Marks that the server chose the start quality; nothing in this class sets
                    // the flag back to false.
                    setUpsControlStartClarity(true);
                    TLogUtil.playLog("ups control start clarity: not master-work");
                } else {
                    boolean hasMaster = false;
                    List<BitStream> bitStreams = getBitStreamList();
                    if (bitStreams != null && bitStreams.size() > 0) {
                        for (BitStream bitStream : bitStreams) {
                            if (bitStream.getQualityType() == 3) {
                                if (languageCode == null || languageCode.equals(bitStream.getAudioLang())) {
                                    hasMaster = true;
                                    break;
                                }
                            }
                        }
                    }
                    Logger.d(TAG, "getBitStreamByQualityWithUpsControl() - hasMaster:" + hasMaster);
                    if (hasMaster) {
                        videoQuality = upsQuality;
                        setUpsControlStartClarity(true);
                        TLogUtil.playLog("ups control start clarity: master-work，lang：" + languageCode);
                    }
                }
            }
        }

        // A request for 5 or 2 that resolves to a type other than 3, 5 or 2 is replaced by the
        // master stream for the language, if one exists.
        BitStream bitStream = BitStreamUtil.getRealVideoQuality(context, videoQuality, languageCode, this, playerConfig);
        if (videoQuality == 5 || videoQuality == 2) {
            int qualityType = bitStream.getQualityType();
            if (qualityType != 3 && qualityType != 5 && qualityType != 2) {
                BitStream bitStream1 = BitStreamUtil.getMasterVideoQuality(languageCode, this);
                if (bitStream1 != null) {
                    bitStream = bitStream1;
                }
            }
        }
        return bitStream;
    }

    public BitStream getBitStreamByQuality(Context context, int videoQuality, String languageCode, PlayerConfig playerConfig) {
        return BitStreamUtil.getRealVideoQuality(context, videoQuality, languageCode, this, playerConfig);
    }

    /**
     * Unlike the overload with a config, this one logs and returns null when the list is empty
     * instead of delegating.
     */
    public BitStream getBitStreamByQuality(Context context, int videoQuality, String languageCode) {
        if (mBitStreamList == null || mBitStreamList.size() == 0) {
            Logger.e(TAG, "getBitStreamByQuality null, qualityType:" + videoQuality + " langCode:" + languageCode);
            TLogUtil.playLog("BitStreamList is null：" + mVid);
            return null;
        }
        return BitStreamUtil.getRealVideoQuality(context, videoQuality, languageCode, this, null);
    }

    public BitStream getCurrentBitStream() {
        return mCurrentBitStream;
    }

    public List<BitStream> getBitStreamList() {
        return mBitStreamList;
    }

    /**
     * A stream counts as playable when its m3u8 URL has the query parameter sm=1, even with no
     * segments, or when it has at least one segment. Null streams are rejected.
     */
    private boolean isValid(Stream stream) {
        if (stream != null) {
            Uri uri = stream.m3u8_url != null ? Uri.parse(stream.m3u8_url) : null;
            String sm = uri != null ? uri.getQueryParameter("sm") : null;
            if ("1".equals(sm)) {
                return true;
            }
            return stream.segs != null && stream.segs.length > 0;
        }
        return false;
    }

    private void constructBitStreamList(PlayerConfig playerConfig) {
        // With no streams in the response, the old lists are kept as they were, though the master
        // step below still runs.
        if (mUPSVideoInfo != null && mUPSVideoInfo.getStream() != null && mUPSVideoInfo.getStream().length > 0) {
            mBitStreamList.clear();
            mH264BitStreamList.clear();
            // The audio-only path returns early, so master streams are never added for audio-only
            // videos.
            if (isAudioOnly()) {
                constructAudioOnlyBitStreamList();
                return;
            }
            List<BitStream> h265List = new ArrayList<BitStream>();
            Map<String, BitStream> h264Map = new HashMap<String, BitStream>();

            for (Stream stream : mUPSVideoInfo.getStream()) {
                if (!isValid(stream)) {
                    continue;
                }

                // Audio streams are looked up by media type; all others by stream type. Streams
                // that MediaMap does not know are skipped.
                MediaFormat media = stream.media_type != null && "audio".equals(stream.media_type) ? MediaMap.getMedia(stream.media_type) :
                        MediaMap.getMedia(stream.stream_type);
                if (media != null) {
                    Logger.d(TAG, "add seqment " + media.streamType + " format=" + media.format + " h265=" + media.h265);
                    TLogUtil.playLog("ups parse seg ：" + media.streamType + " format=" + media.format + " h265=" + media.h265);

                    if (99 == media.format) {
                        dolbyStreamType = media.streamType;
                        Logger.d(TAG, "dolbyStreamType:" + dolbyStreamType);
                    }

                    // The stream length is the larger of its audio and video milliseconds, and
                    // setDuration below can only raise the stored duration with it.
                    BitStream bitStream = new BitStream(stream.logo, media.vrType, media.format, stream.stream_type, stream.media_type,
                            media.h265, Math.max(stream.milliseconds_audio, stream.milliseconds_video), stream.size, media.hdr, media.hfr,
                            media.pwhdr);
                    bitStream.setWidth(stream.width);
                    bitStream.setHeight(stream.height);
                    bitStream.setM3u8Url(stream.m3u8_url);
                    bitStream.setAudioLang(stream.audio_lang);
                    if (stream.stream_ext != null) {
                        bitStream.setSubtitleLang(stream.stream_ext.subtitle_lang);
                        bitStream.setHlsSubtitle(stream.stream_ext.hls_subtitle);
                        bitStream.setHlsLogo(stream.stream_ext.hls_logo);
                        bitStream.setDrmLicenseUri(stream.stream_ext.uri);
                    }
                    setDuration(bitStream.getLength());

                    List<StreamSegItem> items = new ArrayList<StreamSegItem>();
                    if (stream.segs != null) {
                        for (Segs segs : stream.segs) {
                            // Segments without a CDN URL and without an RTMP URL are dropped from
                            // the stream's segment list.
                            if (segs != null && (segs.cdn_url != null || segs.rtmp_url != null)) {
                                StreamSegItem item = new StreamSegItem(segs.fileid, segs.size, segs.total_milliseconds_video,
                                        segs.total_milliseconds_audio, segs.cdn_url, segs.rtmp_url, segs.ad);
                                item.setCDNBackup(segs.cdn_backup);
                                items.add(item);
                            }
                        }
                    }
                    bitStream.setStreamSegList(items);

                    setDrmArray(stream, bitStream);

                    // H.265 streams are discarded for RTMP videos. Every H.264 stream is recorded
                    // both in the list and in the map keyed by language and quality, where a later
                    // stream with the same key replaces an earlier one.
                    if (bitStream.isH265()) {
                        if (!isRTMP()) {
                            //不支持h265-rtmp视频
                            h265List.add(bitStream);
                        }
                    } else {
                        mH264BitStreamList.add(bitStream);
                        String key = getBitStreamKey(bitStream);
                        h264Map.put(key, bitStream);
                    }
                }
            }

            // When the remote switch is "1", an H.265 stream without HLS is dropped if its H.264
            // counterpart has HLS. For example, x_1 H.265 without sm=1 and x_1 H.264 with sm=1
            // leave only the H.264 stream.
            String useH265Mp4 = OrangeConfig.getInstance().getConfig("youku_player_config", "use_h265_mp4", "0");
            TLogUtil.playLog("是否打开h265MP4=" + useH265Mp4);
            List<BitStream> combineH265List = new ArrayList<BitStream>();
            for (BitStream bitStream : h265List) {
                String key = getBitStreamKey(bitStream);
                BitStream anotherBitStream = h264Map.get(key);
                if ("1".equals(useH265Mp4) && anotherBitStream != null) {
                    if (!hasHls(bitStream.getM3u8Url()) && hasHls(anotherBitStream.getM3u8Url())) {
                        continue;
                    }
                }
                mBitStreamList.add(bitStream);
                combineH265List.add(bitStream);
            }

            // An H.264 stream is added after all kept H.265 streams only if no kept H.265 stream
            // shares its quality type and audio language.
            if (!ListUtils.isEmpty(mH264BitStreamList)) {
                for (BitStream bitStream : mH264BitStreamList) {
                    boolean existed = false;
                    if (!ListUtils.isEmpty(combineH265List)) {
                        for (BitStream d265BitStream : combineH265List) {
                            if (bitStream.getQualityType() == d265BitStream.getQualityType() && bitStream.getAudioLang().equals(
                                    d265BitStream.getAudioLang())) {
                                existed = true;
                                break;
                            }
                        }
                    }
                    if (!existed) {
                        mBitStreamList.add(bitStream);
                    }
                }
            }
        }

        boolean enableMaster = OrangeUtil.enableMaster();
        boolean supportMaster = PlayerUtil.supportMaster(this);
        boolean hasMaster = hasMaster();
        if (Logger.DEBUG) {
            Logger.d(TAG, "constructBitStreamList() - enableMaster:" + enableMaster + " supportMaster:" + supportMaster + " hasMaster:"
                    + hasMaster);
        }
        TLogUtil.playLog("enableMaster:" + enableMaster + " supportMaster:" + supportMaster + " hasMaster:" + hasMaster);
        // Master streams are added only when the remote switch is on, the device supports them and
        // the response has a master array. Even then they are skipped when the proxy is enabled
        // and at least one non-VIP video stream exists.
        if (enableMaster && supportMaster && hasMaster) {
            int nonVipStreamCount = BitStreamUtil.getNonVipVideoStreamCount(getBitStreamList());
            //ShuttleProxy开启且存在非VIP视频流时，不构建master
            if (!ShuttleProxy.checkIfEnabled() || nonVipStreamCount == 0) {
                BitStreamUtil.buildMasterBitStream(mUPSVideoInfo.getMaster(), mBitStreamList, mH264BitStreamList);
            }
        }
    }

    public boolean hasMaster() {
        return mUPSVideoInfo != null && mUPSVideoInfo.getMaster() != null && mUPSVideoInfo.getMaster().length > 0;
    }

    /**
     * Takes only streams whose media type is "audio" and that have a segment array; no H.264 list
     * is filled in this mode.
     */
    private void constructAudioOnlyBitStreamList() {
        for (Stream stream : mUPSVideoInfo.getStream()) {
            if (stream != null && stream.segs != null && stream.media_type != null && "audio".equals(stream.media_type)) {
                MediaFormat media = MediaMap.getMedia(stream.media_type);
                if (media != null) {
                    BitStream bitStream = new BitStream(stream.logo, media.vrType, media.format, stream.stream_type, stream.media_type,
                            media.h265, Math.max(stream.milliseconds_audio, stream.milliseconds_video), stream.size, media.hdr, media.hfr,
                            media.pwhdr);
                    bitStream.setWidth(stream.width);
                    bitStream.setHeight(stream.height);
                    bitStream.setM3u8Url(stream.m3u8_url);
                    bitStream.setAudioLang(stream.audio_lang);
                    if (stream.stream_ext != null) {
                        bitStream.setSubtitleLang(stream.stream_ext.subtitle_lang);
                        bitStream.setHlsSubtitle(stream.stream_ext.hls_subtitle);
                        bitStream.setHlsLogo(stream.stream_ext.hls_logo);
                        bitStream.setDrmLicenseUri(stream.stream_ext.uri);
                    }

                    List<StreamSegItem> items = new ArrayList<StreamSegItem>();
                    for (Segs segs : stream.segs) {
                        if (segs != null && (segs.cdn_url != null || segs.rtmp_url != null)) {
                            StreamSegItem item = new StreamSegItem(segs.fileid, segs.size, segs.total_milliseconds_video,
                                    segs.total_milliseconds_audio, segs.cdn_url, segs.rtmp_url, segs.ad);
                            item.setCDNBackup(segs.cdn_backup);
                            items.add(item);
                        }
                    }
                    bitStream.setStreamSegList(items);

                    setDrmArray(stream, bitStream);
                    mBitStreamList.add(bitStream);
                }
            }
        }
    }

    /**
     * The merge key is the audio language plus "_" plus the quality, for example "x_1". A null
     * language becomes the text "null" by Java string concatenation.
     */
    private String getBitStreamKey(BitStream bitStream) {
        return bitStream.getAudioLang() + "_" + bitStream.getQualityType();
    }

    /**
     * HLS is detected only by the sm=1 query parameter; an empty URL gives false.
     */
    private boolean hasHls(String url) {
        String queryValue = !TextUtils.isEmpty(url) ? Uri.parse(url).getQueryParameter("sm") : null;
        return !TextUtils.isEmpty(queryValue) && "1".equals(queryValue);
    }

    /**
     * Does nothing without stream_ext. The DRM type string is copied onto the bit stream even when
     * it matches none of the three names.
     */
    private void setDrmArray(Stream stream, BitStream bitStream) {
        if (stream.stream_ext != null) {
            if (SELF_DRM.equals(stream.drm_type)) {
                Logger.d(DrmManager.TAG, "是自研drm视频");
                setSelfDrm(true);
                if (!TextUtils.isEmpty(stream.encryptR_server) && !TextUtils.isEmpty(stream.stream_ext.copyright_key)) {
                    String drmInfos;
                    // R1 comes from setmDRMR1, so it must be set before the response is applied.
                    // Otherwise the joined key starts with the text "null".
                    String drmR1 = mDRMR1;
                    Logger.d(DrmManager.TAG, "R1 set:" + !TextUtils.isEmpty(drmR1) + ",encryptR_server and copyright_key received");
                    drmInfos = drmR1 + "," + stream.encryptR_server + "," + stream.stream_ext.copyright_key;

                    String drmTypeKeyMap = stream.stream_type;
                    if (!TextUtils.isEmpty(stream.audio_lang)) {
                        drmTypeKeyMap = drmTypeKeyMap + stream.audio_lang;
                    }
                    mDrmKeyMap.put(drmTypeKeyMap, drmInfos);
                    // The key is also stored under the bare language because getDrmKey looks up
                    // master streams (quality 3) by language alone.
                    mDrmKeyMap.put(stream.audio_lang, drmInfos);
                    bitStream.setDrmKey(drmInfos);
                }
            } else if (BUSINESS_DRM.equals(stream.drm_type)) {
                //商业DRM
                Logger.d(DrmManager.TAG, "是商业drm视频");
                setBusinessfDrm(true);

                String drmInfos = stream.stream_ext.chinaDrmExtInf;
                String drmTypeKeyMap = stream.stream_type;
                if (!TextUtils.isEmpty(stream.audio_lang)) {
                    drmTypeKeyMap = drmTypeKeyMap + stream.audio_lang;
                }
                mDrmKeyMap.put(drmTypeKeyMap, "drm_key_irdeto:" + drmInfos);

                // The skip count is stored only for business DRM, under the same type plus
                // language key that getDrmSkipCnt rebuilds.
                mDrmSkipCntMap.put(drmTypeKeyMap, stream.stream_ext.skipCnt);

                bitStream.setDrmKey("drm_key_irdeto:" + drmInfos);
            } else if (WIDEVINE_DRM.equals(stream.drm_type)) {
                //widevineDrm
                Logger.d(DrmManager.TAG, "WidevineDRM");
                setWidevineDrm(true);
                mDrmKeyMap.put("drm_license_url", stream.stream_ext.uri);
                mDrmKeyMap.put("copyright_key", stream.stream_ext.copyright_key);
            }
            // Written for every stream that has stream_ext. The Widevine flag never turns back
            // off, so once any stream was Widevine this stays "1".
            mDrmKeyMap.put("fmp4_in_hls", isWidevineDrm() ? "1" : "0");
            bitStream.setDrmType(stream.drm_type);
        }
    }

    /**
     * Returns -1 when there is no current stream or no skip count stored under its stream type
     * plus language.
     */
    public int getDrmSkipCnt() {
        if (mCurrentBitStream != null && mDrmSkipCntMap.get(mCurrentBitStream.getStreamType() + mCurrentBitStream.getAudioLang()) != null) {
            return mDrmSkipCntMap.get(mCurrentBitStream.getStreamType() + mCurrentBitStream.getAudioLang()).intValue();
        }
        return -1;
    }

    public String getDrmKeyByStream(BitStream bitStream) {
        if (mDrmKeyMap != null && bitStream != null) {
            return mDrmKeyMap.get(bitStream.getStreamType() + bitStream.getAudioLang());
        }
        return null;
    }

    /**
     * 自研DRM 返回拼接的R1、license Server和copyright_key
     * 商业DRM 返回拼接串 "drm_key_irdeto:" + chinaDrmExtInf
     */
    public String getDrmKey() {
        // Direct URLs and cached playback at the cached quality use the externally supplied key.
        // Otherwise a master stream uses the language key and other streams use the type plus
        // language key. For example, type "mp4hd2" with language "x" looks up "mp4hd2x".
        if (mDirectUrl != null || (isCached() && isPlayingCacheQuality())) {
            //直播源和已下载内容使用外部设置的key
            Logger.d(TAG, "缓存和Url直接播放需要外部设置DRMkey");
            return mDirectUrlDrmKey;
        } else if (mCurrentBitStream != null) {
            return (mCurrentBitStream.getQualityType() == 3 ? mDrmKeyMap.get(mCurrentBitStream.getAudioLang()) :
                    mDrmKeyMap.get(mCurrentBitStream.getStreamType() + mCurrentBitStream.getAudioLang()));
        } else if (mDirectUrl != null) {
            return mDirectUrlDrmKey;
        } else {
            return null;
        }
    }

    //widevine url
    public String getDrmLicenseUri() {
        return mDrmKeyMap.containsKey("drm_license_url") ? mDrmKeyMap.get("drm_license_url") : null;
    }

    public int getFMp4InHls() {
        // "1" gives 1; when the key was never written the result is 0.
        return mDrmKeyMap.containsKey("fmp4_in_hls") ? Integer.valueOf(mDrmKeyMap.get("fmp4_in_hls")) : 0;
    }

    public void setDirectUrlDrmKey(String directUrlDrmKey) {
        mDirectUrlDrmKey = directUrlDrmKey;
    }

    private int getQualityByFormat(int format) {
        return format;
    }

    public boolean isVip() {
        // Counts as VIP only when the show's video_pay equals 1.
        return mUPSVideoInfo != null && mUPSVideoInfo.getShow() != null && mUPSVideoInfo.getShow().video_pay == 1;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setIsPanorama(boolean isPanorama) {
        mIsPanorama = isPanorama;
    }

    public boolean isPanorama() {
        return mIsPanorama;
    }

    public void setSkipHeadTail(boolean skipHeadTail) {
        this.mIsSkipHeadTail = skipHeadTail;
    }

    /**
     * The duration only grows and ignores non-positive values. For example, after 100000 a later
     * 90000 is ignored. Replacing the response does not reset it.
     */
    public void setDuration(int duration) {
        if (duration > 0 && duration > mDuration) {
            this.mDuration = duration;
        }
    }

    public boolean isSendVVEnd() {
        return mIsSendVVEnd;
    }

    public void setSendVVEnd(boolean isSendVVEnd) {
        this.mIsSendVVEnd = isSendVVEnd;
    }

    public boolean isSendVV() {
        return mIsSendVV;
    }

    public void setSendVV(boolean send) {
        mIsSendVV = send;
    }

    public void setFirstLoaded(boolean isFirst) {
        mIsFirstLoaded = isFirst;
    }

    @Deprecated
    public boolean isFirstLoaded() {
        return mIsFirstLoaded;
    }

    @Deprecated
    public void setCCode(String ccode) {
        if (mPlayVideoInfo != null) {
            mPlayVideoInfo.setCCode(ccode);
        }
    }

    public boolean isNotRequest265() {
        return notRequest265;
    }

    public void setNotRequest265(boolean notRequest265) {
        this.notRequest265 = notRequest265;
    }

    public int getRequestQuality() {
        return mRequestQuality;
    }

    public void setRequestQuality(int requestQuality) {
        this.mRequestQuality = requestQuality;
    }

    public SdkVideoInfo setRequestLanguageCode(String requestLanguageCode) {
        this.mRequestLanguageCode = requestLanguageCode;
        return this;
    }

    public String getRequestLanguageCode() {
        return mRequestLanguageCode;
    }

    public String getUpsRawData() {
        return mUpsRawData;
    }

    public void setUpsRawData(String upsRawData) {
        mUpsRawData = upsRawData;
    }

    public boolean isUsingHardwareDecode() {
        return mUsingHardwareDecode;
    }

    public void setUseHardwareDecode(boolean usingHardwareDecode) {
        mUsingHardwareDecode = usingHardwareDecode;
    }

    public int getVideoStage() {
        return mVideoStage;
    }

    public void setVideoStage(int videoStage) {
        mVideoStage = videoStage;
    }

    public int getShowVideoseq() {
        return mShowVideoSeq;
    }

    public void setShowVideoseq(int mSeq) {
        mShowVideoSeq = mSeq;
    }

    public Trial getTrial() {
        return mUPSVideoInfo != null ? mUPSVideoInfo.getTrial() : null;
    }

    /**
     * Non-panoramic video gives 0 and HLS takes the value from PlayVideoInfo. Otherwise the stream
     * VR type is remapped (0→0, 1→2, 2→1) into the tens digit, and the video vrType "1" to "5"
     * fills the ones digit. For example, stream type 1 with video "3" gives 23; any other video
     * value gives 0.
     */
    public int getVRType() {
        int vrtype = 0;
        Logger.d(TAG, "getVRType: enter");
        if (!isPanorama()) {
            Logger.d(TAG, "getVRType: return after isPanorama");
            return vrtype;
        }
        if (isHLS()) {
            Logger.d(TAG, "直播从playvideoinfo中获取。");
            vrtype = mPlayVideoInfo.getVRType();
        } else {
            String videovrtype = "";
            if (!isHLS() && mUPSVideoInfo != null && mUPSVideoInfo.getVideo() != null && !TextUtils.isEmpty(
                    mUPSVideoInfo.getVideo().vrType)) {
                videovrtype = mUPSVideoInfo.getVideo().vrType;
                Logger.d(TAG, "getVRType ----> videoInfo :" + videovrtype);
            } else {
                Logger.d(TAG, "getVRType ----> is null");
            }
            int streamvrtype = 0;
            if (mCurrentBitStream != null) {
                switch (mCurrentBitStream.getmVrType()) {
                    case 0:
                        streamvrtype = 0;
                        break;
                    case 1:
                        streamvrtype = 2;
                        break;
                    case 2:
                        streamvrtype = 1;
                        break;
                }
            }

            if (!TextUtils.isEmpty(videovrtype)) {
                if (videovrtype.equals("1")) {
                    vrtype = 10 * streamvrtype + 1;
                } else if (videovrtype.equals("2")) {
                    vrtype = 10 * streamvrtype + 2;
                } else if (videovrtype.equals("3")) {
                    vrtype = 10 * streamvrtype + 3;
                } else if (videovrtype.equals("4")) {
                    vrtype = 10 * streamvrtype + 4;
                } else if (videovrtype.equals("5")) {
                    vrtype = 10 * streamvrtype + 5;
                }
            }
        }

        return vrtype;
    }

    /**
     * Defaults to 101 without a current stream or for stream VR type 0; types 1 and 2 give 103 and
     * 102.
     */
    public int getVRMode() {
        int vrMode = 101;
        if (mCurrentBitStream != null) {
            switch (mCurrentBitStream.getmVrType()) {
                case 1:
                    vrMode = 103;
                    break;
                case 2:
                    vrMode = 102;
                    break;
            }
        }
        return vrMode;
    }

    /**
     * Checks the nominal stream names for the current language; containHD3PlayStream instead
     * checks the built list for quality type 4.
     */
    public boolean hasHD3BitStream() {
        if (mUPSVideoInfo != null && mUPSVideoInfo.getVideo() != null) {
            String languageCode = getCurrentLanguageCode();
            List<String> streamList = mUPSVideoInfo.getVideo().getStreamByLanguage(languageCode);
            if (streamList != null) {
                for (String stream : streamList) {
                    if (stream != null && (stream.equals("mp4hd3") || stream.equals("mp5hd3"))) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    public boolean containHD3PlayStream() {
        if (!ListUtils.isEmpty(getBitStreamList())) {
            for (BitStream bitStream : getBitStreamList()) {
                if (bitStream.getQualityType() == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setPlayType(String type) {
        mPlayType = type;
    }

    /**
     * A null play type reads as "net", but isLocal compares the raw field, so null is never local.
     */
    public String getPlayType() {
        return mPlayType == null ? "net" : mPlayType;
    }

    public String getPlayWay() {
        return mPlayWay;
    }

    public SdkVideoInfo setPlayWay(String playWay) {
        mPlayWay = playWay;
        return this;
    }

    public String getPsid() {
        return mUPSVideoInfo != null && mUPSVideoInfo.getUps() != null ? mUPSVideoInfo.getUps().psid : "";
    }

    public String getUid() {
        return mUPSVideoInfo != null && mUPSVideoInfo.getUser() != null ? mUPSVideoInfo.getUser().uid : null;
    }

    public boolean isLocal() {
        return "local".equals(mPlayType);
    }

    /**
     * Cached playback requires a cache to exist and both the current quality and language to match
     * the cached ones.
     */
    public boolean isCached() {
        return mHasCache && isPlayingCacheQuality() && isPlayingCacheLang();
    }

    public boolean hasCache() {
        return mHasCache;
    }

    public SdkVideoInfo setCache(boolean hasCache) {
        mHasCache = hasCache;
        return this;
    }

    public String getCacheType() {
        return mCacheType;
    }

    public SdkVideoInfo setCacheType(String cacheType) {
        mCacheType = cacheType;
        return this;
    }

    @Deprecated
    public void setIsCache(boolean isCache) {
        mHasCache = isCache;
    }

    /**
     * Derived from mCacheType, not from mIsDownloading.
     */
    public boolean isDownloading() {
        return "downloading".equals(mCacheType);
    }

    public boolean isDRMVideo() {
        return isSelfDrm() || isBusinessfDrm();
    }

    @Deprecated
    public void setDownloading(boolean isDownloading) {
        mIsDownloading = isDownloading;
    }

    public boolean findVideoType(String type) {
        if (mUPSVideoInfo != null && mUPSVideoInfo.getVideo() != null && mUPSVideoInfo.getVideo().type != null) {
            String[] types = mUPSVideoInfo.getVideo().type;
            for (String t : types) {
                if (t != null && t.equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAudioOnly() {
        return mUPSVideoInfo != null && mUPSVideoInfo.getVideo() != null ? mUPSVideoInfo.getVideo().audioOnly == 1 : false;
    }

    public int getShowIcon() {
        return mUPSVideoInfo != null && mUPSVideoInfo.getShow() != null ? mUPSVideoInfo.getShow().show_icon : 0;
    }

    public void removePreVideo() {
        if (getVideoInfo() != null && getVideoInfo().getPreVideoStream() != null) {
            getVideoInfo().setPreVideoStream(null);
        }
    }

    public boolean containPlayStream(int videoQuality) {
        if (!ListUtils.isEmpty(getBitStreamList())) {
            for (BitStream bitStream : getBitStreamList()) {
                if (bitStream.getQualityType() == videoQuality) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Restores progress from the play log's lastpoint, where unparsable text counts as 0. A
     * progress of -1 means start from 0. Afterwards progress resets to 0 when little remains
     * before the tail point, or before the end if there is no tail. For example, a 20-minute video
     * at 1180000 ms has 20000 ms left, which is under 30000, so it restarts; a 5-minute video
     * restarts when under 10000 ms remain.
     */
    public void setPlayHistory() {
        int headPoint = 0;
        if (getVideoInfo() != null && getVideoInfo().getPlaylog() != null) {
            try {
                if (getVideoInfo().getPlaylog().lastpoint != null) {
                    headPoint = Integer.valueOf(getVideoInfo().getPlaylog().lastpoint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (-1 == getProgress()) {
                //进度为-1时从0开始播放
                setProgress(0);
            } else if (headPoint > 0) {
                setProgress(headPoint);
            }
        }

        int tailTime;
        if (hasTail()) {
            tailTime = getTailTime();
        } else {
            tailTime = getDuration();
        }
        //视频长度大于10分钟，剩余不足30秒;
        //视频长度小于等于10分钟，剩余不足10秒,从头开始播放
        if (getDuration() > 10 * 60 * 1000 && (tailTime - getProgress()) < 30 * 1000) {
            setProgress(0);
        } else if (getDuration() <= 10 * 60 * 1000 && (tailTime - getProgress()) < 10 * 1000) {
            setProgress(0);
        }

    }

    /**
     * Without a current stream it returns 0 and caches nothing. Otherwise it scans the current
     * stream's segments, using RTMP or CDN URLs as the video requires. A segment counts as
     * multi-CDN if it has any backup, except that URLs on one fixed host need a first backup on a
     * different host. The result, including one cut short by an exception, is cached.
     */
    public int isMultiCDN() {
        //默认0
        int isMultiCDN = 0;
        BitStream bitStream = getCurrentBitStream();
        if (bitStream == null) {
            return isMultiCDN;
        } else if (this.isMultiCDN != -1) {
            return this.isMultiCDN;
        }
        try {
            List<StreamSegItem> streamSegItems = getCurrentBitStream().getStreamSegList();
            for (StreamSegItem streamSegItem : streamSegItems) {
                String url;
                if (isRTMP()) {
                    url = streamSegItem.getRTMPUrl();
                } else {
                    url = streamSegItem.getCDNUrl();
                }
                if (streamSegItem != null && !TextUtils.isEmpty(url)) {
                    String[] backups = streamSegItem.getBackupUrlList();
                    if (url.startsWith("http://vali.ott.example")) {
                        if (backups != null && backups.length > 0 && !TextUtils.isEmpty(backups[0]) && !backups[0].startsWith(
                                "http://vali.ott.example")) {
                            isMultiCDN = 1;
                            break;
                        }
                    } else if (backups != null && backups.length > 0) {
                        isMultiCDN = 1;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.isMultiCDN = isMultiCDN;
        return isMultiCDN;
    }

    public boolean hasAfterVideo() {
        return getAfterVideoInfo() != null;
    }

    public AfterVideoInfo getAfterVideoInfo() {
        return mUPSVideoInfo != null ? mUPSVideoInfo.getAfterVideoStream() : null;
    }

    public void removeAfterVideo() {
        if (mUPSVideoInfo != null && mUPSVideoInfo.getAfterVideoStream() != null) {
            mUPSVideoInfo.setAfterVideoStream(null);
        }
    }

    /**
     * Maps after-video stream type names to quality codes; any name not listed maps to 0.
     */
    private int transQuality(String transType) {
        switch (transType) {
            case "3gphd":
                return 5;
            case "flvhd":
                return 2;
            case "mp4hd2":
                return 0;
            case "mp5hd":
                return 2;
            case "mp5hd2":
                return 1;
            case "mp5hd3":
                return 0;
            case "mp4hd":
                return 1;
        }
        return 0;
    }

    /**
     * An exact quality match returns that stream's first segment at once. Otherwise the fallback
     * order is 0, 1, 2, 5, using the last stream seen for each. For example, asking for 1 among
     * ["mp4hd2", "3gphd"] returns mp4hd2's first segment.
     */
    public PreVideoSegs getAfterVideoStreamSeg(int qualityType) {
        if (getAfterVideoInfo() != null && getAfterVideoInfo().stream != null && getAfterVideoInfo().stream.length > 0) {
            //未命中时按清晰度0、1、2、5的顺序回退
            int quality5Index = -1;
            int quality0Index = -1;
            int quality1Index = -1;
            int quality2Index = -1;

            for (int i = 0; i < getAfterVideoInfo().stream.length; i++) {
                String transType = getAfterVideoInfo().stream[i].stream_type;
                int quality = transQuality(transType);
                if (qualityType == quality) {
                    return getAfterVideoInfo().stream[i].segs[0];
                } else if (quality == 0) {
                    quality0Index = i;
                } else if (1 == quality) {
                    quality1Index = i;
                } else if (2 == quality) {
                    quality2Index = i;
                } else if (5 == quality) {
                    quality5Index = i;
                }

            }

            if (quality0Index >= 0) {
                return getAfterVideoInfo().stream[quality0Index].segs[0];
            } else if (quality1Index >= 0) {
                return getAfterVideoInfo().stream[quality1Index].segs[0];
            } else if (quality2Index >= 0) {
                return getAfterVideoInfo().stream[quality2Index].segs[0];
            } else if (quality5Index >= 0) {
                return getAfterVideoInfo().stream[quality5Index].segs[0];
            }
        }
        return null;
    }

    public String getImgUrl() {
        return getVideoInfo() != null && getVideoInfo().getVideo() != null ? getVideoInfo().getVideo().logo : "";
    }

    public long getSegsTotalVideoMilliSeconds() {
        return mSegsTotalVideoMilliSeconds;
    }

    @Deprecated
    public Bundle getExtras() {
        return mPlayVideoInfo != null ? mPlayVideoInfo.getExtras() : mExtras;
    }

    public List<StreamSegItem> getStreamSegList() {
        return mStreamSegList;
    }

    public UpsProxyInfo getUpsProxyInfo() {
        return mUpsProxyInfo;
    }

    public void setUpsProxyInfo(UpsProxyInfo upsProxyInfo) {
        mUpsProxyInfo = upsProxyInfo;
    }

    public boolean isUseQxd() {
        return mIsUseQxd;
    }

    public void setUseQxd(boolean isUseQxd) {
        mIsUseQxd = isUseQxd;
    }

    public int getUpsInterfaceVersion() {
        return mUpsInterfaceVersion;
    }

    public void setUpsInterfaceVersion(int upsInterfaceVersion) {
        mUpsInterfaceVersion = upsInterfaceVersion;
    }

    public String getLastPsid() {
        return mLastPsid;
    }

    public void setLastPsid(String psid) {
        mLastPsid = psid;
    }

    /**
     * Considers only H.264 streams in the current language, compared case-insensitively. An exact
     * format match returns at once; otherwise the URL with the smallest weight gap wins, with the
     * first found kept on ties. Gaps at or above QUALITY_WEIGHT_MAX_GAP never qualify, and "" is
     * returned when nothing does.
     */
    public String getM3U8UrlByQualityH264Only(int videoQualityType) {
        String m3u8Url = "";
        if (getVideoInfo() != null && getVideoInfo().getStream() != null && getVideoInfo().getStream().length != 0) {
            int compare = QUALITY_WEIGHT_MAX_GAP;
            String realLang = getCurrentLanguageCode();
            Logger.d("YoukuVideoInfo", "quality:" + videoQualityType);
            Logger.d("YoukuVideoInfo", "getCurrentLanguageCode:" + getCurrentLanguageCode());
            for (Stream stream : getVideoInfo().getStream()) {
                MediaFormat media = MediaMap.getMediaH264(stream.stream_type);

                if (media != null && stream.audio_lang.equalsIgnoreCase(realLang)) {
                    if (media.format == videoQualityType) {
                        return stream.m3u8_url;
                    }
                    int abs = Math.abs(QualityWeight.getQualityWeight(media.format).weight - QualityWeight.getQualityWeight(
                            videoQualityType).weight);
                    if (abs < compare) {
                        compare = abs;
                        m3u8Url = stream.m3u8_url;
                    }
                }

            }
        }

        return m3u8Url;
    }

    public void setDirectUrl(String playUrl) {
        mDirectUrl = playUrl;
    }

    public void setFirstSubtitleUrl(String subtitleUrl) {
        mFirstSubtitleUrl = subtitleUrl;
    }

    public void setSecondSubtitleUrl(String subtitleUrl) {
        mSecondSubtitleUrl = subtitleUrl;
    }

    public String getFirstSubtitleUrl() {
        return mFirstSubtitleUrl;
    }

    public String getSecondSubtitleUrl() {
        return mSecondSubtitleUrl;
    }

    public void setUpsV2Compressed(boolean upsV2Compressed) {
        this.mUpsV2Compressed = upsV2Compressed;
    }

    public boolean isUpsV2Compressed() {
        return mUpsV2Compressed;
    }

    public int getDrmType() {
        return mDrmType;
    }

    public void setDrmType(int mDrmType) {
        this.mDrmType = mDrmType;
    }

    public int getStreamMode() {
        return mStreamMode;
    }

    /**
     * The vertical-video flag can only be turned on here; stream_mode is stored for getStreamMode.
     */
    private void parseController(Controller controller) {
        if (controller != null) {
            if ("1".equals(controller.is_phone_stream)) {
                mIsVerticalVideo = true;
            }
            mStreamMode = controller.stream_mode;
        }
    }

    private String mSrc;

    @Deprecated
    public void setSrc(String src) {
        mSrc = src;
    }

    @Deprecated
    public String getSrc() {
        return mSrc;
    }

    /**
     * Keeps one entry per quality type, so a later stream with the same quality but another
     * language replaces the earlier one. The order of the result follows HashMap iteration.
     */
    public List<StreamMetaInfo> createStreamMetaInfoList() {
        Map<Integer, StreamMetaInfo> metaInfoMap = new HashMap<Integer, StreamMetaInfo>();
        if (mBitStreamList != null) {
            for (BitStream bitStream : mBitStreamList) {
                metaInfoMap.put(bitStream.getQualityType(), new StreamMetaInfo(bitStream.getQualityType(), bitStream.isHdr(),
                        bitStream.isHfr(), bitStream.getAudioLang()));
            }
        }
        return new ArrayList<StreamMetaInfo>(metaInfoMap.values());
    }

    /**
     * Sizes come from the stream ext info for the current language; missing or non-digit sizes
     * become 0. Entries are keyed by media format, so two names with one format keep the last.
     */
    public List<StreamMetaInfo> createNominalStreamInfoList() {
        Map<Integer, StreamMetaInfo> metaInfoMap = new HashMap<Integer, StreamMetaInfo>();
        if (mUPSVideoInfo != null && mUPSVideoInfo.getVideo() != null) {
            String languageCode = getCurrentLanguageCode();
            List<String> streamList = mUPSVideoInfo.getVideo().getStreamByLanguage(languageCode);
            if (streamList != null) {
                HashMap<String, String> hashMap = new HashMap<String, String>(streamList.size());
                mUPSVideoInfo.getVideo().getStreamExtInfoByLanguage(hashMap, languageCode, "size");
                for (String stream : streamList) {
                    MediaFormat media = MediaMap.getMedia(stream);
                    if (media != null) {
                        String sample = hashMap.get(media.streamType);
                        long streamSize = !TextUtils.isEmpty(sample) && TextUtils.isDigitsOnly(sample) ? Long.valueOf(sample) : 0;
                        metaInfoMap.put(media.format, new StreamMetaInfo(media.format, media.hdr, media.hfr,
                                        languageCode).
                                        setStreamType(media.streamType)
                                        .setStreamSize(streamSize));
                    }
                }
            }
        }
        return new ArrayList<StreamMetaInfo>(metaInfoMap.values());
    }

    /**
     * 复制另一个SdkVideoInfo的DRM key、skipCnt和DRM类型
     */
    public void copyDrmSettings(SdkVideoInfo sdkVideoInfo) {
        this.mDrmKeyMap = sdkVideoInfo.getDrmKeyMap();
        this.mDrmSkipCntMap = sdkVideoInfo.getdrmSkipCntMap();
        this.mDrmType = sdkVideoInfo.getDrmType();
    }

    private Map<String, String> getDrmKeyMap() {
        return mDrmKeyMap;
    }

    private Map<String, Integer> getdrmSkipCntMap() {
        return mDrmSkipCntMap;
    }

    public String getmDRMR1() {
        return mDRMR1;
    }

    public void setmDRMR1(String mDRMR1) {
        this.mDRMR1 = mDRMR1;
    }

    /**
     * 是否开启硬件oes渲染
     */
    public boolean renderUsingHWC() {
        if (getFirstSubtitleUrl() == null && (getCurrentBitStream() == null || !getCurrentBitStream().isPWHdr())) {
            String renderToScreenSwitch = OrangeConfig.getInstance().getConfig("youku_player_config", "renderToScreen", "0");
            return renderToScreenSwitch.equals("1");
        }
        return false;
    }

    private boolean isUpsControlStartClarity;

    public boolean isUpsControlStartClarity() {
        return isUpsControlStartClarity;
    }

    public void setUpsControlStartClarity(boolean upsControlStartClarity) {
        isUpsControlStartClarity = upsControlStartClarity;
    }

    private boolean isPlayerProxy;

    public boolean isPlayerProxy() {
        return isPlayerProxy;
    }

    public SdkVideoInfo setPlayerProxy(boolean playerProxy) {
        TLogUtil.playLog("setPlayerProxy() - playerProxy:" + playerProxy);
        isPlayerProxy = playerProxy;
        return this;
    }

    private String playProxyURL;

    public String getPlayProxyURL() {
        return playProxyURL;
    }

    public SdkVideoInfo setPlayProxyURL(String playProxyURL) {
        this.playProxyURL = playProxyURL;
        return this;
    }

    @Deprecated
    //请使用com.youku.playerservice.data.QualityWeight
    public static class QualityWeight extends com.youku.playerservice.data.QualityWeight {
        public QualityWeight(com.youku.playerservice.data.QualityWeight weight) {
            super(weight.quality, weight.weight);
        }

        public static QualityWeight getQualityWeight(int videoQuality) {
            com.youku.playerservice.data.QualityWeight baseWeight = com.youku.playerservice.data.QualityWeight.getQualityWeight(videoQuality);
            return new QualityWeight(baseWeight);
        }
    }

    @Deprecated
    //请使用com.youku.playerservice.constants.VideoQuality
    public interface VideoQuality extends com.youku.playerservice.constants.VideoQuality {
    }

    public String mPlayAbility;
    private String mPlaylistId;

    public String mPwHdrConfigPath;
}
