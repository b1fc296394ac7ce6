package com.youku.playerservice.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.youku.mediaplayer.PlayerType;
import com.youku.player.util.Logger;
import com.youku.player2.util.PlayerUtils;
import com.youku.playerservice.IDataSourceProcessor;
import com.youku.playerservice.PlayerConfig;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.statistics.PlayTimeTrack;
import com.youku.shuttleproxy.ShuttleProxy;
import com.youku.uplayer.LogTag;
import com.youku.uplayer.MediaPlayerProxy;
import com.youku.uplayer.OnADCountListener;
import com.youku.uplayer.OnADPlayListener;
import com.youku.uplayer.OnCdnSwitchListener;
import com.youku.uplayer.OnCombineVideoListener;
import com.youku.uplayer.OnConnectDelayListener;
import com.youku.uplayer.OnCoreMsgListener;
import com.youku.uplayer.OnCpuUsageListener;
import com.youku.uplayer.OnCurrentPositionUpdateListener;
import com.youku.uplayer.OnDropVideoFramesListener;
import com.youku.uplayer.OnErrorListener;
import com.youku.uplayer.OnHttp302DelayListener;
import com.youku.uplayer.OnInfoListener;
import com.youku.uplayer.OnIsInitialListener;
import com.youku.uplayer.OnLoadingStatusListener;
import com.youku.uplayer.OnLoadingStatusListenerNoTrack;
import com.youku.uplayer.OnMidADPlayListener;
import com.youku.uplayer.OnNetworkErrorListener;
import com.youku.uplayer.OnNetworkSpeedListener;
import com.youku.uplayer.OnNetworkSpeedPerMinute;
import com.youku.uplayer.OnPlayHeartListener;
import com.youku.uplayer.OnPostADPlayListener;
import com.youku.uplayer.OnPreLoadPlayListener;
import com.youku.uplayer.OnQualityChangeListener;
import com.youku.uplayer.OnRealVideoCompletionListener;
import com.youku.uplayer.OnRealVideoStartListener;
import com.youku.uplayer.OnScreenShotFinishListener;
import com.youku.uplayer.OnSliceUpdateListener;
import com.youku.uplayer.OnSubtitleListener;
import com.youku.uplayer.OnTimeoutListener;
import com.youku.uplayer.OnVideoCurrentIndexUpdateListener;
import com.youku.uplayer.OnVideoIndexUpdateListener;
import com.youku.uplayer.OnVideoRealIpUpdateListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The media player under BasePlayerImpl. Each play gets a fresh engine (the native one through
 * MediaPlayerCore, or the system player for DRM video): its source is the data-source processor's
 * URL or playlist for the video info, with the stream address handed to ShuttleProxy, which may
 * turn it into a local proxy address. start() opens and prepares the engine when there is none, or
 * after stop, and starts it once prepared. The listeners and the display are kept here and given
 * to every engine; voice, volume and size outlive the engine too.
 */
public class BaseMediaPlayer implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
    private static final String TAG = LogTag.TAG_PLAYER;

    public MediaPlayerProxy mCurrentPlayer;

    private final Context mContext;
    private IDataSourceProcessor mDataSourceProcessor;
    private SdkVideoInfo mVideoInfo;
    private boolean mPrepared;
    private boolean mStopped;
    private boolean mStartRequested;
    private boolean mFeedsMode;
    private int mVoiceStatus = 1;
    private float mVolume = 1f;
    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceHolder mSurfaceHolder;
    private Surface mSurface;
    private String mShuttleOriginUrl;

    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnRealVideoCompletionListener mOnRealVideoCompletionListener;
    private OnCurrentPositionUpdateListener mOnCurrentPositionUpdateListener;
    private OnScreenShotFinishListener mOnScreenShotFinishListener;
    private OnCombineVideoListener mOnCombineVideoListener;
    private OnADPlayListener mOnADPlayListener;
    private OnPostADPlayListener mOnPostADPlayListener;
    private OnADCountListener mOnADCountListener;
    private OnMidADPlayListener mOnMidADPlayListener;
    private OnRealVideoStartListener mOnRealVideoStartListener;
    private OnLoadingStatusListener mOnLoadingStatusListener;
    private OnLoadingStatusListenerNoTrack mOnLoadingStatusListenerNoTrack;
    private OnCoreMsgListener mOnCoreMsgListener;
    private OnErrorListener mOnErrorListener;
    private OnTimeoutListener mOnTimeoutListener;
    private OnInfoListener mOnInfoListener;
    private OnNetworkSpeedListener mOnNetworkSpeedListener;
    private OnNetworkSpeedPerMinute mOnNetworkSpeedPerMinute;
    private OnVideoIndexUpdateListener mOnVideoIndexUpdateListener;
    private OnVideoRealIpUpdateListener mOnVideoRealIpUpdateListener;
    private OnConnectDelayListener mOnConnectDelayListener;
    private OnQualityChangeListener mOnQualityChangeListener;
    private OnHttp302DelayListener mOnHttp302DelayListener;
    private OnIsInitialListener mOnIsInitialListener;
    private OnDropVideoFramesListener mOnDropVideoFramesListener;
    private OnNetworkErrorListener mOnNetworkErrorListener;
    private OnPreLoadPlayListener mOnPreLoadPlayListener;
    private OnVideoCurrentIndexUpdateListener mOnVideoCurrentIndexUpdateListener;
    private OnCdnSwitchListener mOnCdnSwitchListener;
    private OnCpuUsageListener mOnCpuUsageListener;
    private OnSliceUpdateListener mOnSliceUpdateListener;
    private OnSubtitleListener mOnSubtitleListener;

    public BaseMediaPlayer(Context context) {
        mContext = context;
    }


    public void setDataSourceProcessor(IDataSourceProcessor processor) {
        mDataSourceProcessor = processor;
    }

    public IDataSourceProcessor getDataSourceProcessor() {
        return mDataSourceProcessor;
    }

    public void setVideoInfo(SdkVideoInfo videoInfo) {
        mVideoInfo = videoInfo;
    }

    public SdkVideoInfo getVideoInfo() {
        return mVideoInfo;
    }


    /**
     * A new source for the video info set before: the engine of the last play is let go, and the
     * next start opens one for it.
     */
    public void setDataSource(boolean isHLS, boolean isDRM, boolean isLive, boolean isVod, boolean isPanorama, int fileType) {
        releaseEngine();
        mStopped = false;
    }

    /**
     * Works out the play address of the current video info without playing it.
     */
    public String getUrlOnly() {
        return getPlayUrl(mDataSourceProcessor.getUrl(mVideoInfo), mVideoInfo.getCurrentBitStream());
    }

    /**
     * The stream address inside url (the bit stream's m3u8, or url itself when it is a plain
     * address) as ShuttleProxy gives it back: a local proxy address, or unchanged.
     */
    private String getPlayUrl(String url, BitStream bitStream) {
        if (url == null) {
            return null;
        }
        String streamUrl = bitStream != null && bitStream.getM3u8Url() != null && url.contains(bitStream.getM3u8Url())
                ? bitStream.getM3u8Url() : (url.startsWith("#") ? null : url);
        if (streamUrl == null) {
            return url;
        }
        ShuttleProxy.ProxyUrlParams params = new ShuttleProxy.ProxyUrlParams.Builder(streamUrl)
                .setDrmKey(ShuttleProxy.getDrmKey(mVideoInfo))
                .setVideoQuality(String.valueOf(mVideoInfo.getCurrentQuality()))
                .build();
        return url.replace(streamUrl, ShuttleProxy.getProxyUrl(this, params));
    }

    private void openEngine() {
        releaseEngine();
        mCurrentPlayer = new MediaPlayerProxy(mContext, PlayerUtils.useUplayer(mVideoInfo) ? PlayerType.YOUKU_PLAYER : PlayerType.ANDROID_PLAYER);
        attachListeners(mCurrentPlayer);
        if (mSurfaceHolder != null) {
            mCurrentPlayer.setDisplay(mSurfaceHolder);
        } else if (mSurface != null) {
            mCurrentPlayer.setSurface(mSurface);
        }
        mCurrentPlayer.setVolume_2(mVolume);
        mCurrentPlayer.audioMute(mVoiceStatus == 0 ? 1 : 0);
        try {
            String url = getPlayUrl(mDataSourceProcessor.getUrl(mVideoInfo), mVideoInfo.getCurrentBitStream());
            Logger.d(TAG, "BaseMediaPlayer open " + url);
            mCurrentPlayer.setDataSource(url);
            mCurrentPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.e(TAG, "BaseMediaPlayer setDataSource failed", e);
            releaseEngine();
            if (mOnErrorListener != null) {
                Message msg = Message.obtain();
                msg.what = MediaPlayer.MEDIA_ERROR_UNKNOWN;
                msg.arg1 = MediaPlayer.MEDIA_ERROR_IO;
                mOnErrorListener.onError(null, msg);
            }
        }
    }

    private void releaseEngine() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.release();
            mCurrentPlayer = null;
        }
        mPrepared = false;
    }

    private void attachListeners(MediaPlayerProxy player) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mStartRequested && mCurrentPlayer != null) {
                    mCurrentPlayer.start();
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(mOnCompletionListener);
        player.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        player.setOnSeekCompleteListener(mOnSeekCompleteListener);
        player.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
        player.setOnErrorListener(mOnErrorListener);
        player.setPrivateOnInfoListener(mOnInfoListener);
        player.setOnCoreMsgListener(mOnCoreMsgListener);
        player.setOnRealVideoCompletionListener(mOnRealVideoCompletionListener);
        player.setOnCurrentPositionUpdateListener(mOnCurrentPositionUpdateListener);
        player.setOnScreenShotFinishListener(mOnScreenShotFinishListener);
        player.setOnCombineVideoListener(mOnCombineVideoListener);
        player.setOnADPlayListener(mOnADPlayListener);
        player.setOnPostADPlayListener(mOnPostADPlayListener);
        player.setOnADCountListener(mOnADCountListener);
        player.setOnMidADPlayListener(mOnMidADPlayListener);
        player.setOnRealVideoStartListener(mOnRealVideoStartListener);
        player.setOnLodingStatusListener(mOnLoadingStatusListener);
        player.setmOnLodingStatusListenerNoTrack(mOnLoadingStatusListenerNoTrack);
        player.setmOnTimeoutListener(mOnTimeoutListener);
        player.setOnNetworkSpeedListener(mOnNetworkSpeedListener);
        player.setOnNetworkSpeedPerMinute(mOnNetworkSpeedPerMinute);
        player.setOnVideoIndexUpdateListener(mOnVideoIndexUpdateListener);
        player.setOnVideoRealIpUpdateListener(mOnVideoRealIpUpdateListener);
        player.setOnConnectDelayListener(mOnConnectDelayListener);
        player.setOnQualityChangeListener(mOnQualityChangeListener);
        player.setOnHttp302DelayListener(mOnHttp302DelayListener);
        player.setOnIsInitialListener(mOnIsInitialListener);
        player.setOnDropVideoFramesListener(mOnDropVideoFramesListener);
        player.setOnNetworkErrorListener(mOnNetworkErrorListener);
        player.setOnPreLoadPlayListener(mOnPreLoadPlayListener);
        player.setOnVideoCurrentIndexUpdateListener(mOnVideoCurrentIndexUpdateListener);
        player.setOnCdnSwitchListener(mOnCdnSwitchListener);
        player.setOnCpuUsageListener(mOnCpuUsageListener);
        player.setOnSliceUpdateListener(mOnSliceUpdateListener);
        player.setOnSubtitleListener(mOnSubtitleListener);
    }

    public void start() {
        mStartRequested = true;
        if (mCurrentPlayer == null || mStopped) {
            mStopped = false;
            openEngine();
        } else if (mPrepared) {
            mCurrentPlayer.start();
        }
    }

    public void pause() {
        mStartRequested = false;
        if (mCurrentPlayer != null && mPrepared) {
            mCurrentPlayer.pause();
        }
    }

    public void backgroundPause() {
        pause();
    }

    public void stop() {
        mStartRequested = false;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.stop();
        }
        mPrepared = false;
        mStopped = true;
        if (mShuttleOriginUrl != null) {
            ShuttleProxy.stopProxy(mShuttleOriginUrl);
        }
    }

    public void release() {
        mStartRequested = false;
        releaseEngine();
        if (mShuttleOriginUrl != null) {
            ShuttleProxy.stopProxy(mShuttleOriginUrl);
        }
    }

    public void seekTo(int msec) {
        if (mCurrentPlayer != null && mPrepared) {
            mCurrentPlayer.seekTo(msec);
            if (mShuttleOriginUrl != null) {
                ShuttleProxy.seek(mShuttleOriginUrl, msec);
            }
        }
    }

    /** Set only when the shuttle plays the stream through the proxy, which is then told of seeks and stops. */
    public void setShuttleOriginUrl(String url) {
        mShuttleOriginUrl = url;
    }

    public int getCurrentPosition() {
        return mCurrentPlayer != null && mPrepared ? mCurrentPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mCurrentPlayer != null && mPrepared ? mCurrentPlayer.getDuration() : 0;
    }

    public void switchDataSource(String url) {
        switchDataSource(url, null);
    }

    public void switchDataSource(String url, int index, BitStream bitStream) {
        switchDataSource(getPlayUrl(url, bitStream), null);
    }

    public void switchDataSource(String url, BitStream bitStream, Map<String, String> options) {
        switchDataSource(getPlayUrl(url, bitStream), options);
    }

    private void switchDataSource(String url, Object options) {
        if (mCurrentPlayer != null) {
            try {
                mCurrentPlayer.switchDataSource(url, options);
            } catch (IOException e) {
                Logger.e(TAG, "switchDataSource failed", e);
            }
        }
    }

    public void addDataSource(String url, Map<String, String> options) {
        if (mCurrentPlayer != null) {
            try {
                mCurrentPlayer.addDataSource(url, options);
            } catch (IOException e) {
                Logger.e(TAG, "addDataSource failed", e);
            }
        }
    }

    public void preloadDataSource(String url, int videoQuality) {
        ShuttleProxy.getProxyUrl(this, new ShuttleProxy.ProxyUrlParams.Builder(url)
                .setVideoQuality(String.valueOf(videoQuality)).setIsPlayerPreload(true).build());
    }

    /**
     * 1 sounds, 0 mutes.
     */
    public void enableVoice(int voiceStatus) {
        mVoiceStatus = voiceStatus;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.audioMute(voiceStatus == 0 ? 1 : 0);
        }
    }

    public int getVoiceStatus() {
        return mVoiceStatus;
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setVolume_2(volume);
        }
    }

    public float getVolume() {
        return mCurrentPlayer != null ? mCurrentPlayer.getVolume() : mVolume;
    }

    public void setIsFeedsMode(boolean feedsMode) {
        mFeedsMode = feedsMode;
    }

    public boolean isFeedsMode() {
        return mFeedsMode;
    }

    public void setPlaySpeed(double speed) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setPlaySpeed(speed);
        }
    }

    public void setDisplay(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setDisplay(holder);
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setDisplay(null);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    public void updateWidthAndHeight(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void changeVideoSize(int width, int height) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.changeVideoSize(width, height);
        }
    }

    public void setVideoRendCutMode(int mode, float x, float y) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setVideoRendCutMode(mode, x, y);
        }
    }

    public void setVideoOrientation(int orientation) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setVideoOrientation(orientation);
        }
    }

    public void setInterfaceOrientation(int orientation) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setInterfaceOrientation(orientation);
        }
    }

    public int getCurrentRenderType() {
        return mCurrentPlayer != null ? mCurrentPlayer.getCurrentRenderType() : -1;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setScreenOnWhilePlaying(screenOn);
        }
    }

    public void setRenderVideo(boolean render) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setRenderVideo(render);
        }
    }

    public void setEnhanceMode(boolean enable, float level, float weakLight) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setEnhanceMode(enable, level, weakLight);
        }
    }

    public void setAudioEnhance(boolean enhance) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setAudioEnhance(enhance);
        }
    }

    public void setNightMode(int mode) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setNightMode(mode);
        }
    }

    public int setWaterMarkInfo(int mode, String path, int width, int height, float x, float y, float alpha) {
        return mCurrentPlayer != null ? mCurrentPlayer.setWaterMarkInfo(mode, path, width, height, x, y, alpha) : -1;
    }

    public int setColorBlindType(int type, int degree) {
        return mCurrentPlayer != null ? mCurrentPlayer.setColorBlindType(type, degree) : 0;
    }

    public void startDetectImage(int mode, int interval) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.startDetectImage(mode, interval);
        }
    }

    public void stopDetectImage() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.stopDetectImage();
        }
    }

    public void setBluetoothMode(int mode) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setBlueToothMode(mode);
        }
    }

    public void switchPlayerMode(int mode, int type) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.switchPlayerMode(mode, type);
        }
    }

    public void setBinocularMode(boolean enable) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setBinocularMode(enable);
        }
    }

    public void resetPanoramic() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.resetPanoramic();
        }
    }

    public void setRotationMatrix(int lookMode, float[] vectors) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setRotationMatrix(lookMode, vectors);
        }
    }

    public void setGyroscopeActive(boolean enable) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setGyroscopeActive(enable);
        }
    }

    public void setGyroscope(float x, float y, float z, float velocity) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setGyroscope(x, y, z, velocity);
        }
    }

    public void panGuesture(int phase, float dx, float dy) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.panGuesture(phase, dx, dy);
        }
    }

    public void pinchForZoom(int phase, float zoomScale) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.pinchForZoom(phase, zoomScale);
        }
    }

    public int setVideoVisionIndex(int index) {
        return mCurrentPlayer != null ? mCurrentPlayer.setVideoVisionIndex(index) : -1;
    }

    public void setPlaybackParam(int param, String value) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setPlaybackParam(param, value);
        }
    }

    public void setLaifengTSMode(int mode) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setLaifengTSMode(mode == 1);
        }
    }

    public void setPursueVideoFrameType(int type) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setPursueVideoFrameType(type);
        }
    }

    public void setLiveSEIGettingMode(boolean enable) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setLiveSeiGettingMode(enable);
        }
    }

    public void onAdInteract() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.onAdInteract();
        }
    }

    public void playPostAD() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.playPostAD();
        }
    }

    public void prepareMidAD() {
        if (mCurrentPlayer != null) {
            try {
                mCurrentPlayer.prepareMidAD();
            } catch (IOException e) {
                Logger.e(TAG, "prepareMidAD failed", e);
            }
        }
    }

    public void playMidADConfirm(int videoTime, int adTime) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.playMidADConfirm(videoTime, adTime);
        }
    }

    public void setMidADDataSource(String url) {
        if (mCurrentPlayer != null) {
            try {
                mCurrentPlayer.setMidADDataSource(url, null);
            } catch (IOException e) {
                Logger.e(TAG, "setMidADDataSource failed", e);
            }
        }
    }

    public void playBackupAD(String url, int index) {
        if (mCurrentPlayer != null) {
            try {
                mCurrentPlayer.playBackupAD(url, index);
            } catch (IOException e) {
                Logger.e(TAG, "playBackupAD failed", e);
            }
        }
    }

    public void addPostAdUrl(String url, double time, int videoTime, boolean point) {
        if (mCurrentPlayer != null) {
            try {
                mCurrentPlayer.addPostADUrl(url, time, videoTime, point);
            } catch (IOException e) {
                Logger.e(TAG, "addPostADUrl failed", e);
            }
        }
    }

    public void setAfterVideoUrl(String url, float duration, int videoQuality) {
        addPostAdUrl(url, duration, videoQuality, true);
    }

    public void setAdjectiveSource(List<String> videoBackups, Bundle bundle, List<String> audioBackups, Bundle audioBundle) {
        if (mCurrentPlayer != null && videoBackups != null && !videoBackups.isEmpty()) {
            mCurrentPlayer.setAdjectiveSource(videoBackups.get(0), bundle,
                    audioBackups != null && !audioBackups.isEmpty() ? audioBackups.get(0) : null, audioBundle);
        }
    }

    public int getDownloadSpeed(int[] speeds) {
        return mCurrentPlayer != null ? mCurrentPlayer.GetDownloadSpeed(speeds) : -1;
    }

    public String getPlayerInfoByKey(int key) {
        return mCurrentPlayer != null ? mCurrentPlayer.getPlayerInfoByKey(key) : null;
    }

    public int getVideoCode() {
        return mCurrentPlayer != null ? mCurrentPlayer.getVideoCode() : 5;
    }

    public double getAvgKeyFrameSize() {
        return mCurrentPlayer != null ? mCurrentPlayer.getAvgKeyFrameSize() : 0;
    }

    public double getAvgVideoBitrate() {
        return mCurrentPlayer != null ? mCurrentPlayer.getAvgVideoBitrate() : 0;
    }

    public double getVideoFrameRate() {
        return mCurrentPlayer != null ? mCurrentPlayer.getVideoFrameRate() : 0;
    }

    public int screenShotOneFrame(AssetManager am, String filePath, int startTm, int endTm, int qscale,
                                  String dstPath, int format, int width, int height, int rate) {
        return mCurrentPlayer != null
                ? mCurrentPlayer.screenShotOneFrame(am, filePath, startTm, endTm, qscale, dstPath, format, width, height, rate) : -1;
    }

    /**
     * The engine cuts series of frames only in its own form; these forms are not offered.
     */
    public int screenShotMultiFramesBegin(AssetManager am, String inputPath, int startPoint, int duration, int gopStep,
                                          String fmt, int screenWidth, int screenHeight, int dumpMode, int log) {
        return -1;
    }

    public int screenShotMultiFramesBegin(String filePath, int startTm, int qscale, String dstPath, int format, int width, int height) {
        return -1;
    }

    public int screenShotMultiFramesEnd() {
        return -1;
    }

    public int screenShotMultiFramesEnd(int lastPts, int curPts, int gopStep, int frameNum, int startTime, int lastTime,
                                        int frameLimits, int frameType, String fmt, int screenWidth, int screenHeight,
                                        int dumpMode, int log) {
        return -1;
    }

    public int combineVideoBegin(String srcFileName, int ss, int t, String dstType, String dstFileName, int vcodec,
                                 int width, int height, int qscale, int vrate, int duration, int fps, int gopSize) {
        return mCurrentPlayer != null ? mCurrentPlayer.combineVideoBegin(srcFileName, ss, t, dstType, dstFileName, vcodec,
                width, height, qscale, vrate, duration, fps, gopSize) : -1;
    }

    public int combineVideoEnd() {
        return mCurrentPlayer != null ? mCurrentPlayer.combineVideoEnd() : -1;
    }

    public int generateCacheFile(String srcFileName, String dstFileName) {
        return mCurrentPlayer != null ? mCurrentPlayer.generateCacheFile(srcFileName, dstFileName) : -1;
    }

    // Settings that neither the core nor this player uses; they are not kept.

    public void setPlayerConfig(PlayerConfig playerConfig) {
    }

    public void setPlayerMode(int playerMode) {
    }

    public void setPlayTimeTrack(PlayTimeTrack playTimeTrack) {
    }

    public void setTextureView(TextureView textureView) {
    }

    /**
     * The engine here reports no play heartbeat.
     */
    public void setOnPlayHeartListener(OnPlayHeartListener l) {
    }

    public void setPositionFrequency(int frequency) {
    }

    public void setProperty(int option, String message) {
    }

    public void addProperty(Integer key, String value) {
    }

    public void setMidAdUrl(String url) {
    }

    public void skipCurPreAd() {
    }

    public void skipAllAd() {
    }

    public void setDrmKey(String drmKey) {
    }

    public void setLiveBufferProperty(String key, String value) {
    }

    public void setEnableSEI(boolean enable) {
    }

    public void setSEIInterval(long interval) {
    }

    public void switchSubtitle(boolean use) {
    }

    public void setSubtitleFontPath(String path) {
    }

    public void setDefaultFontFilePath(String path) {
    }

    public void setSubtitleSize(int size) {
    }

    public void setSubtitleSoPath(String path) {
    }

    public void setShowSubtitleForSwitchDataSource(boolean show) {
    }

    // Listeners, kept for every engine this player opens.

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    public void setOnRealVideoCompletionListener(OnRealVideoCompletionListener l) {
        mOnRealVideoCompletionListener = l;
    }

    public void setOnCurrentPositionUpdateListener(OnCurrentPositionUpdateListener l) {
        mOnCurrentPositionUpdateListener = l;
    }

    public void setOnScreenShotFinishListener(OnScreenShotFinishListener l) {
        mOnScreenShotFinishListener = l;
    }

    public void setOnCombineVideoListener(OnCombineVideoListener l) {
        mOnCombineVideoListener = l;
    }

    public void setOnADPlayListener(OnADPlayListener l) {
        mOnADPlayListener = l;
    }

    public void setOnPostADPlayListener(OnPostADPlayListener l) {
        mOnPostADPlayListener = l;
    }

    public void setOnADCountListener(OnADCountListener l) {
        mOnADCountListener = l;
    }

    public void setOnMidADPlayListener(OnMidADPlayListener l) {
        mOnMidADPlayListener = l;
    }

    public void setOnRealVideoStartListener(OnRealVideoStartListener l) {
        mOnRealVideoStartListener = l;
    }

    public void setOnLoadingStatusListener(OnLoadingStatusListener l) {
        mOnLoadingStatusListener = l;
    }

    public void setOnLoadingStatusListenerNoTrack(OnLoadingStatusListenerNoTrack l) {
        mOnLoadingStatusListenerNoTrack = l;
    }

    public void setOnCoreMsgListener(OnCoreMsgListener l) {
        mOnCoreMsgListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnTimeOutListener(OnTimeoutListener l) {
        mOnTimeoutListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnNetworkSpeedListener(OnNetworkSpeedListener l) {
        mOnNetworkSpeedListener = l;
    }

    public void setOnNetworkSpeedPerMinute(OnNetworkSpeedPerMinute l) {
        mOnNetworkSpeedPerMinute = l;
    }


    public void setOnVideoIndexUpdateListener(OnVideoIndexUpdateListener l) {
        mOnVideoIndexUpdateListener = l;
    }

    public void setOnVideoRealIpUpdateListener(OnVideoRealIpUpdateListener l) {
        mOnVideoRealIpUpdateListener = l;
    }

    public void setOnConnectDelayListener(OnConnectDelayListener l) {
        mOnConnectDelayListener = l;
    }

    public void setOnQualityChangeListener(OnQualityChangeListener l) {
        mOnQualityChangeListener = l;
    }

    public void setOnHttp302DelayListener(OnHttp302DelayListener l) {
        mOnHttp302DelayListener = l;
    }

    public void setOnIsInitialListener(OnIsInitialListener l) {
        mOnIsInitialListener = l;
    }

    public void setOnDropVideoFramesListener(OnDropVideoFramesListener l) {
        mOnDropVideoFramesListener = l;
    }

    public void setOnNetworkErrorListener(OnNetworkErrorListener l) {
        mOnNetworkErrorListener = l;
    }

    public void setOnPreLoadPlayListener(OnPreLoadPlayListener l) {
        mOnPreLoadPlayListener = l;
    }

    public void setOnVideoCurrentIndexUpdateListener(OnVideoCurrentIndexUpdateListener l) {
        mOnVideoCurrentIndexUpdateListener = l;
    }

    public void setOnCdnSwitchListener(OnCdnSwitchListener l) {
        mOnCdnSwitchListener = l;
    }

    public void setOnCpuUsageListener(OnCpuUsageListener l) {
        mOnCpuUsageListener = l;
    }

    public void setOnSliceUpdateListener(OnSliceUpdateListener l) {
        mOnSliceUpdateListener = l;
    }

    public void setOnSubtitleListener(OnSubtitleListener l) {
        mOnSubtitleListener = l;
    }
}
