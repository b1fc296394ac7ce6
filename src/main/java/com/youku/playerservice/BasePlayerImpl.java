/*
 * Wraps a BaseMediaPlayer behind the Player interface and drives one playback session through
 * integer state codes held in mCurrentState and mTargetState. playVideo stops any current session,
 * then gets stream data either straight from the PlayVideoInfo or through a VideoInfoRequest. On
 * success it hands the data to the media player and calls start, which moves the state on and
 * starts the core. The object registers itself for nearly every media-player callback, updates
 * state where a callback needs it, and fans each event out to its PlayEventListener or
 * PlayStatisticListener lists. Request, start, seek, error, completion, loading and source
 * switching each run a chain of registered interceptors whose last link, appended per call, does
 * the real work.
 */
package com.youku.playerservice;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.alibaba.analytics.a.v;
import com.youku.mediaplayer.IMediaPlayer;
import com.youku.nativeplayer.Profile;
import com.youku.player.util.Logger;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.QualityWeight;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.error.VideoRequestError;
import com.youku.playerservice.player.BaseMediaPlayer;
import com.youku.playerservice.statistics.ATPlayerTimeTrack;
import com.youku.playerservice.statistics.ITrack;
import com.youku.playerservice.statistics.PlayTimeTrack;
import com.youku.playerservice.statistics.VVTrack;
import com.youku.playerservice.util.DefinitionInfo;
import com.youku.playerservice.util.FPSFrameCallback;
import com.youku.playerservice.util.ListUtils;
import com.youku.playerservice.util.PlayerUtil;
import com.youku.playerservice.util.SysTraceUtil;
import com.youku.playerservice.util.TLogUtil;
import com.youku.uplayer.AssSubtitle;
import com.youku.uplayer.LogTag;
import com.youku.uplayer.MediaPlayerProxy;
import com.youku.uplayer.OnCombineVideoListener;
import com.youku.uplayer.OnCoreMsgListener;
import com.youku.uplayer.OnErrorListener;
import com.youku.uplayer.OnLoadingStatusListenerNoTrack;
import com.youku.uplayer.OnNetworkSpeedPerMinute;
import com.youku.uplayer.OnScreenShotFinishListener;
import com.youku.upsplayer.data.ConnectStat;
import com.youku.upsplayer.module.PreVideoSegs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BasePlayerImpl implements PlayEventListener, PlayStatisticListener, Player {
    /**
     * Values for mReleaseState. stopInternal and releaseInternal record SEEKING_RELEASE or
     * BUFFERING_RELEASE when they interrupt state 8, the value onStartLoading sets, choosing by
     * isSeeking. NOLOADING_RELEASE is only the initial value; this class never writes it back.
     */
    public static final int NOLOADING_RELEASE = 0;
    public static final int SEEKING_RELEASE = 1;
    public static final int BUFFERING_RELEASE = 2;

    /**
     * onGetVideoInfoSuccess sends this pair to every listener's three-argument onError as what and
     * extra when an audio-only info, or a request for quality 9, arrives with no current bit
     * stream.
     */
    public static final int ERROR_APPLICATION_CUSTOM_ERROR = -10;
    public static final int ERROR_NO_AUDIO_STREAM_INTERRUPT = 90001;

    private Context mContext;
    private PlayerConfig mPlayerConfig;

    protected PlayVideoInfo mPlayVideoInfo;

    private BaseMediaPlayer mMediaPlayer;
    private VideoQualityManager mVideoQualityManager;
    private SdkVideoInfo mVideoInfo;
    public static String TAG = BasePlayerImpl.class.getSimpleName();
    /**
     * Copy-on-write lists let a listener be added, or the list cleared by onPlayerDestroy, while a
     * fan-out loop runs, possibly from a posted Runnable. Each for-each loop walks the snapshot
     * taken when it began.
     */
    private List<PlayEventListener> mPlayEventListeners = new CopyOnWriteArrayList<PlayEventListener>();
    private List<PlayStatisticListener> mPlayStatisticListeners = new CopyOnWriteArrayList<PlayStatisticListener>();

    private boolean realStarted;

    /**
     * Bound to the main looper. It carries listener fan-out off worker threads and the delayed
     * surfaceCreated from changeSurface; destroy removes everything still queued on it.
     */
    private Handler mPlayerHandler = new Handler(Looper.getMainLooper());

    /**
     * Each chain copies its list into a new ArrayList before appending the terminal interceptor,
     * so the stored lists never collect those per-call links. Only this list uses addIfAbsent; the
     * others accept the same interceptor more than once.
     */
    private CopyOnWriteArrayList<Interceptor<Void>> mPendingStartInterceptors = new CopyOnWriteArrayList<Interceptor<Void>>();
    private List<Interceptor<Integer>> mSeekInterceptors = new CopyOnWriteArrayList<Interceptor<Integer>>();
    private List<Interceptor<ErrorParam>> mErrorInterceptors = new CopyOnWriteArrayList<Interceptor<ErrorParam>>();
    private List<Interceptor<ErrorParam>> mNetworkErrorInterceptors = new CopyOnWriteArrayList<Interceptor<ErrorParam>>();
    private List<Interceptor<Void>> mStartInterceptors = new CopyOnWriteArrayList<Interceptor<Void>>();
    private List<Interceptor<Void>> mStartLoadingInterceptors = new CopyOnWriteArrayList<Interceptor<Void>>();
    private List<Interceptor<BitStream>> mSwitchDataSourceInterceptors = new CopyOnWriteArrayList<Interceptor<BitStream>>();
    public List<Interceptor<Map<String, Object>>> mPreloadInterceptors = new CopyOnWriteArrayList<Interceptor<Map<String, Object>>>();
    private List<Interceptor<PlayVideoInfo>> mRequestInterceptors = new CopyOnWriteArrayList<Interceptor<PlayVideoInfo>>();

    private List<Interceptor<Void>> mCompleteInterceptors = new CopyOnWriteArrayList<Interceptor<Void>>();
    private List<String> definitions = null;
    /**
     * mCurrentState is the live state code. mTargetState is where playback returns after loading,
     * because onEndLoading copies it back into mCurrentState. onStartLoading and the pre-, mid-
     * and post-ad start callbacks change only mCurrentState, so the target survives those detours.
     */
    private int mCurrentState = 0;
    private int mTargetState = 0;
    public int mReleaseState = NOLOADING_RELEASE;
    private OnScreenShotFinishListener mOnScreenShotFinishListener;
    private OnCombineVideoListener mOnCombineVideoListener;
    private boolean isRenderVideo = true;
    /**
     * Set when seekToInternal issues a seek. Cleared by onSeekComplete, onRealVideoStart, stop and
     * release. While it is set, onCurrentPositionUpdate drops reports, because a stale position
     * would otherwise overwrite the progress the seek just stored. Stop and release also read it
     * to pick mReleaseState.
     */
    private boolean isSeeking;
    private Map<Integer, String> mPlayerTimeout = new ConcurrentHashMap<Integer, String>();
    /**
     * Key/value store behind setTag and getTag. A second put with the same key replaces the first
     * value.
     */
    private Map<String, Object> mTags = new HashMap<String, Object>();
    /**
     * 0 means no speed has been set yet. setPlaySpeed uses this to ignore a first call with 1, and
     * onQualityChangeSuccess re-applies any nonzero value to the core after a quality switch.
     */
    private double mPlaySpeed;
    /**
     * -1 while no adaptive switch has been reported. onInfo stores the type carried by what 2016,
     * and onRelease resets the field to -1, so getAutoStreamType never reports a type left over
     * from an earlier session.
     */
    private int mAutoStreamType = -1;
    private RemoveCoverListener mRemoveCoverListener;
    protected VideoInfoRequest mVideoInfoRequest;
    private IPlayerTrack mPlayerTrack;
    private int mRequestTimeout;
    /**
     * 获取地址后播放超时
     */
    private int mPlayTimeout;

    /**
     * When set and it returns a non-null request, createVideoInfoRequest uses it. When it is null,
     * or returns null for a given info, an UpsVideoInfoRequest is built instead.
     */
    protected VideoInfoRequest.Factory mVideoInfoRequestFactory;

    @Deprecated
    protected ITrack mTrack;

    /**
     * Created once in the constructor and handed to each UpsVideoInfoRequest. It receives timing
     * marks from the request, video-info and start steps.
     */
    private PlayTimeTrack mPlayTimeTrack;

    /**
     * onRealVideoStart posts an FPSFrameCallback only when the lookup for this key returns "1" and
     * the platform is API 16 or later.
     */
    private static final String FPS_TEST_PROPERTY = "debug.ado.player.fpstest.enable";

    /**
     * The media player is built and configured before addListener, the data-source processor and
     * VideoQualityManager use it. The quality manager is given this object once the player is
     * wired. No player track is set here; see setPlayerTrack.
     */
    public BasePlayerImpl(Context context, final PlayerConfig playerConfig) {

        this.mContext = context;
        this.mPlayerConfig = playerConfig;

        // The core wrapper. Nearly every control and query below delegates to it, and it calls
        // back into this object for events.
        mMediaPlayer = new BaseMediaPlayer(context);
        mMediaPlayer.setPlayerConfig(mPlayerConfig);

        Profile.initProfile("YoukuNativePlayer", playerConfig.getUserAgent(), context);

        addListener();

        mMediaPlayer.setDataSourceProcessor(new DefaultDataSourceProcessor(mMediaPlayer));

        mMediaPlayer.setPlayerMode(playerConfig.getPlayerMode());
        mVideoQualityManager = new VideoQualityManager(this);

        mPlayTimeTrack = new PlayTimeTrack();
    }

    public void setShuttleOriginUrl(String url) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "setShuttleOriginUrl() - url:" + url);
        }
        mMediaPlayer.setShuttleOriginUrl(url);
    }

    protected void getUrlOnly() {
        mMediaPlayer.getUrlOnly();
    }

    private void addListener() {
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnRealVideoCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnCurrentPositionUpdateListener(this);

        mMediaPlayer.setOnScreenShotFinishListener(this);
        mMediaPlayer.setOnCombineVideoListener(this);

        mMediaPlayer.setOnADPlayListener(this);// 前贴
        mMediaPlayer.setOnPostADPlayListener(this);// 后贴
        mMediaPlayer.setOnADCountListener(this);
        mMediaPlayer.setOnMidADPlayListener(this);
        mMediaPlayer.setOnRealVideoStartListener(this);

        mMediaPlayer.setOnLoadingStatusListener(this);

        // Core messages are dropped while no player track is set.
        mMediaPlayer.setOnCoreMsgListener(new OnCoreMsgListener() {
            @Override
            public void onMsg(Message msg, long time) {
                if (mPlayerTrack != null) {
                    mPlayerTrack.onMsg(msg, time);
                }

            }
        });

        // 无needTrack loading
        mMediaPlayer.setOnLoadingStatusListenerNoTrack(new OnLoadingStatusListenerNoTrack() {
            @Override
            public void onStartLoading() {
                BasePlayerImpl.this.onNoTrackStartLoading();
            }

            @Override
            public void onEndLoading() {
                BasePlayerImpl.this.onNoTrackEndLoading();
            }
        });

        // This adapter takes an IMediaPlayer and a Message and maps them onto the onError overload
        // that stops playback and runs the error interceptors.
        mMediaPlayer.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(final IMediaPlayer mp, final Message msg) {
                return BasePlayerImpl.this.onError(mp, msg);
            }
        });

        mMediaPlayer.setOnTimeOutListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnNetworkSpeedListener(this);

        // Speed, income and speed-object reports reach the statistic listeners as onInfo with what
        // 2300, 60001 and 60002. They call the listeners directly, so this class's own onInfo, and
        // its check for what 2016, never sees them.
        mMediaPlayer.setOnNetworkSpeedPerMinute(new OnNetworkSpeedPerMinute() {
            @Override
            public void onSpeedUpdate(int speed) {
                for (PlayStatisticListener listener : mPlayStatisticListeners) {
                    listener.onInfo(2300, speed, 0, null, 0L);
                }
            }

            @Override
            public void onNetWorkIncome(int income) {
                for (PlayStatisticListener pl : mPlayStatisticListeners) {
                    pl.onInfo(60001, income, 0, null, 0L);
                }
            }

            @Override
            public void onNetWorkSpeed(Object obj) {
                for (PlayStatisticListener listener : mPlayStatisticListeners) {
                    listener.onInfo(60002, 0, 0, obj, 0L);
                }
            }
        });

        mMediaPlayer.setOnPlayHeartListener(this);
        mMediaPlayer.setOnVideoIndexUpdateListener(this);
        mMediaPlayer.setOnVideoRealIpUpdateListener(this);
        mMediaPlayer.setOnConnectDelayListener(this);
        mMediaPlayer.setOnQualityChangeListener(this);// 清晰度
        mMediaPlayer.setOnHttp302DelayListener(this);
        mMediaPlayer.setOnIsInitialListener(this);
        mMediaPlayer.setOnDropVideoFramesListener(this);
        mMediaPlayer.setOnVideoRealIpUpdateListener(this);
        mMediaPlayer.setOnNetworkErrorListener(this);
        mMediaPlayer.setOnPreLoadPlayListener(this);
        mMediaPlayer.setOnVideoCurrentIndexUpdateListener(this);
        mMediaPlayer.setOnCdnSwitchListener(this);
        mMediaPlayer.setOnCpuUsageListener(this);
        mMediaPlayer.setOnSliceUpdateListener(this);
        mMediaPlayer.setOnSubtitleListener(this);
    }

    /**
     * Throws IllegalArgumentException for a null info or an empty vid. When VVTrack.navStartTime
     * is set, the milliseconds since then are stored as playerInitTime. A tune action is reported
     * before the reset.
     */
    @Override
    public void playVideo(final PlayVideoInfo playVideoInfo) {
        SysTraceUtil.betinSection("Baseplayerimpl-PlayVideo");
        if (playVideoInfo == null || TextUtils.isEmpty(playVideoInfo.getVid())) {
            throw new IllegalArgumentException("Invalid playVideoInfo");
        } else {
            if (VVTrack.navStartTime > 0L) {
                playVideoInfo.putString("playerInitTime", String.valueOf(System.currentTimeMillis() - VVTrack.navStartTime));
            }
            if (mPlayerTrack != null) {
                mPlayerTrack.onAction("tune", null);
            }

            // Stops any current session before the new request starts. From a state that had a
            // running core this fires onRelease and ends in state 11; from states 0 to 3, 10 or 11
            // only the pending request is cancelled.
            reset();
            playVideoInternal(playVideoInfo);
            SysTraceUtil.EndSection("Baseplayerimpl-PlayVideo");
        }

    }

    /**
     * Only sessions that fetched their data through a request are retried. A direct-play info is
     * left alone, because its data came from the PlayVideoInfo itself. A fresh request replaces
     * mVideoInfoRequest and goes through the request interceptors again.
     */
    @Override
    public void errorRetryUps(PlayVideoInfo playVideoInfo) {
        if (!playVideoInfo.isPlayDirectly()) {
            mVideoInfoRequest = createVideoInfoRequest(playVideoInfo);
            getUpsDataAndPlay(mVideoInfoRequest, playVideoInfo);
        }
    }

    /**
     * 播放零碎分布的容易逻辑散开，这里走统一的流程加载，但是各个地方又开个接口处理
     */
    protected void playVideoInternal(final PlayVideoInfo playVideoInfo) {
        SysTraceUtil.betinSection("Baseplayerimpl-playVideoInternal");
        TLogUtil.playLog("playVideo:" + playVideoInfo.toString() + " playerSource:" + mPlayerConfig.getExtras().getString("playerSource"));

        ATPlayerTimeTrack.startATRecord();

        mCurrentState = 1;
        mTargetState = 1;

        realStarted = false;
        mPlayVideoInfo = playVideoInfo;
        if (mVideoInfoRequest != null) {
            mVideoInfoRequest.cancel();
        }

        SysTraceUtil.betinSection("onNewRequestInPlugin");
        // On the main thread listeners run inline. Elsewhere they are posted to the front of the
        // main queue, so they run ahead of messages already queued there but after this method has
        // returned.
        if (isMainThread()) {
            for (PlayEventListener listener : mPlayEventListeners) {
                listener.onNewRequest(playVideoInfo);
            }

        } else {
            mPlayerHandler.postAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {
                    for (PlayEventListener listener : mPlayEventListeners) {
                        listener.onNewRequest(playVideoInfo);
                    }

                }
            });
        }
        SysTraceUtil.EndSection("onNewRequestInPlugin");

        SysTraceUtil.betinSection("onNewRequestInTrack");
        mPlayerTrack.onNewRequest(playVideoInfo);
        SysTraceUtil.EndSection("onNewRequestInTrack");

        // Builds the info from the caller's URL, ckey, psid and DRM key, so no network request is
        // made. The start and end of the request are marked back to back.
        if (playVideoInfo.isPlayDirectly()) {// 预缓存
            playVideoInfo.putString("preloadInfo", "playDirectly");

            Logger.d("LogTag.TAG_PLAYER", "StartPlayTrack ups预缓存起播");
            if (null != playVideoInfo.getUrl()) {
                mVideoInfo = new SdkVideoInfo(playVideoInfo);
                mVideoInfo.antiTheaftBean.ckey = playVideoInfo.getCkey();
                mVideoInfo.antiTheaftBean.psid = playVideoInfo.getPsid();
                mVideoInfo.setDirectUrlDrmKey(playVideoInfo.getDrmKey());
            }
            // A point below 0 means no start position was given, so progress keeps whatever the
            // SdkVideoInfo already holds.
            if (playVideoInfo.getPoint() >= 0) {
                mVideoInfo.setProgress(playVideoInfo.getPoint());
            }
            mVideoInfo.setPlayVideoInfo(playVideoInfo);

            mVideoInfo.setTitle(playVideoInfo.getTitle());
            mVideoInfo.setVid(playVideoInfo.getVid());

            mVideoInfo.setShowId(playVideoInfo.getShowId());

            // Play type 4 is the only value mapped to HLS here.
            mVideoInfo.setHLS(playVideoInfo.getPlayType() == 4);
            mVideoInfo.setIsPanorama(playVideoInfo.panorama);
            if (mPlayTimeTrack != null) {
                mPlayTimeTrack.onStartReqUps();
                mPlayTimeTrack.onEndReqUps();
            }
            // Error 400 goes out only when there is no connection and the info is not marked as
            // cached; a cached direct play proceeds offline.
            if (!PlayerUtil.hasInternet(mContext) && !playVideoInfo.isCache) {
                VideoRequestError error = new VideoRequestError(mVideoInfo);
                error.setErrorCode(400);
                onGetVideoInfoFailed(error);
            } else {
                onGetVideoInfoSuccess(mVideoInfo);
            }

        } else {
            // Subclass hook that reads play history into the info before the preload and
            // cache-manager decisions. It does nothing here.
            readHistoryInfo(playVideoInfo);// 读播放记录

            SysTraceUtil.betinSection("isPreloadStrategy");
            // When a subclass's preload strategy takes the info it returns true, and this method
            // returns without making any request.
            if (isPreloadStrategy(playVideoInfo)) {
                return;
            }
            SysTraceUtil.EndSection("isPreloadStrategy");

            // Cached infos always get a VideoInfoRequest. Otherwise isUseGoPlayCacheManager
            // decides, and when it claims the info nothing more happens in this method. Here it
            // returns false, so every non-direct info is requested.
            if (playVideoInfo.isCache() || !isUseGoPlayCacheManager(playVideoInfo)) {
                mVideoInfoRequest = createVideoInfoRequest(playVideoInfo);
                if (mPlayTimeTrack != null) {
                    mPlayTimeTrack.onRequestVideo();
                }
                getUpsDataAndPlay(mVideoInfoRequest, playVideoInfo);
                Logger.d("LogTag.TAG_PLAYER", " Un---UseGoPlayCacheManager");
                SysTraceUtil.EndSection("Baseplayerimpl-playVideoInternal");
            } else {
                Logger.d("LogTag.TAG_PLAYER", " UseGoPlayCacheManager");
            }
        }
    }

    /**
     * Subclass hook; returning true hands the info to the cache manager instead of a
     * VideoInfoRequest.
     */
    protected boolean isUseGoPlayCacheManager(PlayVideoInfo playVideoInfo) {
        return false;
    }

    protected void readHistoryInfo(PlayVideoInfo playVideoInfo) {

    }

    /**
     * Returning true tells playVideoInternal that the info was handled elsewhere; this
     * implementation always returns false.
     */
    public boolean isPreloadStrategy(PlayVideoInfo playVideoInfo) {
        return false;
    }

    /**
     * Marks the request start, then runs the registered request interceptors with the
     * PlayVideoInfo. The last link sends the request. Success goes to onGetVideoInfoSuccess,
     * failure goes to onGetVideoInfoFailed, and connection stats are ignored. The interceptors
     * therefore see and can adjust the PlayVideoInfo before anything is requested.
     */
    protected void getUpsDataAndPlay(final VideoInfoRequest request, final PlayVideoInfo playVideoInfo) {
        if (mPlayTimeTrack != null) {
            mPlayTimeTrack.onStartReqUps();
        }
        List<Interceptor<PlayVideoInfo>> requestInterceptors = new ArrayList<>(mRequestInterceptors);
        requestInterceptors.add(new Interceptor<PlayVideoInfo>() {
            @Override
            public void intercept(Chain<PlayVideoInfo> chain) {
                request.request(
                        playVideoInfo,
                        new VideoInfoRequest.Callback() {
                            @Override
                            public void onSuccess(SdkVideoInfo videoInfo) {
                                onGetVideoInfoSuccess(videoInfo);
                            }

                            @Override
                            public void onFailure(VideoRequestError error) {
                                onGetVideoInfoFailed(error);
                            }

                            @Override
                            public void onStat(ConnectStat stat) {

                            }
                        });
            }
        });

        new RealInterceptionChain<>(requestInterceptors, 0, playVideoInfo)
                .proceed();
    }

    /**
     * Falls back to UpsVideoInfoRequest both when no factory is set and when the factory returns
     * null for this info.
     */
    protected VideoInfoRequest createVideoInfoRequest(PlayVideoInfo playVideoInfo) {
        VideoInfoRequest videoInfoRequest = null;
        if (mVideoInfoRequestFactory != null) {
            videoInfoRequest = mVideoInfoRequestFactory.createVideoInfoRequest(playVideoInfo);
            if (videoInfoRequest != null) {
                return videoInfoRequest;
            }
        }
        return new UpsVideoInfoRequest(mContext, mPlayerConfig, mPlayTimeTrack);
    }

    @Override
    public void start() {
        startInternal();
    }

    /**
     * Start interceptors run first. The last link then moves the state. The paused codes 13, 14,
     * 16 and 12 go back to 5, 7, 15 and 6 and only resume the core. 9 becomes 6 and fires onStart.
     * 2, 10 and 11 become 4 and fire onPreparing; this is the path after new video info and after
     * stop or release. Any other state, for example 6 while already playing, is only logged.
     */
    private void startInternal() {
        List<Interceptor<Void>> startInterceptors = new ArrayList<>(mStartInterceptors);
        startInterceptors.add(new Interceptor<Void>() {
            @Override
            public void intercept(Chain<Void> chain) {
                Logger.d(LogTag.TAG_PLAYER, "start");
                TLogUtil.playLog("start");
                if (mCurrentState == 13 ||
                        mCurrentState == 14 ||
                        mCurrentState == 16 ||
                        mCurrentState == 12) {
                    // 从后台暂停恢复
                    if (mCurrentState == 13) {
                        mCurrentState = 5;
                    } else if (mCurrentState == 14) {
                        mCurrentState = 7;
                    } else if (mCurrentState == 16) {
                        mCurrentState = 15;
                    } else if (mCurrentState == 12) {
                        mCurrentState = 6;
                    }
                    // Resuming copies the restored state into the target as well, so a later
                    // onEndLoading returns to it rather than to the value held before the pause.
                    mTargetState = mCurrentState;
                    mMediaPlayer.start();
                } else if (mCurrentState == 9) {
                    mCurrentState = 6;
                    mTargetState = 6;
                    onStart();
                    mMediaPlayer.start();
                } else if (mCurrentState == 2 ||
                        mCurrentState == 10 ||
                        mCurrentState == 11) {
                    mCurrentState = 4;
                    mTargetState = 4;
                    onPreparing();// 播放开始
                    mMediaPlayer.start();
                } else {
                    TLogUtil.playLog("start in wrong state, mCurrentState=" + mCurrentState +
                            " mTargetState=" + mTargetState);
                }
            }
        });
        new RealInterceptionChain<>(startInterceptors, 0).proceed();
    }

    /**
     * Looks up the after-video segment for the current quality and passes its URL and its duration
     * in seconds to the core. For example, total_milliseconds_video 15500 gives afterVideoDuration
     * round(15.5) = 16 and passes 15.5 to the core. Nothing happens without an after-video or
     * without a segment for that quality.
     */
    public void addAfterVideoInfo(int videoQuality) {
        if (mVideoInfo != null && mVideoInfo.hasAfterVideo()) {
            PreVideoSegs currentVideoSeg = mVideoInfo.getAfterVideoStreamSeg(mVideoInfo.getCurrentQuality());
            if (currentVideoSeg != null) {
                mVideoInfo.afterVideoDuration = Math.round(1.0f * currentVideoSeg.total_milliseconds_video / 1000);
                mMediaPlayer.setAfterVideoUrl(getAfterVideoUrl(currentVideoSeg), 1.0f * currentVideoSeg.total_milliseconds_video / 1000, videoQuality);
            }
        }
    }

    /**
     * Prefers the CDN URL and falls back to the RTMP URL even when that one is also empty. A null
     * segment yields an empty string.
     */
    private String getAfterVideoUrl(PreVideoSegs preVideoSegs) {
        if (preVideoSegs != null) {
            if (!TextUtils.isEmpty(preVideoSegs.cdn_url)) {
                return preVideoSegs.cdn_url;
            } else {
                return preVideoSegs.rtmp_url;
            }
        } else {
            return "";
        }
    }

    @Override
    public void pause() {
        pauseInternal();
    }

    /**
     * In states 0 to 3, and after stop or release (10, 11), pause only logs. In state 4, set by
     * start while preparing, the player is released instead of paused. States 5, 7 and 15 move to
     * 13, 14 and 16 without touching mTargetState. Every other state, including 6 and 8, becomes 9
     * in both fields.
     */
    private void pauseInternal() {
        TLogUtil.playLog("pause");
        if (mCurrentState == 10 || mCurrentState == 11 || mCurrentState == 0 || mCurrentState == 1 || mCurrentState == 3 || mCurrentState == 2) {
            TLogUtil.playLog("pause in wrong state, mCurrentState=" + mCurrentState);
        } else if (mCurrentState == 4) {
            release();
        } else {
            if (mCurrentState == 5) {
                mCurrentState = 13;
            } else if (mCurrentState == 7) {
                mCurrentState = 14;
            } else if (mCurrentState == 15) {
                mCurrentState = 16;
            } else {
                mCurrentState = 9;
                mTargetState = 9;
            }
            onPause();
            mMediaPlayer.pause();
        }

    }

    @Override
    public void stop() {
        TLogUtil.playLog("stop");
        stopInternal();
    }

    /**
     * Used by playVideo to clear the previous session; it behaves like stop apart from the log
     * text.
     */
    private void reset() {
        TLogUtil.playLog("reset");
        stopInternal();
    }

    /**
     * Cancels any pending request and records mReleaseState when stopping during loading (state
     * 8). Clears isSeeking. States 0 to 3, 10 and 11 have no running core, so they skip the rest.
     * Otherwise listeners get onRelease and both fields become 11 before the core stops.
     */
    private void stopInternal() {
        if (mVideoInfoRequest != null) {
            mVideoInfoRequest.cancel();
        }
        if (mCurrentState == 8) {
            if (isSeeking) {
                mReleaseState = SEEKING_RELEASE;
            } else {
                mReleaseState = BUFFERING_RELEASE;
            }
        }
        isSeeking = false;
        if (mCurrentState != 11 &&
                mCurrentState != 10 &&
                mCurrentState != 0 &&
                mCurrentState != 2 &&
                mCurrentState != 1 &&
                mCurrentState != 3) {
            onRelease();
            // When the voice status is 0 outside states 5 and 7, voice is switched back on with
            // enableVoice(1) after the core stops. Inside those two states the voice status is
            // left as it is.
            if (mMediaPlayer.getVoiceStatus() == 0
                    && mCurrentState != 7
                    && mCurrentState != 5) {
                mCurrentState = 11;
                mTargetState = 11;
                mMediaPlayer.stop();
                TLogUtil.playLog("正片播放时为静音状态，stop操作要恢复不静音");
                mMediaPlayer.enableVoice(1);
            } else {
                mCurrentState = 11;
                mTargetState = 11;
                mMediaPlayer.stop();
            }
        }


    }

    @Override
    public void release() {
        if (mVideoInfoRequest != null) {
            mVideoInfoRequest.cancel();
        }
        releaseInternal();
    }

    /**
     * Follows stopInternal but pauses the core before onRelease, ends in state 10 and releases the
     * core. Unlike stop it also runs in state 11, so a release after stop still frees the core.
     * Request cancelling is left to release, which does it before calling this.
     */
    private void releaseInternal() {
        Logger.d(LogTag.TAG_PLAYER, "release");
        TLogUtil.playLog("release");

        if (mCurrentState == 8) {
            if (isSeeking) {
                mReleaseState = SEEKING_RELEASE;
            } else {
                mReleaseState = BUFFERING_RELEASE;
            }
        }
        isSeeking = false;
        if (mCurrentState != 10 &&
                mCurrentState != 0 &&
                mCurrentState != 2 &&
                mCurrentState != 1 &&
                mCurrentState != 3) {
            mMediaPlayer.pause();
            onRelease();
            if (mMediaPlayer.getVoiceStatus() == 0
                    && mCurrentState != 7
                    && mCurrentState != 5) {
                mCurrentState = 10;
                mTargetState = 10;
                mMediaPlayer.release();
                TLogUtil.playLog("静音状态，release操作要恢复不静音");
                mMediaPlayer.enableVoice(1);
            } else {
                mCurrentState = 10;
                mTargetState = 10;
                mMediaPlayer.release();
            }
        }

    }

    /**
     * Reports a seek action with the target position to the player track before the seek chain
     * runs.
     */
    @Override
    public void seekTo(final int msec) {
        Bundle bundle = new Bundle();
        bundle.putDouble("position", msec);
        mPlayerTrack.onAction("seek", bundle);

        seekToInternal(msec);
    }

    /**
     * A seek in state 0, 1 or 3 is logged as misplaced but still runs the chain. The seek
     * interceptors get the target first. A target at or past the duration ends the video.
     * Otherwise progress becomes the target, isSeeking is set, a paused, released or stopped
     * player is started again, listeners get onSeekTo and the core seeks. For example, with
     * duration 120000, msec 130000 completes the video and msec 60000 seeks.
     */
    private void seekToInternal(final int msec) {
        Logger.d(LogTag.TAG_PLAYER, "seekTo " + msec);
        TLogUtil.playLog("seekTo " + msec);
        if (mCurrentState == 0 ||
                mCurrentState == 1 || mCurrentState == 3) {
            Logger.e(LogTag.TAG_PLAYER, "seekTo in wrong state, mCurrentState=" + mCurrentState);
        }
        List<Interceptor<Integer>> seekInterceptors = new ArrayList<>(mSeekInterceptors);
        seekInterceptors.add(new Interceptor<Integer>() {
            @Override
            public void intercept(Chain<Integer> chain) {
                if (getVideoInfo() != null) {
                    if (msec >= getVideoInfo().getDuration()) {
                        getVideoInfo().setProgress(getVideoInfo().getDuration());
                        // At the end, an after-video plays as a post-roll unless the quality is 9;
                        // otherwise the video completes through onCompletion.
                        if (getVideoInfo().hasAfterVideo() && mVideoInfo.getCurrentQuality() != 9) {
                            mMediaPlayer.playPostAD();
                        } else {
                            onCompletion(null);
                        }
                    } else {
                        getVideoInfo().setProgress(msec);
                        isSeeking = true;
                        // start runs before the core seek, so a paused, released or stopped player
                        // takes the usual state path. From 9 it goes to 6, and from 10 or 11 it
                        // goes to 4 with onPreparing.
                        if (mCurrentState == 9 ||
                                mCurrentState == 10 ||
                                mCurrentState == 11) {
                            start();
                        }
                        onSeekTo();
                        mMediaPlayer.seekTo(msec);
                    }
                } else {
                    Logger.e(LogTag.TAG_PLAYER, "videoInfo is null!");
                }
            }
        });
        new RealInterceptionChain<>(seekInterceptors, 0, msec).proceed();
    }

    /**
     * Returns the larger of the info's duration and the core's. For example, it returns 3600000
     * from the info while the core still reports 0 before preparing.
     */
    @Override
    public int getDuration() {
        if (mVideoInfo != null && mVideoInfo.getDuration() > mMediaPlayer.getDuration()) {
            return mVideoInfo.getDuration();
        }
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * True for 4 and for 5, 6, 7 and 8, the states set by start while preparing, the pre- and
     * mid-ad callbacks, the main video start and loading. The paused codes and the post-ad state
     * 15 count as not playing.
     */
    @Override
    public boolean isPlaying() {
        return mCurrentState == 4 ||
                mCurrentState == 5 ||
                mCurrentState == 6 ||
                mCurrentState == 8 ||
                mCurrentState == 7;
    }

    @Override
    public void onCountUpdate(int time) {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onCountUpdate(time);
        }
    }

    /**
     * Ignored after stop or release, so a late ad callback cannot move a finished session back to
     * 5. Otherwise only mCurrentState changes before listeners are told. Returns false in every
     * case.
     */
    @Override
    public boolean onStartPlayAD(int adtype) {
        Logger.d(LogTag.TAG_PLAYER, "onStartPlayAD");
        Logger.d(LogTag.TAG_PLAYER, "mCurrentState :" + mCurrentState);
        TLogUtil.playLog("onStartPlayAD");
        if (mCurrentState != 10 && mCurrentState != 11) {
            mCurrentState = 5;
            for (PlayEventListener l : mPlayEventListeners) {
                l.onStartPlayAD(adtype);
            }
        }

        return false;
    }

    @Override
    public boolean onEndPlayAD(int adtype) {
        Logger.d(LogTag.TAG_PLAYER, "onEndPlayAD");
        TLogUtil.playLog("onEndPlayAD");
        for (PlayEventListener l : mPlayEventListeners) {
            l.onEndPlayAD(adtype);
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onBufferingUpdate(mp, percent);
        }
    }

    /**
     * Completion interceptors run first. The last link stops the player and only then tells
     * listeners. seekToInternal and onComplete also reach this with a null player.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        List<Interceptor<Void>> completeInterceptors = new ArrayList<>(mCompleteInterceptors);
        completeInterceptors.add(new Interceptor<Void>() {
            @Override
            public void intercept(Chain<Void> chain) {
                Logger.d(LogTag.TAG_PLAYER, "onCompletion");
                TLogUtil.playLog("onCompletion");
                stop();
                for (PlayEventListener l : mPlayEventListeners) {
                    l.onCompletion(mp);
                }
            }
        });
        new RealInterceptionChain<>(completeInterceptors, 0).proceed();
    }


    /**
     * Sets progress to the full duration before completing, so listeners reading progress in
     * onCompletion see the end. mVideoInfo must be set.
     */
    @Override
    public void onComplete() {
        this.mVideoInfo.setProgress(this.mVideoInfo.getDuration());
        onCompletion(null);
    }

    /**
     * Reports are dropped while seeking and after stop or release. Otherwise they become the
     * info's progress, which changeVideoInfo later passes on as the switch position.
     */
    @Override
    public void onCurrentPositionUpdate(int currentPosition, int videoDuration) {
        if (isSeeking) {
            Logger.e(LogTag.TAG_PLAYER, "player is isSeeking, do not update currentPosition:" + currentPosition);
        } else if (mCurrentState == 10 || mCurrentState == 11) {
            Logger.e(LogTag.TAG_PLAYER, "player is released, do not update currentPosition:" + currentPosition);
        } else {
            mVideoInfo.setProgress(currentPosition);
            for (PlayEventListener l : mPlayEventListeners) {
                l.onCurrentPositionUpdate(currentPosition, videoDuration);
            }
        }
    }


    @Override
    public void switchPlayerMode(int mode, int type) {
        Logger.d(LogTag.TAG_PLAYER, "switchPlayerMode mode:" + mode + " vrType:" + type);
        TLogUtil.playLog("switchPlayerMode mode:" + mode + " vrType:" + type);
        mMediaPlayer.switchPlayerMode(mode, type);
    }

    /**
     * Stops the player, then runs the error interceptors with an ErrorParam built from what, arg1,
     * 0 and obj. The last link tells each listener twice, first with the raw message and then
     * through the three-argument form with what and arg1. The method always returns true.
     */
    @Override
    public boolean onError(final IMediaPlayer mp, final Message msg) {
        TLogUtil.playLog("onError what:" + msg.what + " arg1:" + msg.arg1 + " arg2:" + msg.arg2 + " obj:" + msg.obj);

        stop();

        List<Interceptor<ErrorParam>> errorInterceptors = new ArrayList<>(mErrorInterceptors);
        errorInterceptors.add(new Interceptor<ErrorParam>() {
            @Override
            public void intercept(Chain<ErrorParam> chain) {
                for (PlayEventListener l : mPlayEventListeners) {
                    Logger.d("YKPlayer.PlayFlow", "flllllll" + l.toString());
                    l.onError(mp, msg);
                }

                for (PlayEventListener l : mPlayEventListeners) {
                    l.onError(null, msg.what, msg.arg1);
                }
            }
        });
        ErrorParam errorParam = new ErrorParam(msg.what, msg.arg1, 0, msg.obj);
        new RealInterceptionChain<>(errorInterceptors, 0, errorParam).proceed();

        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        return true;
    }

    /**
     * Interceptors run first. The last link sets only mCurrentState to 8 and leaves mTargetState
     * alone, so onEndLoading can return to it.
     */
    @Override
    public void onStartLoading() {
        TLogUtil.playLog("onStartLoading");
        List<Interceptor<Void>> startLoadingInterceptors = new ArrayList<>(mStartLoadingInterceptors);
        startLoadingInterceptors.add(new Interceptor<Void>() {
            @Override
            public void intercept(Chain<Void> chain) {
                mCurrentState = 8;
                for (PlayEventListener l : mPlayEventListeners) {
                    l.onStartLoading();
                }
            }
        });
        new RealInterceptionChain<>(startLoadingInterceptors, 0).proceed();
    }

    /**
     * Restores mCurrentState from mTargetState. For example, state 8 goes back to 6 during main
     * playback, or to 9 when pause ran during loading, since pause sets both fields. Ignored after
     * stop or release.
     */
    @Override
    public void onEndLoading(Object msg) {
        TLogUtil.playLog("onEndLoading");
        if (mCurrentState == 10 ||
                mCurrentState == 11) {
            TLogUtil.playLog("onEndLoading in wrong state, mCurrentState=" + mCurrentState);
        } else {
            mCurrentState = mTargetState;
            for (PlayEventListener l : mPlayEventListeners) {
                l.onEndLoading(msg);
            }
        }
    }

    /**
     * 开始播放中插广告
     */
    @Override
    public boolean onStartPlayMidAD(int videoQuality) {
        Logger.d(LogTag.TAG_PLAYER, "onStartPlayMidAD");
        TLogUtil.playLog("onStartPlayMidAD");
        // Only mCurrentState moves to 7, in any state, so mTargetState still holds the state that
        // loading returns to.
        mCurrentState = 7;
        for (PlayEventListener l : mPlayEventListeners) {
            l.onStartPlayMidAD(videoQuality);
        }

        return false;
    }

    /**
     * 结束插广告
     */
    @Override
    public boolean onEndPlayMidAD(int videoQuality) {
        Logger.d(LogTag.TAG_PLAYER, "onEndPlayMidAD");
        TLogUtil.playLog("onEndPlayMidAD");
        for (PlayEventListener l : mPlayEventListeners) {
            l.onEndPlayMidAD(videoQuality);
        }
        return false;
    }

    /**
     * 开始加载中插广告
     */
    @Override
    public void onLoadingMidADStart() {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onLoadingMidADStart();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onPrepared(mp);
        }
    }

    /**
     * The quality manager is told first. Then a nonzero play speed and, for panoramic video, the
     * VR mode and type are applied to the core again before listeners hear of the switch.
     * mVideoInfo must be set.
     */
    @Override
    public void onQualityChangeSuccess() {
        mVideoQualityManager.onQualityChangeSuccess();
        if (mPlaySpeed != 0) {
            mMediaPlayer.setPlaySpeed(mPlaySpeed);
        }
        if (mVideoInfo.isPanorama()) {
            mMediaPlayer.switchPlayerMode(getVRMode(), getVRType());
        }
        for (PlayEventListener l : mPlayEventListeners) {
            l.onQualityChangeSuccess();
        }
    }

    @Override
    public void onQualitySmoothChangeFail() {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onQualitySmoothChangeFail();
        }
    }

    /**
     * Marks the main video as started: realStarted is set, seeking is cleared and both fields
     * become 6. The current render mode is recorded in the PlayVideoInfo, the cover listener
     * removes its cover, and panoramic video gets its VR mode and type.
     */
    @Override
    public void onRealVideoStart() {
        Logger.d(LogTag.TAG_PLAYER, "onRealVideoStart");
        TLogUtil.playLog("onRealVideoStart");
        realStarted = true;
        isSeeking = false;
        mCurrentState = 6;
        mTargetState = 6;
        mPlayVideoInfo.putDouble("renderMode", getCurrentRenderMode());
        if (mRemoveCoverListener != null) {
            mRemoveCoverListener.removeCover();
        }
        if (mVideoInfo.isPanorama()) {
            mMediaPlayer.switchPlayerMode(getVRMode(), getVRType());
        }

        // 不是试看，也不是缓存，就根据播放器设置时长
        if ((mVideoInfo.getTrial() == null || !"time".equals(mVideoInfo.getTrial().type)) &&
                !mVideoInfo.isDownloading()) {
            // Inside the check above, the duration comes from the core only when the info is
            // neither a trial of type "time" nor downloading; in those cases the info keeps its
            // own duration.
            mVideoInfo.setDuration(mMediaPlayer.getDuration());
        }

        if (isMainThread()) {
            for (PlayEventListener l : mPlayEventListeners) {
                l.onRealVideoStart();
            }
        } else {
            mPlayerHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    for (PlayEventListener l : mPlayEventListeners) {
                        l.onRealVideoStart();
                    }
                }
            });
        }
        // Requires the property value "1" and API 16 or later, where Choreographer frame callbacks
        // exist. An exception while posting the callback is only printed.
        if ("1".equals(v.a(FPS_TEST_PROPERTY)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Choreographer.getInstance().postFrameCallback(new FPSFrameCallback());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否是全景视频
     */
    public boolean isVRVideo() {
        // False while no video info is loaded.
        return mVideoInfo != null ? mVideoInfo.isPanorama() : false;
    }

    /**
     * 获取全景视频类型（ODV/VR）
     */
    public int getVRType() {
        // 0 when the video is not panoramic.
        return isVRVideo() ? getVideoInfo().getVRType() : 0;
    }

    /**
     * 获取全景视频模式，是单屏还是双屏
     */
    public int getVRMode() {
        // 1 when the video is not panoramic.
        return isVRVideo() ? getVideoInfo().getVRMode() : 1;
    }


    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.d(LogTag.TAG_PLAYER, "onSeekComplete");
        TLogUtil.playLog("onSeekComplete");
        // Clearing isSeeking lets onCurrentPositionUpdate store positions again.
        isSeeking = false;
        for (PlayEventListener l : mPlayEventListeners) {
            l.onSeekComplete(mp);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.d(LogTag.TAG_PLAYER, "onVideoSizeChanged:" + width + "x" + height);
        TLogUtil.playLog("onVideoSizeChanged:" + width + "x" + height);
        // Size changes are ignored for quality 9. Otherwise the core takes the new size before
        // listeners are told.
        if (mVideoInfo.getCurrentQuality() != 9) {
            mMediaPlayer.updateWidthAndHeight(width, height);
            for (PlayEventListener l : mPlayEventListeners) {
                l.onVideoSizeChanged(mp, width, height);
            }
        }

    }

    @Override
    public void onNewRequest(PlayVideoInfo playVideoInfo) {

    }

    /**
     * Runs after onGetVideoInfoSuccess has set state 2. Listeners get the info first, then the
     * pending-start interceptors run. Their last link marks the timing and calls start, which
     * takes the 2 to 4 path and fires onPreparing.
     */
    private void doGetVideoInfoSuccess(SdkVideoInfo videoInfo) {
        SysTraceUtil.betinSection("GetVideoInfoSuccessInPlugin");
        for (PlayEventListener l : mPlayEventListeners) {
            l.onGetVideoInfoSuccess(videoInfo);
        }
        SysTraceUtil.EndSection("GetVideoInfoSuccessInPlugin");

        SysTraceUtil.betinSection("GetVideoInfoSuccessInterCeptor");
        Logger.d(LogTag.TAG_PLAYER, "播放信息获取成功+1");
        List<Interceptor<Void>> pendingStartInterceptors = new ArrayList<>(mPendingStartInterceptors);
        pendingStartInterceptors.add(new Interceptor<Void>() {
            @Override
            public void intercept(Chain<Void> chain) {
                Logger.d(LogTag.TAG_PLAYER, "播放信息获取成功+2");
                if (mPlayTimeTrack != null) {
                    mPlayTimeTrack.onVideoInfoGettedDone();
                }
                SysTraceUtil.EndSection("GetVideoInfoSuccessInterCeptor");
                start();
            }
        });
        new RealInterceptionChain<>(pendingStartInterceptors, 0).proceed();
    }

    @Override
    public void onGetVideoInfoSuccess(final SdkVideoInfo videoInfo) {
        Logger.d(LogTag.TAG_PLAYER, "播放信息获取成功");
        TLogUtil.playLog("播放信息获取成功");
        // Refuses an audio-only info, or a request for quality 9, that has no current bit stream
        // unless it is a direct play. The player stops and listeners get the custom audio error.
        // Otherwise the info becomes current, the core takes it and its data source, and the start
        // sequence runs.
        if ((videoInfo.isAudioOnly() || videoInfo.getRequestQuality() == 9) &&
                !videoInfo.getPlayVideoInfo().isPlayDirectly() &&
                videoInfo.getCurrentBitStream() == null) {
            // 仅音频或请求音频，且不是预缓存起播并且不存在可用的码流
            stop();
            for (PlayEventListener listener : mPlayEventListeners) {
                listener.onError(null, ERROR_APPLICATION_CUSTOM_ERROR, ERROR_NO_AUDIO_STREAM_INTERRUPT);
            }
        } else {
            this.mVideoInfo = videoInfo;
            mMediaPlayer.setVideoInfo(videoInfo);

            mMediaPlayer.setDataSource(videoInfo.isHLS(), videoInfo.isDRMVideo(), false, true, videoInfo.isPanorama(), mPlayVideoInfo.getFileType());

            // Only mCurrentState becomes 2; mTargetState keeps the 1 set by the request until
            // start sets both to 4.
            mCurrentState = 2;

            if (mPlayTimeTrack != null) {
                mPlayTimeTrack.onBeforeVideoInfoGetted();
            }
            // Play type 1 runs the start sequence on the calling thread even off the main thread.
            // Other types move to the main thread when needed.
            if (mVideoInfo.getPlayVideoInfo().getPlayType() == 1) {
                doGetVideoInfoSuccess(videoInfo);
            } else if (isMainThread()) {
                doGetVideoInfoSuccess(videoInfo);
            } else {
                mPlayerHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        doGetVideoInfoSuccess(videoInfo);
                    }
                });
            }
        }

    }

    /**
     * 前贴超时，根据不同的场景设定不同的超时时间
     */
    private int getPreparingADTimeOutByPlayType() {
        int timeOut = 20;
        if ("local".equals(mVideoInfo.getPlayType()) && !mVideoInfo.isDownloading()) {
            timeOut = 5;
        }
        return timeOut;
    }

    private String hitAdaptiveSpeed(String vid, int rate) {
        int hitRate = rate * 64 / 100;
        String hit = "0";
        if (vid != null && vid.length() > 4 && hitRate > 0) {
            String tablestr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/+";
            char flagC = vid.charAt(vid.length() - 4);
            int hashcode = tablestr.indexOf(flagC);
            if (0 <= hashcode && hashcode < hitRate)
                hit = "1";
        }

        return hit;
    }

    private String hitAdaptiveSpeed(String vid, int[] rate) {
        String hit = "0";
        String tablestr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/+";
        char flagC = vid.charAt(vid.length() - 4);
        int hashcode = tablestr.indexOf(flagC);
        hashcode = hashcode % 10;
        if (rate != null) {
            for (int i = 0; i < rate.length; i++) {
                if (hashcode == rate[i]) {
                    hit = "1";
                    break;
                }
            }
        }
        return hit;
    }

    private int[] parseAdaptiveSpeedConfig(String str) {
        int[] rates = null;
        try {
            if (null != str) {
                String tmp[] = str.split(",");
                rates = new int[tmp.length];
                for (int i = 0; i < tmp.length; i++) {
                    rates[i] = Integer.parseInt(tmp[i]);
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return rates;
    }

    /**
     * 根据不同场景设置不同的loading的超时时间，默认20秒,rtmp60秒
     */
    private int getLoadingTimeOutByPlayType() {
        int timeOut = 20;
        boolean isLocalPlay = "local".equals(mVideoInfo.getPlayType()) && !mVideoInfo.isDownloading();
        boolean isRTMP = mVideoInfo.isRTMP();
        if (isLocalPlay) {
            timeOut = 5;
        } else if (isRTMP) {
            timeOut = 60;
        }
        return timeOut;
    }

    @Override
    public void onGetVideoInfoFailed(final VideoRequestError error) {
        Logger.d(LogTag.TAG_PLAYER, "播放信息获取失败");
        TLogUtil.playLog("播放信息获取失败");
        // Keeps any info the error carries, so listeners and later calls can read it.
        if (error.getVideoInfo() != null) {
            mVideoInfo = error.getVideoInfo();
        }

        // State 3 makes pause and start only log, and makes stop and release skip the core,
        // because no core was started.
        mCurrentState = 3;
        mTargetState = 3;
        if (isMainThread()) {
            for (PlayEventListener l : mPlayEventListeners) {
                l.onGetVideoInfoFailed(error);
            }
        } else {
            mPlayerHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    for (PlayEventListener l : mPlayEventListeners) {
                        l.onGetVideoInfoFailed(error);
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        // startInternal calls this when resuming from 9. Listeners run on the main thread, and
        // then the player track is called.
        SysTraceUtil.betinSection("onStart");
        if (isMainThread()) {
            for (PlayEventListener l : mPlayEventListeners) {
                l.onStart();
            }
        } else {
            mPlayerHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    for (PlayEventListener l : mPlayEventListeners) {
                        l.onStart();
                    }
                }
            });
        }
        mPlayerTrack.onStart();
        SysTraceUtil.EndSection("onStart");
    }

    @Override
    public void onPause() {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onPause();
        }
    }

    @Override
    public void onRelease() {
        // Resets the adaptive stream type before listeners are told, then reports a release action
        // to the track when one is set.
        mAutoStreamType = -1;
        if (isMainThread()) {
            for (PlayEventListener l : mPlayEventListeners) {
                l.onRelease();
            }
        } else {
            mPlayerHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    for (PlayEventListener l : mPlayEventListeners) {
                        l.onRelease();
                    }
                }
            });
        }
        if (mPlayerTrack != null) {
            mPlayerTrack.onAction("release", null);
        }
    }

    @Override
    public void onSeekTo() {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onSeekTo();
        }
    }

    @Override
    public void onRePlay() {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onRePlay();
        }
    }

    /**
     * Listeners hear of the destroy first. Then the listener lists and the start, pending-start,
     * completion, error and network-error interceptor lists are emptied, so later events reach no
     * listener.
     */
    @Override
    public void onPlayerDestroy() {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onPlayerDestroy();
        }
        mPlayEventListeners.clear();
        mPlayStatisticListeners.clear();
        mStartInterceptors.clear();
        mPendingStartInterceptors.clear();
        mCompleteInterceptors.clear();
        mErrorInterceptors.clear();
        mNetworkErrorInterceptors.clear();
    }

    @Override
    public void onChangeLanguage(String newLanguageCode, String playUrl) {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onChangeLanguage(newLanguageCode, playUrl);
        }
    }

    @Override
    public SdkVideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    @Override
    public PlayVideoInfo getPlayVideoInfo() {
        return mPlayVideoInfo;
    }

    @Override
    public void destroy() {
        // destroy throws IllegalStateException off the main thread. Pending posts on
        // mPlayerHandler are dropped before onPlayerDestroy, so queued listener callbacks and a
        // delayed surfaceCreated no longer run.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("非主线程调用");
        }
        Logger.d(LogTag.TAG_PLAYER, "destroy");
        TLogUtil.playLog("destroy");
        mPlayerHandler.removeCallbacksAndMessages(null);
        onPlayerDestroy();
    }

    @Override
    public void changeVideoSize(final int width, final int height) {
        Logger.d(LogTag.TAG_PLAYER, "changeVideoSize:" + width + "x" + height);
        TLogUtil.playLog("changeVideoSize:" + width + "x" + height);
        mMediaPlayer.changeVideoSize(width, height);
    }

    @Override
    public void changeVideoQuality(int quality, boolean autoChange) {
        mVideoQualityManager.changeVideoQuality(quality, autoChange);
    }


    @Override
    public void changeVideoInfo(SdkVideoInfo videoInfo) {
        // Swaps in the new info and its PlayVideoInfo, then switches the core source in place with
        // switchMode -1. No stop happens and no state changes.
        mPlayVideoInfo = videoInfo.getPlayVideoInfo();
        mVideoInfo = videoInfo;
        mMediaPlayer.setVideoInfo(mVideoInfo);

        Map<String, String> options = new HashMap<String, String>();
        // The switch starts at the info's current progress; for example, progress 45000 is sent as
        // "45000".
        options.put("SwitchTargetPosition", "" + mVideoInfo.getProgress());
        options.put("switchMode", "-1");
        String url = mMediaPlayer.getDataSourceProcessor().getUrl(mVideoInfo);
        mMediaPlayer.switchDataSource(url, mVideoInfo.getCurrentBitStream(), options);
    }

    @Override
    public void changeLanguage(final String languageCode, final String url) {
        TLogUtil.playLog("changeVideoLanguage:" + languageCode);
        // Both infos must be present; otherwise the call only logs. The language is recorded and
        // listeners are told before the stream changes.
        if (mPlayVideoInfo == null || mVideoInfo == null) {
            TLogUtil.playLog("changeVideoLanguage:playVideoInfo is null or videoinfo is null" + languageCode);
        } else {
            mPlayVideoInfo.setLanguageCode(languageCode);
            // 对外方法
            onChangeLanguage(languageCode, url);
            // 缓存视频以及本地视频无法切换语言，所以保留之前清晰度
            int beforeQuality = -1;
            // The quality to keep is the current bit stream's. A cached info without a bit stream
            // uses its cache quality. Otherwise it stays at -1.
            if (mVideoInfo.getCurrentBitStream() == null) {
                Logger.d("LangSwitch", "current bitstream is null");
                if (mVideoInfo.isCached()) {
                    beforeQuality = mVideoInfo.getCacheVideoQuality();
                }
            } else {
                beforeQuality = mVideoInfo.getCurrentBitStream().getQualityType();
            }

            // The position is read before release and written as progress after it, so the restart
            // resumes where playback was. Release leaves state 10, so start takes the path that
            // fires onPreparing.
            final int beforePosition = getCurrentPosition();
            release();
            mVideoInfo.setProgress(beforePosition);
            BitStream source = changeBitStreamLanguage(mVideoInfo, languageCode, beforeQuality);
            Logger.d("LangSwitch", "find stream " + source + " streamsize " + (mVideoInfo.getBitStreamList() != null ? mVideoInfo.getBitStreamList().size() : 0));
            mVideoInfo.setCurrentBitStream(source);
            start();
        }
    }

    /**
     * Looks for a stream in the requested language. With beforeQuality 9, a type-9 stream in that
     * language wins at once. Otherwise type-9 streams are skipped, an exact quality match wins,
     * and failing that the stream with the smallest weight gap below QUALITY_WEIGHT_MAX_GAP is
     * kept, the first one winning ties. Returns null when none qualifies or the list is empty.
     */
    private BitStream changeBitStreamLanguage(SdkVideoInfo video, String language, int beforeQuality) {
        List<BitStream> streams = video.getBitStreamList();
        BitStream bitStream = null;
        int weightGap = QualityWeight.QUALITY_WEIGHT_MAX_GAP;
        if (!ListUtils.isEmpty(streams)) {
            // Example: keeping a quality of weight 50, with streams in the language of weights 40
            // and 70, picks the weight-40 stream, because its gap of 10 is less than 20.
            for (BitStream stream : streams) {
                // 切换完语言并且是音频模式，则返回语言对应的音频信息
                if (beforeQuality == 9 && stream.getQualityType() == beforeQuality && language.equals(stream.getAudioLang())) {
                    bitStream = stream;
                    break;
                } else if (language.equals(stream.getAudioLang()) && stream.getQualityType() != 9) {
                    if (stream.getQualityType() == beforeQuality) {
                        bitStream = stream;
                        break;
                    } else {
                        int tmpGap = Math.abs(QualityWeight.getQualityWeight(stream.getQualityType()).weight
                                - QualityWeight.getQualityWeight(beforeQuality).weight);
                        if (tmpGap < weightGap) {
                            weightGap = tmpGap;
                            bitStream = stream;
                        }
                    }
                }
            }
        }
        return bitStream;
    }

    @Override
    public void enableVoice(int voiceStatus) {
        mMediaPlayer.enableVoice(voiceStatus);
    }

    @Override
    public void setVideoRendCutMode(int ration, float yaw, float pitch) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVideoRendCutMode(ration, yaw, pitch);
        }
    }

    @Override
    public void setVideoOrientation(int rotation) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVideoOrientation(rotation);
        }
    }

    @Override
    public void setPlaybackParam(int param, String value) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlaybackParam(param, value);
        }
    }

    @Override
    public void addProperty(Integer key, String value) {
        if (mMediaPlayer != null) {
            mMediaPlayer.addProperty(key, value);
        }
    }


    @Override
    public void setTag(String key, Object tag) {
        mTags.put(key, tag);
    }

    @Override
    public Object getTag(String key) {
        return mTags.get(key);
    }

    /**
     * 静/不静音
     */
    @Override
    public int getVoiceStatus() {
        return mMediaPlayer.getVoiceStatus();
    }

    @Override
    public void setRequestTimeout(int timeOut) {
        mRequestTimeout = timeOut;
    }

    @Override
    public void setPlayTimeout(int timeOut) {
        mPlayTimeout = timeOut;
    }


    /**
     * activity 级别监听
     */
    @Override
    public void addPlayEventListener(PlayEventListener playEventListener) {
        // Null is logged and not added.
        if (playEventListener != null) {
            mPlayEventListeners.add(playEventListener);
        } else {
            Logger.e(TAG, "error! addPlayEventListener() playEventListener == null ");
        }
    }

    /**
     * activity 级别监听
     */
    @Override
    public void addFirstPlayEventListener(PlayEventListener playEventListener) {
        // Index 0 puts this listener ahead of all others, so it is notified first in every
        // fan-out. Null is not checked here.
        mPlayEventListeners.add(0, playEventListener);
    }

    @Override
    public void addPlayStatisticListener(PlayStatisticListener playStatisticListener) {
        mPlayStatisticListeners.add(playStatisticListener);
    }

    @Override
    public boolean realStarted() {
        // True from onRealVideoStart until the next playVideoInternal clears it.
        return realStarted;
    }

    /**
     * 在getUps数据并且流信息组装完成拥有必要播放信息后的逻辑处理
     */
    @Override
    public void addPendingStartInterceptor(Interceptor<Void> interceptor) {
        // addIfAbsent ignores a second registration of the same instance.
        mPendingStartInterceptors.addIfAbsent(interceptor);
    }

    /**
     * 播放过程中使用
     */
    @Override
    public void addStartInterceptor(Interceptor<Void> interceptor) {
        mStartInterceptors.add(interceptor);
    }

    /**
     * 在seek命令生效前做一些处理
     */
    @Override
    public void addSeekInterceptor(Interceptor<Integer> interceptor) {
        mSeekInterceptors.add(interceptor);
    }

    @Override
    public void addErrorInterceptor(Interceptor<ErrorParam> interceptor) {
        mErrorInterceptors.add(interceptor);
    }

    @Override
    public void addNetworkErrorInterceptor(Interceptor<ErrorParam> interceptor) {
        mNetworkErrorInterceptors.add(interceptor);
    }

    @Override
    public void addRequestInterceptor(Interceptor<PlayVideoInfo> interceptor) {
        mRequestInterceptors.add(interceptor);
    }

    @Override
    public void notifyGetVideoInfoFailed(final VideoRequestError error) {
        onGetVideoInfoFailed(error);
    }

    @Override
    public int getCurrentState() {
        // Returns the raw state code that the other methods here switch on.
        return mCurrentState;
    }

    @Override
    public void addSurfaceCallback(SurfaceView surfaceView) {
        // The core wrapper itself acts as the SurfaceHolder callback.
        surfaceView.getHolder().addCallback(mMediaPlayer);
    }

    @Override
    public void removeSurfaceCallback(SurfaceView surfaceView) {
        surfaceView.getHolder().removeCallback(mMediaPlayer);
    }

    @Override
    public void setSurfaceTextureListener(TextureView textureView) {
        // The wrapper serves as the texture listener and also keeps the view.
        textureView.setSurfaceTextureListener(mMediaPlayer);
        mMediaPlayer.setTextureView(textureView);
    }

    /**
     * Switches to the info's current bit stream. The switch interceptors receive that stream. The
     * URL then comes from the data-source processor for the whole info, and subtitle display
     * follows the network rule.
     */
    @Override
    public void switchDataSource(int quality) {
        final BitStream bitStream = mVideoInfo.getCurrentBitStream();

        List<Interceptor<BitStream>> switchDataSourceInterceptors = new ArrayList<>(mSwitchDataSourceInterceptors);
        switchDataSourceInterceptors.add(new Interceptor<BitStream>() {
            @Override
            public void intercept(Chain<BitStream> chain) {
                boolean isShowSubtitle = PlayerUtil.isShowSubtitleForNet(mVideoInfo);
                String url = mMediaPlayer.getDataSourceProcessor().getUrl(mVideoInfo);
                switchDataSourceWithoutInterceptor(url, isShowSubtitle, bitStream);
            }
        });
        new RealInterceptionChain<>(switchDataSourceInterceptors, 0, bitStream).proceed();
    }

    /**
     * Here the URL is built for the given bit stream with mode argument 1, and subtitle display
     * depends on that stream.
     */
    @Override
    public void switchDataSource(final BitStream bitStream) {
        List<Interceptor<BitStream>> switchDataSourceInterceptors = new ArrayList<>(mSwitchDataSourceInterceptors);
        switchDataSourceInterceptors.add(new Interceptor<BitStream>() {
            @Override
            public void intercept(Chain<BitStream> chain) {
                String url = getDataSourceProcessor().getUrl(getVideoInfo(), bitStream, 1);
                boolean isShowSubtitle = PlayerUtil.isShowSubtitle(bitStream, mVideoInfo);
                switchDataSourceWithoutInterceptor(url, isShowSubtitle, bitStream);
            }
        });

        new RealInterceptionChain<>(switchDataSourceInterceptors, 0, bitStream).proceed();
    }

    private void switchDataSourceWithoutInterceptor(String url, boolean isShowSubtitle, BitStream bitStream) {
        // Subtitle display is set before the switch call, which passes -1 as its second argument.
        mMediaPlayer.setShowSubtitleForSwitchDataSource(isShowSubtitle);
        mMediaPlayer.switchDataSource(url, -1, bitStream);
    }

    /**
     * 播放数据获取成功后，到缓冲首次播放时刻外出现的等待状态，直接显示loading，不需要显示缓冲进度
     */
    @Override
    public void onPreparing() {
        // startInternal calls this when moving to 4. Listeners run on the main thread, and then
        // the player track is called.
        Logger.d(LogTag.TAG_PLAYER, "onPreparing");
        TLogUtil.playLog("onPreparing");
        SysTraceUtil.betinSection("onPreparing");
        if (isMainThread()) {
            for (PlayEventListener l : mPlayEventListeners) {
                l.onPreparing();
            }
        } else {
            mPlayerHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    for (PlayEventListener l : mPlayEventListeners) {
                        l.onPreparing();
                    }
                }
            });
        }
        mPlayerTrack.onPreparing();
        SysTraceUtil.EndSection("onPreparing");
    }

    @Override
    public void setMidADDataSource(String url) {
        // Mid-ad sources are not set while the quality is 9; playMidADConfirm applies the same
        // rule.
        if (mVideoInfo.getCurrentQuality() != 9) {
            Logger.d(LogTag.TAG_PLAYER, "setMidADDataSource:" + url);
            TLogUtil.playLog("setMidADDataSource:" + url);
            mMediaPlayer.setMidADDataSource(url);
        }
    }

    @Override
    public void setMidAdUrl(String url) {
        Logger.d(LogTag.TAG_PLAYER, "setMidAdUrl:" + url);
        TLogUtil.playLog("setMidAdUrl:" + url);
        mMediaPlayer.setMidAdUrl(url);
    }

    /**
     * 可支持双目模式
     */
    @Override
    public void setBinocularMode(boolean enable) {
        mMediaPlayer.setBinocularMode(enable);
    }

    @Override
    public void resetPanoramic() {
        mMediaPlayer.resetPanoramic();
    }

    @Override
    public void setRotationMatrix(int lookMode, float[] vectors) {
        mMediaPlayer.setRotationMatrix(lookMode, vectors);
    }

    @Override
    public boolean isSeeking() {
        return isSeeking;
    }

    /**
     * 广告点击
     */
    @Override
    public void onAdInteract() {
        Logger.d(LogTag.TAG_PLAYER, "mCurrentPlayer.onAdInteract");
        TLogUtil.playLog("mCurrentPlayer.onAdInteract");
        mMediaPlayer.onAdInteract();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOnWhilePlaying) {
        Logger.d(LogTag.TAG_PLAYER, "setScreenOnWhilePlaying:" + screenOnWhilePlaying);
        mMediaPlayer.setScreenOnWhilePlaying(screenOnWhilePlaying);
    }

    @Override
    public void addSwitchDataSourceInterceptor(
            Interceptor<BitStream> interceptor) {
        mSwitchDataSourceInterceptors.add(interceptor);
    }

    /**
     * adapter 预加载拦截器
     */
    @Override
    public void addPreloadInterceptor(Interceptor<Map<String, Object>> interceptor) {
        mPreloadInterceptors.add(interceptor);
    }

    @Override
    public void setIsFeedsMode(boolean enabled) {
        mMediaPlayer.setIsFeedsMode(enabled);
    }

    @Override
    public boolean isFeedsMode() {
        return mMediaPlayer.isFeedsMode();
    }

    @Override
    public void prepareMidAD() {
        Logger.d(LogTag.TAG_PLAYER, "prepareMidAD");
        TLogUtil.playLog("prepareMidAD");
        mMediaPlayer.prepareMidAD();
    }

    @Override
    public void playMidADConfirm(int videoQuality, int position) {
        if (mVideoInfo.getCurrentQuality() != 9) {
            Logger.d(LogTag.TAG_PLAYER, "playMidADConfirm videoTime:" + videoQuality + " adTime:" + position);
            TLogUtil.playLog("playMidADConfirm videoTime:" + videoQuality + " adTime:" + position);
            mMediaPlayer.playMidADConfirm(videoQuality, position);
        }
    }

    @Override
    public void skipCurPreAd() {
        Logger.d(LogTag.TAG_PLAYER, "skipCurPreAd");
        TLogUtil.playLog("skipCurPreAd");
        mMediaPlayer.skipCurPreAd();
    }

    @Override
    public void setGyroscopeActive(boolean enable) {
        mMediaPlayer.setGyroscopeActive(enable);
    }

    @Override
    public void setGyroscope(float rotateX, float rotateY, float rotateZ, float velocity) {
        mMediaPlayer.setGyroscope(rotateX, rotateY, rotateZ, velocity);
    }

    @Override
    public void panGuesture(int phase, float dx, float dy) {
        mMediaPlayer.panGuesture(phase, dx, dy);
    }

    @Override
    public void pinchForZoom(int phase, float zoomScale) {
        mMediaPlayer.pinchForZoom(phase, zoomScale);
    }

    @Override
    public void setRenderVideo(boolean render) {
        Logger.d(LogTag.TAG_PLAYER, "setRenderVideo:" + render);
        TLogUtil.playLog("setRenderVideo:" + render);
        // The flag is kept for isRenderVideo as well as passed to the core.
        isRenderVideo = render;
        mMediaPlayer.setRenderVideo(render);
    }


    @Override
    public List<String> getDefinition() {
        return DefinitionInfo.getDefinitions(mVideoInfo);
    }

    @Override
    public void onVideoConnectDelay(int costTime) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onVideoConnectDelay(costTime);
        }
    }

    @Override
    public void onAdConnectDelay(int costTime) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onAdConnectDelay(costTime);
        }
    }

    @Override
    public void onVideo302Delay(int delay) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onVideo302Delay(delay);
        }
    }

    @Override
    public void onAd302Delay(int delay) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onAd302Delay(delay);
        }
    }

    @Override
    public void onIsInitial(int isInitial) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onIsInitial(isInitial);
        }
    }

    @Override
    public void onDropVideoFrames(int droppedFrames) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onDropVideoFrames(droppedFrames);
        }
    }

    @Override
    public void onVideoRealIpUpdate(int index, int seq) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onVideoRealIpUpdate(index, seq);
        }
    }

    @Override
    public void onError(final MediaPlayer mp, final int what, final int extra, final int msg, final Object obj) {
        // Network errors neither stop playback nor change state. Network-error interceptors see an
        // ErrorParam built from what, extra, msg and obj, and the last link passes the event on to
        // the statistic listeners.
        Logger.d(LogTag.TAG_PLAYER, "OnNetworkError what:" + what + "  extra:" + extra + " msg:" + msg + " obj:" + obj);
        TLogUtil.playLog("OnNetworkError what:" + what + "  extra:" + extra + " msg:" + msg + " obj:" + obj);

        List<Interceptor<ErrorParam>> errorInterceptors = new ArrayList<>(mNetworkErrorInterceptors);
        errorInterceptors.add(new Interceptor<ErrorParam>() {
            @Override
            public void intercept(Chain<ErrorParam> chain) {
                for (PlayStatisticListener l : mPlayStatisticListeners) {
                    l.onError(mp, what, extra, msg, obj);
                }
            }
        });

        ErrorParam errorParam = new ErrorParam(what, extra, msg, obj);
        new RealInterceptionChain<>(errorInterceptors, 0, errorParam).proceed();
    }

    @Override
    public void onStartLoading(Object obj) {

        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onStartLoading(obj);
        }
    }

    @Override
    public void onVideoIndexUpdate(int netWorkSpeed, int downloadSpeed) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onVideoIndexUpdate(netWorkSpeed, downloadSpeed);
        }
    }

    @Override
    public void onSpeedUpdate(int position) {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onSpeedUpdate(position);
        }
    }

    @Override
    public void onPlayHeartSixtyInterval() {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onPlayHeartSixtyInterval();
        }
    }

    @Override
    public void onPlayHeartTwentyInterval() {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onPlayHeartTwentyInterval();
        }
    }

    @Override
    public void onTimeOut() {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onTimeOut();
        }
    }

    @Override
    public void onNotifyChangeVideoQuality() {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onNotifyChangeVideoQuality();
        }
    }

    @Override
    public void setAudioEnhance(boolean enhance) {
        mMediaPlayer.setAudioEnhance(enhance);
    }

    /**
     * While no speed has been set, a call with 1 is ignored, so neither the core nor the speedX
     * counter sees it. Each applied speed other than 1 increments speedX in the PlayVideoInfo; for
     * example, 1.5 followed by 2.0 leaves speedX at 2.0. A later 1 is applied, leaving mPlaySpeed
     * nonzero.
     */
    @Override
    public void setPlaySpeed(double speed) {
        Logger.d(LogTag.TAG_PLAYER, "setPlaySpeed:" + speed);
        TLogUtil.playLog("setPlaySpeed:" + speed);

        // 未设置过倍速时忽略设置为1的调用
        if (mPlaySpeed != 0 || speed != 1) {
            mPlaySpeed = speed;
            if (mPlaySpeed != 1 && mPlayVideoInfo != null) {
                double speedX = mPlayVideoInfo.getDouble("speedX", 0.0);

                ++speedX;
                mPlayVideoInfo.putDouble("speedX", speedX);
            }
            mMediaPlayer.setPlaySpeed(mPlaySpeed);
        }
    }

    @Override
    public double getPlaySpeed() {
        return mPlaySpeed;
    }

    @Override
    public void replay() {
        TLogUtil.playLog("replay");
        // A video info is required. Tune is reported to the track, playback stops, progress goes
        // to 0, listeners hear onRePlay, and start runs. After stop leaves state 11, start goes
        // through onPreparing.
        if (mVideoInfo == null) {
            TLogUtil.playLog("replay videoinfo is null");
        } else {

            mPlayerTrack.onAction("tune", null);
            stop();
            mVideoInfo.setProgress(0);
            onRePlay();
            start();
        }
    }

    @Override
    public void skipAllAd() {
        Logger.d(LogTag.TAG_PLAYER, "skipAllAd");
        TLogUtil.playLog("skipAllAd");
        mMediaPlayer.skipAllAd();
    }

    @Override
    public void playBackupAD(String url, int index) {
        mMediaPlayer.playBackupAD(url, index);
    }

    @Override
    public void setTrack(ITrack track) {
        mTrack = track;
        mMediaPlayer.setPlayTimeTrack(mPlayTimeTrack);
    }

    /**
     * 生成缓存视频
     */
    @Override
    public int generateCacheFile(String srcFileName, String dstFileName) {
        return mMediaPlayer.generateCacheFile(srcFileName, dstFileName);
    }

    /**
     * 设置getCurrentPosition 频率
     */
    @Override
    public void setPositionFrequency(int frequency) {
        mMediaPlayer.setPositionFrequency(frequency);
    }

    @Override
    public void addStartLoadingInterceptor(Interceptor<Void> interceptor) {
        mStartLoadingInterceptors.add(interceptor);
    }

    @Override
    public void onError(int what, int extra) {
        onError(null, what, extra);
    }

    @Override
    public void preloadDataSource(String url, int videoQuality) {
        Logger.d(LogTag.TAG_PLAYER, "preloadDataSource:" + url + " " + videoQuality);
        TLogUtil.playLog("preloadDataSource:" + url + " " + videoQuality);
        mMediaPlayer.preloadDataSource(url, videoQuality);
    }

    @Override
    public void preload(PlayVideoInfo playVideoInfo) {
    }

    @Override
    public void setEnhanceMode(boolean enable, float eh_level, float weak_light) {
        Logger.d(LogTag.TAG_PLAYER, "setEnhanceMode:" + enable + " percent:" + eh_level + " ratio:" + weak_light);
        mMediaPlayer.setEnhanceMode(enable, eh_level, weak_light);
    }

    @Override
    public int getDownloadSpeed(int[] time) {
        // Returns -1 outside the active states and state 4.
        if (isPlayerActive() || mCurrentState == 4) {
            return mMediaPlayer.getDownloadSpeed(time);
        } else {
            Logger.d(LogTag.TAG_PLAYER, "getDownloadSpeed in invalid state:" + mCurrentState);
            return -1;
        }
    }

    @Override
    public String getPlayerInfoByKey(int key) {
        return mMediaPlayer.getPlayerInfoByKey(key);
    }

    @Override
    public int getVideoCode() {
        // Outside the active states this returns 5 without asking the core.
        if (isPlayerActive()) {
            return mMediaPlayer.getVideoCode();
        } else {
            Logger.d(LogTag.TAG_PLAYER, "getAvgKeyFrameSize in invalid state:" + mCurrentState);
            return 5;
        }
    }

    /**
     * Active means 5, 6, 7, 8 or 9. Unlike isPlaying, this includes the plain pause 9 and excludes
     * 4.
     */
    private boolean isPlayerActive() {
        return mCurrentState == 6 ||
                mCurrentState == 8 ||
                mCurrentState == 9 ||
                mCurrentState == 5 ||
                mCurrentState == 7;
    }

    @Override
    public double getAvgKeyFrameSize() {
        // Returns 0 outside the active states; getAvgVideoBitrate and getVideoFrameRate do the
        // same.
        if (isPlayerActive()) {
            return mMediaPlayer.getAvgKeyFrameSize();
        } else {
            Logger.d(LogTag.TAG_PLAYER, "getAvgKeyFrameSize in invalid state:" + mCurrentState);
            return 0;
        }
    }

    @Override
    public double getAvgVideoBitrate() {
        if (isPlayerActive()) {
            return mMediaPlayer.getAvgVideoBitrate();
        } else {
            Logger.d(LogTag.TAG_PLAYER, "getAvgVideoBitrate in invalid state:" + mCurrentState);
            return 0;
        }
    }

    @Override
    public double getVideoFrameRate() {
        if (isPlayerActive()) {
            return mMediaPlayer.getVideoFrameRate();
        } else {
            Logger.d(LogTag.TAG_PLAYER, "getVideoFrameRate in invalid state:" + mCurrentState);
            return 0;
        }
    }

    @Override
    public int screenShotOneFrame(AssetManager am, String filePath,
                                  int startTm, int endTm, int qscale,
                                  String dstPath, int format, int width, int height, int rate) {
        // Stays -1 when the core throws; the exception is only printed.
        int ret = -1;
        try {
            ret = mMediaPlayer.screenShotOneFrame(am, filePath, startTm,
                    endTm, qscale, dstPath, format, width, height, rate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public void setRequestFactory(final VideoInfoRequest.Factory factory) {
        // Used by the next createVideoInfoRequest, so it affects the next playVideo or
        // errorRetryUps.
        mVideoInfoRequestFactory = factory;
    }

    @Override
    public VideoInfoRequest.Factory getRequestFactory() {
        return mVideoInfoRequestFactory;
    }

    @Override
    public int screenShotMultiFramesBegin(AssetManager am, String inputPath,
                                          int startPoint, int duration, int gopStep,
                                          String fmt, int screenWidth, int screenHeight, int dumpMode, int log) {
        return mMediaPlayer.screenShotMultiFramesBegin(am, inputPath,
                startPoint, duration, gopStep, fmt, screenWidth, screenHeight, dumpMode, log);
    }

    @Override
    public int screenShotMultiFramesEnd() {
        return mMediaPlayer.screenShotMultiFramesEnd();
    }

    @Override
    public int screenShotMultiFramesBegin(String filePath, int startTm,
                                          int qscale, String dstPath, int format, int width, int height) {
        return mMediaPlayer.screenShotMultiFramesBegin(filePath, startTm, qscale,
                dstPath, format, width, height);
    }

    @Override
    public int screenShotMultiFramesEnd(int lastPts, int curPts,
                                        int gopStep, int frameNum, int startTime, int lastTime,
                                        int frameLimits, int frameType, String fmt, int screenWidth,
                                        int screenHeight, int dumpMode, int log) {
        return mMediaPlayer.screenShotMultiFramesEnd(lastPts, curPts, gopStep,
                frameNum, startTime, lastTime, frameLimits, frameType, fmt, screenWidth,
                screenHeight, dumpMode, log);
    }

    @Override
    public int combineVideoBegin(String srcFileName, int ss, int t,
                                 String dstType, String dstFileName, int vcodec, int width, int height, int qscale, int vrate, int duration,
                                 int fps, int gopSize) {
        return mMediaPlayer.combineVideoBegin(srcFileName, ss, t, dstType,
                dstFileName, vcodec, width, height, qscale, vrate, duration, fps, gopSize);
    }

    @Override
    public int combineVideoEnd() {
        return mMediaPlayer.combineVideoEnd();
    }

    @Override
    public void setOnScreenShotFinishListener(OnScreenShotFinishListener onScreenShotFinishListener) {
        // Only one listener is kept. The screen-shot callbacks below forward to it and are dropped
        // while it is null.
        mOnScreenShotFinishListener = onScreenShotFinishListener;
    }

    @Override
    public void setOnCombineVideoListener(OnCombineVideoListener onCombineVideoListener) {
        // Only one listener is kept. The combine callbacks forward to it and are dropped while it
        // is null.
        mOnCombineVideoListener = onCombineVideoListener;
    }

    @Override
    public void setProperty(int option, String message) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setProperty(option, message);
        }
    }

    @Override
    public void preloadPlayerAndAddDataSource(String url) {
        TLogUtil.playLog("preloadPlayerAndAddDataSource()" + url);
    }

    @Override
    public void addDataSource(PlayVideoInfo playVideoInfo) {
    }

    public void addDataSource(String url, Map<String, String> options) {
        if (mMediaPlayer != null) {
            mMediaPlayer.addDataSource(url, options);
        }
    }

    @Override
    public void onReceivePlayByPreload(String playbackInfo) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onReceivePlayByPreload(playbackInfo);
        }
    }

    @Override
    public void onVideoCurrentIndexUpdate(int index) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onVideoCurrentIndexUpdate(index);
        }
    }

    @Override
    public void onCdnSwitch() {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onCdnSwitch();
        }

    }

    @Override
    public void onCpuUsage(int value) {
        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onCpuUsage(value);
        }
    }

    @Override
    public void onInfo(int what, int type, int id, Object msg, long value) {
        // 播放过程中内部初始画质变化

        if (what == 2016) {
            TLogUtil.playLog("MEDIA_INFO_ABR_SWITCH_FINISH streamType=" + type);
            mAutoStreamType = type;
        }

        for (PlayStatisticListener l : mPlayStatisticListeners) {
            l.onInfo(what, type, id, msg, value);
        }
    }

    @Override
    public void changeSurface(SurfaceView surfaceView) {
        Logger.d(LogTag.TAG_PLAYER, "playerimpl->changeSurface()");
        TLogUtil.playLog("playerimpl->changeSurface()");
        // Does nothing for a null view.
        if (surfaceView != null) {
            final SurfaceHolder mSurfaceHolder = surfaceView.getHolder();
            if (mSurfaceHolder != null) {
                // Removing before adding keeps the holder from holding the core callback twice.
                mSurfaceHolder.removeCallback(mMediaPlayer);//防止双重添加
            }
            mSurfaceHolder.addCallback(mMediaPlayer);
            mMediaPlayer.setDisplay(mSurfaceHolder);

            // 50 ms later on the main thread, surfaceCreated is called on the core, but only when
            // the native player is supported and the holder has a surface.
            mPlayerHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mMediaPlayer != null) {
                        if (!MediaPlayerProxy.isUplayerSupported()) {
                            return;
                        }
                        if (mSurfaceHolder.getSurface() != null) {
                            mMediaPlayer.surfaceCreated(mSurfaceHolder);
                        }

                    }
                }
            }, 50);
        }
    }

    @Override
    public VideoInfoRequest getVideoInfoRequest() {
        return mVideoInfoRequest;
    }

    private static class MyCallback implements Handler.Callback {
        private Handler.Callback origCallback;

        public MyCallback(Handler.Callback origCallback) {
            this.origCallback = origCallback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            Logger.e("FPS_CALLBACK_MSG:" + msg.what);
            if (origCallback != null)
                return origCallback.handleMessage(msg);
            else
                return false;
        }
    }

    @Override
    public void onNoTrackStartLoading() {
        // Shares the start-loading interceptors with onStartLoading but changes no state.
        Logger.d(LogTag.TAG_PLAYER, "onNoTrackStartLoading");
        List<Interceptor<Void>> startLoadingInterceptors = new ArrayList<>(
                mStartLoadingInterceptors);
        startLoadingInterceptors.add(new Interceptor<Void>() {
            @Override
            public void intercept(Chain<Void> chain) {
                for (PlayEventListener l : mPlayEventListeners) {
                    l.onNoTrackStartLoading();
                }
            }
        });
        new RealInterceptionChain<>(startLoadingInterceptors, 0).proceed();
    }

    @Override
    public void onNoTrackEndLoading() {
        Logger.d(LogTag.TAG_PLAYER, "onNoTrackEndLoading");
        // Ignored after stop or release; no state changes.
        if (mCurrentState == 10 ||
                mCurrentState == 11) {
            Logger.e(LogTag.TAG_PLAYER, "onNoTrackEndLoading in wrong state, mCurrentState=" + mCurrentState);
        } else {
            for (PlayEventListener l : mPlayEventListeners) {
                l.onNoTrackEndLoading();
            }
        }
    }


    /**
     * 播放起播时间记录，隶属视频起播时间轴
     */
    @Override
    public PlayTimeTrack getPlayTimeTrack() {
        return mPlayTimeTrack;
    }

    @Override
    public void setPlayTimeTrack(PlayTimeTrack track) {

    }

    @Override
    public ITrack getTrack() {
        return mTrack;
    }

    @Override
    public void setDataSourceProcessor(IDataSourceProcessor dataSourceProcessor) {
        mMediaPlayer.setDataSourceProcessor(dataSourceProcessor);
    }

    @Override
    public IDataSourceProcessor getDataSourceProcessor() {
        return mMediaPlayer.getDataSourceProcessor();
    }

    @Override
    public PlayerConfig getPlayerConfig() {
        return mPlayerConfig;
    }

    @Override
    public void setInterfaceOrientation(int orientation) {
        mMediaPlayer.setInterfaceOrientation(orientation);
    }


    @Override
    public boolean onStartPlayPostAD(int position) {
        // Sets 15 in any state. With an after-video at quality 9, the after-video is removed and
        // the video completes through onComplete. With other qualities listeners are told. Without
        // an after-video nothing else happens.
        Logger.d(LogTag.TAG_PLAYER, "onStartPlayPostAD");
        TLogUtil.playLog("onStartPlayPostAD");
        mCurrentState = 15;
        if (mVideoInfo != null && mVideoInfo.hasAfterVideo()) {
            if (mVideoInfo.getCurrentQuality() == 9) {
                mVideoInfo.removeAfterVideo();
                onComplete();
            } else {
                for (PlayEventListener l : mPlayEventListeners) {
                    l.onStartPlayPostAD(position);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onEndPlayPostAD(int position) {
        // Listeners hear of the end only while an after-video is present.
        if (mVideoInfo != null && mVideoInfo.hasAfterVideo()) {
            for (PlayEventListener l : mPlayEventListeners) {
                l.onEndPlayPostAD(position);
            }
        }
        return false;
    }

    @Override
    public void addAfterVideoUrl(int videoQuality) {
        // Same as addAfterVideoInfo.
        addAfterVideoInfo(videoQuality);
    }

    /**
     * 正片播放结束
     */
    @Override
    public void onRealVideoCompletion() {
        Logger.d("Aftervideoplugin", "onRealVideoCompletion");
        for (PlayEventListener l : mPlayEventListeners) {
            l.onRealVideoCompletion();
        }
    }

    @Override
    public void playPostAd() {
        mMediaPlayer.playPostAD();
    }

    /**
     * 分片时长更新回调
     */
    @Override
    public void onVideoSliceStart(int index, int total) {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onVideoSliceStart(index, total);
        }
    }

    @Override
    public void onVideoSliceEnd(int index, int total) {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onVideoSliceEnd(index, total);
        }
    }

    @Override
    public void onScreenShotFinished() {
        if (mOnScreenShotFinishListener != null) {
            mOnScreenShotFinishListener.onScreenShotFinished();
        }
    }

    @Override
    public void onScreenShotProgress(int progress) {
        if (mOnScreenShotFinishListener != null) {
            mOnScreenShotFinishListener.onScreenShotProgress(progress);
        }
    }

    @Override
    public void onScreenShotError(int error) {
        if (mOnScreenShotFinishListener != null) {
            mOnScreenShotFinishListener.onScreenShotError(error);
        }
    }

    @Override
    public void onPreviewChange(Object obj) {
        if (mOnScreenShotFinishListener != null) {
            mOnScreenShotFinishListener.onPreviewChange(obj);
        }
    }

    @Override
    public void onPreviewEnd() {
        if (mOnScreenShotFinishListener != null) {
            mOnScreenShotFinishListener.onPreviewEnd();
        }
    }

    @Override
    public void onCombineProgress(int progress) {
        if (mOnCombineVideoListener != null) {
            mOnCombineVideoListener.onCombineProgress(progress);
        }
    }

    @Override
    public void onCombineVideoFinish() {
        if (mOnCombineVideoListener != null) {
            mOnCombineVideoListener.onCombineVideoFinish();
        }
    }

    @Override
    public void onCombineError(int error) {
        if (mOnCombineVideoListener != null) {
            mOnCombineVideoListener.onCombineError(error);
        }
    }

    @Override
    public int getReleaseState() {
        // See NOLOADING_RELEASE for how this value is set.
        return mReleaseState;
    }

    @Override
    public void setLaifengTSMode(int mode) {
        mMediaPlayer.setLaifengTSMode(mode);
    }

    /**
     * 直播低延时抽帧等级，数字越大，追帧等级越高
     */
    @Override
    public void setPursueVideoFrameType(int type) {
        mMediaPlayer.setPursueVideoFrameType(type);
    }

    @Override
    public void setLiveBufferProperty(String key, String value) {
        mMediaPlayer.setLiveBufferProperty(key, value);
    }

    @Override
    public void setPlayerMode(int playerModel) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlayerMode(playerModel);
        }
    }

    @Override
    public void addCompleteInterceptor(Interceptor<Void> interceptor) {
        mCompleteInterceptors.add(interceptor);
    }

    /**
     * 设置护眼模式
     */
    @Override
    public void setNightMode(int mode) {
        if (mMediaPlayer != null) {
            Logger.d(TAG, "设置护眼模式： level=" + mode);
            mMediaPlayer.setNightMode(mode);
        }
    }

    @Override
    public int setWaterMarkInfo(int mode, String path, int targetWidth, int targetHeight, float offsetX, float offsetY, float alpha) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setWaterMarkInfo(mode, path, targetWidth, targetHeight, offsetX, offsetY, alpha);
        }
        return -1;
    }


    @Override
    public void switchSubtitle(boolean isUseSubtitle) {
        if (mMediaPlayer != null) {
            Logger.d(TAG, "设置内核显示字幕开关");
            mMediaPlayer.switchSubtitle(isUseSubtitle);
        }
    }

    @Override
    public void setSubtitleFontPath(String fontPath) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSubtitleFontPath(fontPath);
        }
    }


    /**
     * 设置字幕字体路径
     * 设置字幕渲染使用字体的存储路径
     */
    @Override
    public void setDefaultFontFilePath(String defaultFontFilePath) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDefaultFontFilePath(defaultFontFilePath);
        }
    }

    /**
     * 设置切视野焦点
     */
    @Override
    public int setVideoVisionIndex(int vrVisionMode) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.setVideoVisionIndex(vrVisionMode);
        }
        return -1;
    }

    @Override
    public void backgroundPause() {
        // Maps 5, 7 and 15 to 13, 14 and 16 as pause does, but turns every other state into 12,
        // including states where pause would only log. It also copies the result into mTargetState
        // and fires no onPause. start later maps 12 back to 6.
        TLogUtil.playLog("backgroundPause");
        if (mMediaPlayer != null) {
            if (mCurrentState == 5) {
                mCurrentState = 13;
            } else if (mCurrentState == 7) {
                mCurrentState = 14;
            } else if (mCurrentState == 15) {
                mCurrentState = 16;
            } else {
                mCurrentState = 12;
            }
            mTargetState = mCurrentState;
            mMediaPlayer.backgroundPause();
        }
    }

    /**
     * 用于直播引擎播放不同秘钥和路径的两个资源（直播切换），需要一个独立的切换方案
     */
    @Override
    public void switchDataSourceForLive(String drm_key, String realUrl) {
        // The key goes to the core before it switches to the new URL.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDrmKey(drm_key);
            mMediaPlayer.switchDataSource(realUrl);
        }
    }

    @Override
    public void setEnableSEI(boolean enable) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setEnableSEI(enable);
        }
    }

    @Override
    public void setSEIInterval(long interval) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSEIInterval(interval);
        }
    }

    @Override
    public void setLiveSEIGettingMode(boolean enable) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setLiveSEIGettingMode(enable);
        }
    }

    @Override
    public void setVolume(float left) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left);
        }
    }

    @Override
    public float getVolume() {
        return mMediaPlayer != null ? mMediaPlayer.getVolume() : 0.0f;
    }

    @Override
    public void setAdjectiveSource(List<String> videoBackups, Bundle bundle, List<String> audioBackups, Bundle audioBundle) throws IllegalArgumentException {
        if (mMediaPlayer != null) {
            mMediaPlayer.setAdjectiveSource(videoBackups, bundle, audioBackups, audioBundle);
        }
    }

    @Override
    public void addPostAdUrl(String url, double t, int vt) {
        if (mMediaPlayer != null) {
            // Passes true as the last flag; addPostAdUrlNew lets the caller choose it.
            mMediaPlayer.addPostAdUrl(url, t, vt, true);
        }
    }

    @Override
    public void addPostAdUrlNew(String url, double t, int vt, boolean point) {

        if (mMediaPlayer != null) {
            mMediaPlayer.addPostAdUrl(url, t, vt, point);
        }
    }

    @Override
    public void setDrmKey(String onlineKey) {
        // These DRM and config setters act on the current core player directly and do nothing
        // while none exists.
        if (mMediaPlayer != null && mMediaPlayer.mCurrentPlayer != null) {
            mMediaPlayer.mCurrentPlayer.setCopyright_key_client(onlineKey);
        }
    }

    @Override
    public void setDrmLicenseUri(String onlineLicensePath) {
        if (mMediaPlayer != null && mMediaPlayer.mCurrentPlayer != null) {
            mMediaPlayer.mCurrentPlayer.setDrmLicenseUri(onlineLicensePath);
        }
    }

    @Override
    public void setFMp4InHls(int value) {
        if (mMediaPlayer != null && mMediaPlayer.mCurrentPlayer != null) {
            mMediaPlayer.mCurrentPlayer.setFMp4InHls(value);
        }
    }

    @Override
    public void setTcConfigPath(String configPath) {
        if (mMediaPlayer != null && mMediaPlayer.mCurrentPlayer != null) {
            mMediaPlayer.mCurrentPlayer.setTcConfigPath(configPath);
        }
    }

    @Override
    public void setTcConfigParam(int keyId) {
        if (mMediaPlayer != null && mMediaPlayer.mCurrentPlayer != null) {
            mMediaPlayer.mCurrentPlayer.setTcConfigParam(keyId);
        }
    }


    @Override
    public void onSubtitleUpdate(AssSubtitle subtitle) {
        for (PlayEventListener l : mPlayEventListeners) {
            l.onSubtitleUpdate(subtitle);
        }
    }

    @Override
    public void onChangeVideoQuality(int mode, int from, int to) {
        TLogUtil.playLog("onChangeVideoQuality mode:" + mode + " fromQuality:" + from + " toQuality:" + to);
        for (PlayEventListener l : mPlayEventListeners) {
            l.onChangeVideoQuality(mode, from, to);
        }
    }

    @Override
    public int getCurrentRenderMode() {
        // Returns -1 without a core wrapper; setColorBlindType returns 0 in that case.
        return mMediaPlayer != null ? mMediaPlayer.getCurrentRenderType() : -1;
    }

    @Override
    public void setSubtitleSize(int size) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSubtitleSize(size);
        }
    }

    @Override
    public int setColorBlindType(int type, int degree) {
        return mMediaPlayer != null ? mMediaPlayer.setColorBlindType(type, degree) : 0;
    }

    @Override
    public void doAction(String eventType, Bundle params) {
        // Unknown event types are ignored. For the types that read params, params must be
        // non-null.
        switch (eventType) {
            case "startDetectImage": {
                int mode = params.getInt("mode");
                int interval = params.getInt("interval");
                mMediaPlayer.startDetectImage(mode, interval);
                break;
            }
            case "stopDetectImage": {
                mMediaPlayer.stopDetectImage();
                break;
            }
            case "setBluetoothMode": {
                int mode = params.getInt("mode");
                mMediaPlayer.setBluetoothMode(mode);
                break;
            }
            case "setSubtitleSo": {
                String path = params.getString("so_path");
                mMediaPlayer.setSubtitleSoPath(path);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void setPlayerTrack(IPlayerTrack track) {
        // playVideo, seekTo, replay, onStart and onPreparing call this track without a null check,
        // so it must be set before any of them runs.
        this.mPlayerTrack = track;
    }

    @Override
    public IPlayerTrack getPlayerTrack() {
        return mPlayerTrack;
    }

    /**
     * 如果当前有自适应播放动作，返回码率
     *
     * @return -1 无自适应状态，否则返回当前播放码率
     */
    @Override
    public int getAutoStreamType() {
        return mAutoStreamType;
    }

    @Override
    public void addRomveCoverListener(RemoveCoverListener mRemoveCoverListener) {
        // Only one listener is kept; onRealVideoStart calls it to remove the cover.
        this.mRemoveCoverListener = mRemoveCoverListener;
    }

    public boolean isRenderVideo() {
        // Holds the value last passed to setRenderVideo; it starts as true.
        return isRenderVideo;
    }

    private boolean isMainThread() {
        // Compares the current thread with the main looper's thread; the result decides between
        // inline and posted listener dispatch.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return true;
        } else {
            return false;
        }
    }

}
