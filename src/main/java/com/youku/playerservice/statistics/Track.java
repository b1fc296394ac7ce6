package com.youku.playerservice.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.youku.playerservice.PlayVideoInfo;
import com.youku.playerservice.Player;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.statistics.proxy.VpmProxy;
import com.youku.shuttleproxy.ShuttleProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The statistics of one video view (VV), from the play request to its end. The view begins once
 * (type 0: no video info, 1: ended before its real start, 2: started) and ends once; both are
 * reported to VPM, the end with the time played. The part trackers report what they measure
 * through onMonitorPoint.
 */
public class Track {
    public boolean isRealVideoStarted;
    public boolean isRealVideoCompletion;
    public boolean isFromPreload;

    public final AdTrack mAdTrack = new AdTrack();
    public final ErrorTrack mErrorTrack;
    public final ImpairmentTrack mImpairmentTrack;
    public final VVTrack mVVTrack = new VVTrack();
    public final SeekChangeTrack mSeekChangeTrack;
    public final OneChangeTrack mOneChangeTrack = new OneChangeTrack();
    public final OneEventTrack mOneEventTrack;
    public final AbnormalDetectTrack mAbnormalDetectTrack;

    private final QualityChangeTrack mQualityChangeTrack;
    private final OnePlayTrack mOnePlayTrack = new OnePlayTrack();
    private final SubtitleEventTrack mSubtitleEventTrack;
    private final PlayAbnormalDetailTrack mPlayAbnormalDetailTrack;

    private static int sVPMIndex;

    private final Context mContext;
    private final PlayVideoInfo mPlayVideoInfo;
    private final Player mPlayer;
    private final Map<String, String> mDimensions = new HashMap<String, String>();
    private String mVVId;
    private boolean mVVBegun;
    private boolean mVVEnded;

    public Track(Context context, PlayVideoInfo playVideoInfo, Player player, PlayerTrack playerTrack) {
        mContext = context;
        mPlayVideoInfo = playVideoInfo;
        mPlayer = player;
        mErrorTrack = new ErrorTrack(this);
        mImpairmentTrack = new ImpairmentTrack(this);
        mSeekChangeTrack = new SeekChangeTrack(this);
        mOneEventTrack = new OneEventTrack(this);
        mAbnormalDetectTrack = new AbnormalDetectTrack(this);
        mQualityChangeTrack = new QualityChangeTrack(this);
        mSubtitleEventTrack = new SubtitleEventTrack(this);
        mPlayAbnormalDetailTrack = new PlayAbnormalDetailTrack(this);
    }

    public Context getContext() {
        return mContext;
    }

    public PlayVideoInfo getPlayVideoInfo() {
        return mPlayVideoInfo;
    }

    public void onNewRequest() {
        mVVId = UUID.randomUUID().toString();
    }

    public String getVVId() {
        return mVVId;
    }

    public int getVPMIndex() {
        return sVPMIndex;
    }

    public String getPlayerSource() {
        return mPlayer.getPlayerConfig().getExtras().getString("playerSource");
    }

    public String getUserId() {
        return mPlayer.getPlayerConfig().getDynamicProperties() != null
                ? mPlayer.getPlayerConfig().getDynamicProperties().call("uid") : null;
    }

    public String getVideoCodec() {
        SdkVideoInfo videoInfo = mPlayer.getVideoInfo();
        BitStream stream = videoInfo != null ? videoInfo.getCurrentBitStream() : null;
        return stream != null && stream.isH265() ? "H265" : "H264";
    }

    public boolean isVip() {
        return mPlayer.getVideoInfo() != null && mPlayer.getVideoInfo().isVip();
    }

    /**
     * Values the player's core messages carried, by message code.
     */
    public void setParams(int what, Object obj) {
        if (obj != null) {
            mDimensions.put("msg" + what, String.valueOf(obj));
        }
    }

    public String getDimension(String key) {
        return mDimensions.get(key);
    }

    public void onRealVideoStart(SdkVideoInfo videoInfo) {
        isRealVideoStarted = true;
    }

    public void onCompletion(SdkVideoInfo videoInfo) {
        isRealVideoCompletion = true;
        onVVEnd(videoInfo);
    }

    /**
     * Notes where the play stands before the view ends.
     */
    public void getPlayerInfoForVVEnd(String from) {
        mDimensions.put("vvEndFrom", from);
        mDimensions.put("position", String.valueOf(mPlayer.getCurrentPosition()));
    }

    public void onVVBegin(int type, SdkVideoInfo videoInfo) {
        if (mVVBegun) {
            return;
        }
        mVVBegun = true;
        Map<String, String> dimensions = baseDimensions(videoInfo);
        dimensions.put("beginType", String.valueOf(type));
        onMonitorPoint("playBegin", dimensions, new HashMap<String, Double>());
    }

    public void onVVEnd(SdkVideoInfo videoInfo) {
        if (!mVVBegun || mVVEnded) {
            return;
        }
        mVVEnded = true;
        mVVTrack.pause();
        Map<String, String> dimensions = baseDimensions(videoInfo);
        dimensions.put("vvEndFrom", mDimensions.get("vvEndFrom"));
        dimensions.put("completed", isRealVideoCompletion ? "1" : "0");
        Map<String, Double> measures = new HashMap<String, Double>();
        measures.put("playTime", (double) mVVTrack.getPlayedTime());
        measures.put("switchCounts", (double) mVVTrack.getSwitchCounts());
        measures.put("impairmentCount", mImpairmentTrack.getImpairmentFrequency());
        measures.put("maxPosition", (double) mOnePlayTrack.getMaxPosition());
        onMonitorPoint("playEnd", dimensions, measures);
    }

    private Map<String, String> baseDimensions(SdkVideoInfo videoInfo) {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("vvId", mVVId);
        dimensions.put("vid", videoInfo != null ? videoInfo.getVid() : mPlayVideoInfo.getVid());
        dimensions.put("playWay", TrackUtil.getPlayWay(this, videoInfo));
        dimensions.put("fileFormat", mVVTrack.getFileFormat(videoInfo));
        dimensions.put("realVideoStarted", isRealVideoStarted ? "1" : "0");
        return dimensions;
    }

    public void onMonitorPoint(String monitorPoint, Map<String, String> dimensions, Map<String, Double> measures) {
        sVPMIndex++;
        VpmProxy.commit(monitorPoint, dimensions, measures);
    }

    /**
     * Marks a report with whether the video played through the shuttle proxy.
     */
    public static void updateShuttleDecodingType(SdkVideoInfo videoInfo, Map<String, String> dimensions, Map<String, Double> measures, Track track) {
        String url = videoInfo != null ? videoInfo.getPlayProxyURL() : null;
        dimensions.put("shuttle", !TextUtils.isEmpty(url) && ShuttleProxy.checkIfEnabled() ? "1" : "0");
    }

    public AdTrack getAdTrack() {
        return mAdTrack;
    }

    public QualityChangeTrack getQualityChangeTrack() {
        return mQualityChangeTrack;
    }

    public OnePlayTrack getOnePlayTrack() {
        return mOnePlayTrack;
    }

    public SubtitleEventTrack getSubtitleEventTrack() {
        return mSubtitleEventTrack;
    }

    public PlayAbnormalDetailTrack getPlayAbnormalDetailTrack() {
        return mPlayAbnormalDetailTrack;
    }
}
