/*
 * Turns player callbacks and messages into playback statistics for one current Track at a time.
 * The anonymous listener gets player events, and the IPlayerTrack methods (onNewRequest, onMsg,
 * onAction, onVVEnd) get request-level calls. Both paths forward to sub-trackers of mTrack: VV,
 * ad, error, impairment, seek and quality. Each onNewRequest or onRePlay first closes the outgoing
 * Track through trackVideoSwitch and then replaces mTrack and the heartbeat reporter. Most
 * handlers read mTrack without a null check, so a request must come before preparing, start,
 * messages and error callbacks.
 */
package com.youku.playerservice.statistics;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.youku.mediaplayer.IMediaPlayer;
import com.youku.player.util.Logger;
import com.youku.player.util.OrangeConfigProxy;
import com.youku.playerservice.IPlayerTrack;
import com.youku.playerservice.OnPlayerTrackListener;
import com.youku.playerservice.PlayVideoInfo;
import com.youku.playerservice.Player;
import com.youku.playerservice.SimplePlayerEventListener;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.error.VideoRequestError;
import com.youku.playerservice.util.MappingTable;
import com.youku.playerservice.util.OrangeUtil;
import com.youku.playerservice.util.PlayerUtil;
import com.youku.playerservice.util.TLogUtil;
import com.youku.playerservice.util.concurrent.Callable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerTrack implements IPlayerTrack {

    private static final String TAG = "PlayerTrack";

    private Context mContext;
    private Player mPlayer;
    private Track mTrack;
    private HeartBeatReporter mHeartBeatReporter;
    /**
     * Sampled with PlayerUtil.hasInternet at each new request or replay. onGetVideoInfoFailed
     * later reads it to pick the VPM error code.
     */
    private boolean hasInternetOnPlayVideo;
    public boolean mIsFirstPlay = true;
    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates the list
     * returned by getOnPlayerTrackListeners, with no ConcurrentModificationException.
     */
    private List<OnPlayerTrackListener> mOnPlayerTrackListeners = new CopyOnWriteArrayList<>();
    private Callable<String> mDynamicProperties;

    /**
     * Registered by the constructor as both the first-play listener and the statistics listener.
     * Each callback reads the player's current info and forwards it to the current Track's
     * sub-trackers.
     */
    private SimplePlayerEventListener mPlayerAllEventListener = new SimplePlayerEventListener() {
        @Override
        public void onRelease() {
            if (mTrack != null) {
                TLogUtil.loge("Impairment", "release");
                // Any open user-action loading is closed and labelled "tune" before the VV-end
                // player info is captured, so the loading period counts toward this playback.
                onUserActionLoadingEnd(mPlayer.getVideoInfo(), "tune");
                mTrack.getPlayerInfoForVVEnd("onRelease");
            }
        }

        @Override
        public boolean onError(IMediaPlayer mp, Message msg) {
            SdkVideoInfo videoInfo = mPlayer.getVideoInfo();
            PlayVideoInfo mPlayVideoInfo = mPlayer.getPlayVideoInfo();
            int what = msg.what;
            int extra = msg.arg1;
            Object obj = msg.obj;
            // mAdTrack.onError returns true when it takes the error as an ad error. Otherwise the
            // error goes to mErrorTrack. Whichever branch runs, loading then ends as "blocked" and
            // the VV is ended.
            if (mTrack.mAdTrack.onError(msg.what, msg.arg1, msg.obj, mPlayVideoInfo, videoInfo)) {
                // ad error
                TLogUtil.playErrorLog(mContext, "广告播放网络出错", what, extra, String.valueOf(obj));
            } else {
                // video error
                if (extra == 14000) {
                    String str = String.valueOf(obj);
                    MappingTable.getErrorDetailMap().put(extra, str);
                } else if (obj != null) {
                    TLogUtil.playErrorLog(mContext, "正片播放网络出错", what, extra, null);
                    mTrack.mErrorTrack.setPlayerErrorMsg(obj);
                }
                mTrack.mErrorTrack.onError(what, extra, mPlayVideoInfo, videoInfo);
            }
            onUserActionLoadingEnd(videoInfo, "blocked");
            mTrack.getPlayerInfoForVVEnd("onError what extra msg obj");
            mTrack.onVVEnd(videoInfo);
            return false;
        }

        @Override
        public void onPlayerDestroy() {
            SdkVideoInfo videoInfo = mPlayer.getVideoInfo();
            PlayVideoInfo mPlayVideoInfo = mPlayer.getPlayVideoInfo();
            int releaseState = mPlayer.getReleaseState();
            int playerState = mPlayer.getCurrentState();
            Logger.d(TAG, "onPlayerDestroy ");
            trackDestroy(true, playerState, releaseState, mPlayVideoInfo, videoInfo);
        }

        @Override
        public void onGetVideoInfoFailed(VideoRequestError error) {
            SdkVideoInfo mVideoInfo = mPlayer.getVideoInfo();
            PlayVideoInfo mPlayVideoInfo = mPlayer.getPlayVideoInfo();
            Logger.d(TAG, "onGetVideoInfoFailed code:" + error.getErrorCode());
            // A failed video-info request while the network was up at request time reports 0. If
            // there was no network at request time, it reports 29200.
            int errCode = hasInternetOnPlayVideo ? 0 : 29200;
            TLogUtil.playLog("onGetVideoInfoFailed errorCode=" + errCode + " errorCode=" + error.getErrorCode());
            mTrack.mErrorTrack.onError(mContext, String.valueOf(error.getErrorCode()), mPlayVideoInfo,
                    mVideoInfo, new TrackVpmErrorInfo(error, errCode));
            // VV begin gets 0 here, as in the other paths where neither the ad nor the video
            // started. The ad-showing and not-yet-started exits use 1, and the first real render
            // uses 2.
            mTrack.onVVBegin(0, mVideoInfo);
        }

        @Override
        public void onDropVideoFrames(int count) {
            mTrack.mImpairmentTrack.onDropVideoFrames(count);
        }

        @Override
        public void onReceivePlayByPreload(String playByPreload) {
            Logger.d(TAG, "OnPreLoadPlayListener");
            mTrack.isFromPreload = true;
        }

        @Override
        public void onRePlay() {
            Logger.d(TAG, "onRePlay");
            // 重试，记录上一次的播放纪录
            SdkVideoInfo videoInfo = mPlayer.getVideoInfo();
            PlayVideoInfo playVideoInfo = mPlayer.getPlayVideoInfo();
            PlayTimeTrack playTimeTrack = mPlayer.getPlayTimeTrack();
            // Replay reuses the current PlayVideoInfo but zeroes "speedX" first. It then follows
            // the same steps as onNewRequest: close the old Track, build a new one, resample the
            // network and restart play-time tracking.
            playVideoInfo.putDouble("speedX", 0.0);
            trackVideoSwitch(mTrack, videoInfo);
            mTrack = new Track(mContext, playVideoInfo, mPlayer, PlayerTrack.this);
            mTrack.onNewRequest();
            hasInternetOnPlayVideo = PlayerUtil.hasInternet(mContext);
            if (playTimeTrack != null) {
                mPlayer.getPlayTimeTrack().onPlayRequest();
            }
            // The switch is read from remote config and defaults to "true". For any other value no
            // reporter is built, and the field keeps whatever it held before.
            String isEnableHeartbeat = OrangeConfigProxy.getInstance().getConfig("player_common_config", "enable_heartbeat", "true");
            if (isEnableHeartbeat.equals("true")) {
                mHeartBeatReporter = new HeartBeatReporter(mTrack);
            }
        }

        @Override
        public void onCurrentPositionUpdate(int position, int duration) {
            // Position ticks can come before any request has created a Track. In that case the
            // event is only logged and the log is uploaded.
            if (mTrack == null) {
                TLogUtil.playLog("正片没有起播，onCurrentPositionUpdate就已经执行");
                TLogUtil.uploadtlog("播放器生命周期异常");
            } else {
                if (mHeartBeatReporter != null) {
                    // Each tick fans out to the heartbeat, one-change, quality-change and one-play
                    // trackers, all fed from the same position.
                    mHeartBeatReporter.OnCurrentPositionChangeListener(position, mTrack);
                }
                mTrack.mOneChangeTrack.onCurrentPositionUpdate(position, duration);
                mTrack.getQualityChangeTrack().onCurrentPositionUpdate(position, duration);
                mTrack.getOnePlayTrack().onCurrentPositionUpdate(position);
            }
        }

        @Override
        public void onPause() {
            mTrack.mVVTrack.pause();
        }

        @Override
        public void onChangeVideoQuality(int mode, int currentQuality, int targetQuality) {
            if (mTrack != null) {
                // The switch count goes up before the quality-change timer starts. The timer is
                // closed by messages 1017, 1021 or 1022 in onMsg.
                mTrack.mVVTrack.addSwitchCounts();
                StringBuilder sb = new StringBuilder();
                sb.append("onChangeVideoQuality mode:");
                sb.append(mode);
                sb.append(" fromQuality:");
                sb.append(currentQuality);
                sb.append(" toQuality:");
                sb.append(targetQuality);
                TLogUtil.vpmLog(sb.toString());
                mTrack.getQualityChangeTrack().onChangeVideoQualityStart(mode, currentQuality, targetQuality, mPlayer.getVideoInfo());
            }
        }

        @Override
        public boolean onStartPlayMidAD(int timeout) {
            SdkVideoInfo videoInfo = mPlayer.getVideoInfo();
            mTrack.mAdTrack.onMidAdStart(timeout, videoInfo);
            return false;
        }

        @Override
        public void onCpuUsage(int usage) {
            mTrack.mVVTrack.onCpuUsage(usage);
        }

        @Override
        public void onChangeLanguage(String from, String to) {
            onUserActionLoadingEnd(mPlayer.getVideoInfo(), "shiftlang");
        }
    };

    /**
     * The application context is kept rather than the caller's context. mTrack stays null until
     * the first onNewRequest, so the null-checked handlers do nothing before then.
     */
    public PlayerTrack(Context context, Player player) {
        mPlayer = player;
        mContext = context.getApplicationContext();
        mPlayer.addFirstPlayEventListener(mPlayerAllEventListener);
        mPlayer.addPlayStatisticListener(mPlayerAllEventListener);
    }

    public void setDynamicProperties(Callable<String> dynamicProperties) {
        mDynamicProperties = dynamicProperties;
    }


    /**
     * Records why playback was left, using quit type "返回". The loading-to-back time is calculated
     * before the branch is chosen. Player state 0 or 1 gives "-998" and VV begin 0. A showing ad
     * gives -995, or -992 if it is a mid ad, with VV begin 1. Video not yet started gives "-997"
     * with VV begin 1. Otherwise the code comes from releaseState and the VV is ended.
     */
    public void trackDestroy(boolean reset, int playerState, int releaseState, PlayVideoInfo mPlayVideoInfo,
                             SdkVideoInfo videoInfo) {
        if (mTrack != null) {
            mTrack.mErrorTrack.setQuitType("返回");
            boolean state = (playerState == 0) || (playerState == 1);
            mTrack.mErrorTrack.calLoading2backTime();
            if (state) {
                mTrack.mErrorTrack.onError(mContext, "-998", mPlayVideoInfo, videoInfo);
                mTrack.onVVBegin(0, videoInfo);
            } else if (mTrack.mAdTrack.isAdShowing()) {
                int ads_user_exit = -995;
                if (mTrack.mAdTrack.isMidAdShowing()) {
                    ads_user_exit = -992;
                }
                mTrack.mErrorTrack.onError(mContext, ads_user_exit + "", mPlayVideoInfo, videoInfo);
                mTrack.onVVBegin(1, videoInfo);
            } else if (!mTrack.isRealVideoStarted) {
                mTrack.mErrorTrack.onError(mContext, "-997",
                        mPlayVideoInfo, videoInfo);
                mTrack.onVVBegin(1, videoInfo);
            } else {
                int user_exit = -998;
                // releaseState 1 maps to -993 and 2 maps to -994, and any other value maps to
                // -991. The starting -998 never reaches onError from this branch. For example,
                // releaseState 2 reports "-994" and then ends the VV.
                if (releaseState == 2 ||
                        releaseState == 1) {
                    if (releaseState == 1) {
                        user_exit = -993;
                    } else if (releaseState == 2) {
                        user_exit = -994;
                    }
                } else {
                    user_exit = -991;
                }
                mTrack.mErrorTrack.onError(mContext, String.valueOf(user_exit), mPlayVideoInfo, videoInfo);
                mTrack.onVVEnd(videoInfo);
            }
        }
    }

    /**
     * Closes the outgoing Track with quit type "切集". It uses the same order of checks as
     * trackDestroy, except that a missing video info comes first and mid ads are not told apart.
     * Nothing is done when track is null, which is the case on the first request.
     */
    private void trackVideoSwitch(Track track, SdkVideoInfo mVideoInfo) {
        Logger.d(TAG, "trackVideoSwitch ");
        if (track != null) {
            PlayVideoInfo mPlayVideoInfo = track.getPlayVideoInfo();
            track.mErrorTrack.setQuitType("切集");
            if (mVideoInfo == null) {
                // info没获取到
                track.mErrorTrack.onError(mContext, "-998", mPlayVideoInfo, null);
                track.onVVBegin(0, mVideoInfo);
            } else if (track.mAdTrack.isAdShowing()) {
                // 广告播放中退出
                track.mErrorTrack.onError(mContext, "-995",
                        mPlayVideoInfo, mVideoInfo);
                track.onVVBegin(1, mVideoInfo);
            } else if (!track.isRealVideoStarted) {
                // 正片未起播，等待中退出
                track.mErrorTrack.onError(mContext, "-997",
                        mPlayVideoInfo, mVideoInfo);
                track.onVVBegin(1, mVideoInfo);
            } else {
                // 切集
                if (!track.isRealVideoCompletion) {
                    track.mErrorTrack.onError(mContext, "-991",
                            mPlayVideoInfo, mVideoInfo);
                    track.onVVEnd(mVideoInfo);
                }
            }
        }
    }

    /**
     * Fills the VV prepare info with serial number, video count and source, using -1L for the last
     * value. It then starts play-time tracking and marks the Track as really started. VV begin 2
     * is sent last, after the Track knows the video started.
     */
    private void onRealVideoStart(SdkVideoInfo videoInfo, int serialNo, int videoCount, Object videoSource) {
        mTrack.mVVTrack.setPrepareInfo(serialNo, videoCount, videoSource, -1L);
        mPlayer.getPlayTimeTrack().onRealVideoStart();
        mTrack.onRealVideoStart(videoInfo);
        mTrack.onVVBegin(2, videoInfo);
    }


    /**
     * activity暂停时重置upsStartTime
     */
    public void onActivityPause() {
        if (mTrack != null) {
            mTrack.mVVTrack.upsStartTime = 0L;
        }
    }

    public Player getPlayer() {
        return mPlayer;
    }

    /**
     * Always returns null, so callers get no Track through this interface method.
     */
    @Override
    public ITrack getTrack() {
        return null;
    }

    @Override
    public void onNewRequest(PlayVideoInfo playVideoInfo) {
        Logger.d(TAG, "onNewRequest");
        SdkVideoInfo videoInfo = mPlayer.getVideoInfo();
        PlayTimeTrack playTimeTrack = mPlayer.getPlayTimeTrack();
        // The old mTrack must be closed before it is replaced, or the previous playback's quit
        // record and VV end are lost. The player's current video info is passed as the outgoing
        // playback's info.
        trackVideoSwitch(mTrack, videoInfo);
        mTrack = new Track(mContext, playVideoInfo, mPlayer, PlayerTrack.this);
        mTrack.onNewRequest();
        hasInternetOnPlayVideo = PlayerUtil.hasInternet(mContext);
        if (playTimeTrack != null) {
            mPlayer.getPlayTimeTrack().onPlayRequest();
        }
        // Same config gate as in onRePlay: a reporter is built only when the switch reads exactly
        // "true".
        String isEnableHeartbeat = OrangeConfigProxy.getInstance().getConfig("player_common_config", "enable_heartbeat", "true");
        if (isEnableHeartbeat.equals("true")) {
            mHeartBeatReporter = new HeartBeatReporter(mTrack);
        }
    }

    @Override
    public void onPreparing() {
        SdkVideoInfo videoInfo = mPlayer.getVideoInfo();
        Logger.d(TAG, "onPreparing ");
        // Both onPreparing and onStart call mVVTrack.start with the player's current video info.
        mTrack.mVVTrack.start(videoInfo);
    }

    @Override
    public void onStart() {
        SdkVideoInfo mVideoInfo = mPlayer.getVideoInfo();
        Logger.d(TAG, "onStart ");
        mTrack.mVVTrack.start(mVideoInfo);
    }

    @Override
    public void onVVEnd() {
        // The pending loading is closed as "tune" first, and then the VV is ended with source
        // "onFeedVVEnd".
        onUserActionLoadingEnd(mPlayer.getVideoInfo(), "tune");
        onVVEnd("onFeedVVEnd");
    }

    /**
     * Player info is captured whenever a Track exists, but the VV is ended only when the player
     * also has video info.
     */
    private void onVVEnd(String from) {
        if (mTrack != null) {
            mTrack.getPlayerInfoForVVEnd(from);
            SdkVideoInfo mVideoInfo = mPlayer.getVideoInfo();
            if (mVideoInfo != null) {
                mTrack.onVVEnd(mVideoInfo);
            }
        }
    }

    @Override
    public void onAction(String action, Bundle ext) {
        if (mTrack != null) {
            TLogUtil.loge("PlayerTrack", "onAction:" + action);
            // "onAdReqEnd" and "onVVEnd" are handled before the switch. "onVVEnd" reads "from"
            // from ext, so ext must not be null for that action.
            if ("onAdReqEnd".equals(action)) {
                mTrack.mAdTrack.onAdReqEnd(ext);
            } else if ("onVVEnd".equals(action)) {
                onVVEnd(ext.getString("from"));
            }
            // User-action names end the current impairment loading, labelled with the action
            // itself. "release" takes the fuller release path, and any other action is ignored.
            switch (action) {
                case "airplay":
                case "backstage":
                case "seek":
                case "shiftvideo":
                case "shiftaudio":
                case "shiftdown":
                case "tune":
                case "quit":
                    onUserActionLoadingEnd(mPlayer.getVideoInfo(), action);
                    break;
                case "release":
                    onRelease();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onMsg(Message msg, long currentPosition) {
        mPlayer.getPlayVideoInfo();
        SdkVideoInfo videoInfo = mPlayer.getVideoInfo();
        int what = msg.what;
        int arg1 = msg.arg1;
        int arg2 = msg.arg2;
        Object obj = msg.obj;
        // setParams sees every message when a Track exists. The cases below read mTrack directly,
        // so messages must arrive after onNewRequest.
        if (mTrack != null) {
            mTrack.setParams(what, obj);
        }
        switch (what) {
            // seek事件
            case -4:
                mTrack.mSeekChangeTrack.onSeekTo(mPlayer.getVideoInfo(), arg1);
                break;

            case 950:
                mTrack.getSubtitleEventTrack().commit(videoInfo);
                break;
            // SEEK 完成事件
            case 4:
                mTrack.mSeekChangeTrack.onSeekComplete(mPlayer.getVideoInfo());
                break;
            // 开始卡顿
            case 1003:
                TLogUtil.loge(TAG, "onStartLoading ----> arg1:" + arg1 + " arg2:" + arg2 + " obj:" + obj);
                // Messages with arg1 equal to 1 are ignored for both loading start and loading
                // end. While an ad is showing, loading start goes only to the ad tracker.
                // Otherwise it opens a "waiting" impairment period and tells the error tracker.
                if (arg1 != 1) {
                    if (mTrack.mAdTrack.isAdShowing()) {
                        mTrack.mAdTrack.onStartLoading();
                        TLogUtil.loge(TAG, "adv onStartLoading, just show loading.");
                    } else {
                        mTrack.mImpairmentTrack.onPlayLoadingStart(videoInfo, "waiting", arg1, arg2, obj);
                        mTrack.mErrorTrack.onStartLoading();
                    }
                }
                break;
            // 结束卡顿
            case 1004:
                TLogUtil.loge(TAG, "onEndLoading ----> arg1:" + arg1 + " arg2:" + arg2 + " obj:" + obj);
                // The ad tracker hears every loading end whose arg1 is not 1. The impairment
                // period is labelled "videostart" when arg1 is 2 and "waiting" for any other
                // value.
                if (arg1 != 1) {
                    mTrack.mAdTrack.onEndLoading(videoInfo);
                    if (arg1 == 2) {
                        mTrack.mImpairmentTrack.onPlayLoadingEnd(videoInfo, "videostart", arg1, arg2, obj);
                    } else {
                        mTrack.mImpairmentTrack.onPlayLoadingEnd(videoInfo, "waiting", arg1, arg2, obj);
                    }
                }
                break;
            // 正片开始渲染
            case 1017:
                // The first render of the main video also closes any pending quality change as a
                // success.
                onRealVideoStart(videoInfo, arg1, arg2, obj);
                mTrack.getQualityChangeTrack().onChangeVideoQualityFinish(false, true, videoInfo);
                break;
            // 视频播放完成
            case 1019:
                mTrack.getPlayerInfoForVVEnd("msgid:1019");
                mTrack.onCompletion(videoInfo);
                break;
            // Pre-ad start comes as 1011 or 3011, with arg2 passed to the VV tracker as the
            // from-cache value. Pre-ad end comes as -1012, 1012 or 3012, and post-ad start as 1015
            // or 3015.
            case 1011:
            case 3011:
                mTrack.mVVTrack.setIsADPlayFromCache(arg2);
                mTrack.mAdTrack.onPreAdStart(arg1, videoInfo);
                mTrack.mVVTrack.onAdStart(videoInfo);
                break;
            case -1012:
            case 1012:
            case 3012:
                mTrack.mAdTrack.onPreAdEnd(arg1);
                break;
            case 1015:
            case 3015:
                mTrack.mAdTrack.onStartPlayPostAD(arg1, videoInfo);
                break;
            // SWITCHMODE 模式切换成功或者失败
            case 1021:
                TLogUtil.loge(TAG, "onSwitchFinish ----> arg1:" + arg1 + " arg2:" + arg2 + " obj:" + obj);
                mTrack.getQualityChangeTrack().onChangeVideoQualityFinish(false, true, videoInfo);
                break;
            case 1022:
                TLogUtil.loge(TAG, "onSwitchFailed ----> arg1:" + arg1 + " arg2:" + arg2 + " obj:" + obj);
                mTrack.getQualityChangeTrack().onChangeVideoQualityFinish(false, false, videoInfo);
                break;
            case 2010:
                mTrack.getAdTrack().onVideoSliceStart(arg1, arg2, obj, videoInfo);
                break;
            // ABRswitch
            case 80001:
                TLogUtil.loge(TAG, "onAbrSwitch ----> arg1:" + arg1 + " arg2:" + arg2 + " obj:" + obj);
                mTrack.mOneChangeTrack.abrSwitch(videoInfo);
                break;
            // Messages 80002, 80003 and 2303 commit one-event statistics with type "0", "1" and
            // "2".
            case 80002:
                mTrack.mOneEventTrack.commitOneEventStatistics("0", videoInfo);
                break;
            case 80003:
                mTrack.mOneEventTrack.commitOneEventStatistics("1", videoInfo);
                break;
            case 2303:
                mTrack.mOneEventTrack.commitOneEventStatistics("2", videoInfo);
                break;
            case 9001:
                mTrack.mAbnormalDetectTrack.commitAbnormalDetectStatistics(videoInfo);
                break;
            case 9003:
                mTrack.getPlayAbnormalDetailTrack().commit(videoInfo);
                break;
            default:
                break;
        }
    }

    @Override
    public void addPlayerTrackInfoListener(OnPlayerTrackListener mOnPlayerTrackListener) {
        // Duplicates are not filtered, so adding one listener twice stores it twice. remove drops
        // only the first matching entry.
        mOnPlayerTrackListeners.add(mOnPlayerTrackListener);
    }

    @Override
    public void removePlayerTrackInfoListener(OnPlayerTrackListener mOnPlayerTrackListener) {
        mOnPlayerTrackListeners.remove(mOnPlayerTrackListener);
    }

    public List<OnPlayerTrackListener> getOnPlayerTrackListeners() {
        // Returns the live list, not a copy. Its iterators work on a snapshot, so iterating while
        // the list changes is allowed.
        return mOnPlayerTrackListeners;
    }

    private void onUserActionLoadingEnd(SdkVideoInfo videoInfo, String action) {
        // Records only when a Track exists and the VOD impairment-action switch is on. For play
        // type 4 the live switch must also be on, so play type 4 with the live switch off records
        // nothing.
        if (mTrack != null && (mTrack.getPlayVideoInfo().getPlayType() != 4 || OrangeUtil.enableImpairmentActionForLive()) && OrangeUtil.enableImpairmentActionForVod()) {
            mTrack.mImpairmentTrack.onPlayLoadingEnd(videoInfo, action, -1, -1, null);
        }
    }

    /**
     * Unlike the listener's onRelease, this goes through the ungated overload and also pauses the
     * VV tracker after capturing player info.
     */
    private void onRelease() {
        if (mTrack != null) {
            TLogUtil.loge("Impairment", "release");
            onUserActionLoadingEnd("tune");
            mTrack.getPlayerInfoForVVEnd("onRelease");
            mTrack.mVVTrack.pause();
        }
    }

    /**
     * Has no null check and no config gate. The caller must already have checked that mTrack is
     * not null, as onRelease does.
     */
    private void onUserActionLoadingEnd(String loadType) {
        mTrack.mImpairmentTrack.onPlayLoadingEnd(mPlayer.getVideoInfo(), loadType, -1, -1, null);
    }

}
