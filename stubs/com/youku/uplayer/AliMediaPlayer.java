package com.youku.uplayer;

import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for the native player engine. Its decoder can't be had here, so it hands playback on
 * to android.media.MediaPlayer and raises the engine's own callbacks from the platform ones: real
 * start (with info 1024, the first frame, and core message 1017), the position every second,
 * loading (platform info 701/702, core messages 1003/1004), real completion (1019) and errors.
 * A data source is a URL, or the engine's private playlist text (#PLSEXTM3U), of which it plays
 * the first entry from its START_TIME. switchDataSource changes the source and keeps the
 * position. Ads, VR, screenshots, subtitles, DRM and the rest of the native tools do nothing.
 */
public class AliMediaPlayer {
    public static String path = "";
    public static String path_pre = "";

    private static final String PLAYLIST_HEAD = "#PLSEXTM3U";
    private static final int POSITION_INTERVAL = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer = new MediaPlayer();
    private int mStartTime;
    private boolean mRealStarted;
    private boolean mSwitching;
    private boolean mMuted;
    private float mVolume = 1f;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener2;
    private OnInfoListener mOnPrivateInfoListener;
    private OnCoreMsgListener mOnCoreMsgListener;
    private OnLoadingStatusListener mOnLoadingStatusListener;
    private OnLoadingStatusListenerNoTrack mOnLoadingStatusListenerNoTrack;
    private OnRealVideoStartListener mOnRealVideoStartListener;
    private OnRealVideoCompletionListener mOnRealVideoCompletionListener;
    private OnCurrentPositionUpdateListener mOnCurrentPositionUpdateListener;
    private OnQualityChangeListener mOnQualityChangeListener;

    private final Runnable mPositionTick = new Runnable() {
        @Override
        public void run() {
            if (mPlayer.isPlaying()) {
                if (mOnCurrentPositionUpdateListener != null) {
                    mOnCurrentPositionUpdateListener.onCurrentPositionUpdate(mPlayer.getCurrentPosition(), mPlayer.getDuration());
                }
                mHandler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    public AliMediaPlayer() {
        attach(mPlayer);
    }

    private void attach(MediaPlayer player) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mSwitching) {
                    mSwitching = false;
                    mp.seekTo(mStartTime);
                    mp.start();
                    mHandler.post(mPositionTick);
                    if (mOnQualityChangeListener != null) {
                        mOnQualityChangeListener.onQualityChangeSuccess();
                    }
                } else if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mPositionTick);
                if (mOnRealVideoCompletionListener != null) {
                    mOnRealVideoCompletionListener.onRealVideoCompletion();
                }
                coreMsg(1019, 0);
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                coreMsg(4, mp.getCurrentPosition());
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(mp);
                }
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    coreMsg(1003, 0);
                    if (mOnLoadingStatusListener != null) {
                        mOnLoadingStatusListener.onStartLoading();
                    }
                    if (mOnLoadingStatusListenerNoTrack != null) {
                        mOnLoadingStatusListenerNoTrack.onStartLoading();
                    }
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    coreMsg(1004, 0);
                    if (mOnLoadingStatusListener != null) {
                        mOnLoadingStatusListener.onEndLoading(null);
                    }
                    if (mOnLoadingStatusListenerNoTrack != null) {
                        mOnLoadingStatusListenerNoTrack.onEndLoading();
                    }
                }
                return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mHandler.removeCallbacks(mPositionTick);
                if (mOnErrorListener2 != null) {
                    Message msg = Message.obtain();
                    msg.what = what;
                    msg.arg1 = extra;
                    return mOnErrorListener2.onError(null, msg);
                }
                return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
            }
        });
    }

    private void coreMsg(int what, int arg1) {
        if (mOnCoreMsgListener != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            mOnCoreMsgListener.onMsg(msg, mPlayer.getCurrentPosition());
        }
    }

    /**
     * The URL to play and its start time: the first entry of a private playlist, less its backup
     * addresses after ';', or the path itself.
     */
    private String openSource(String source) {
        mStartTime = 0;
        if (source == null || !source.startsWith(PLAYLIST_HEAD)) {
            return source;
        }
        String[] lines = source.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#EXTINF")) {
                String[] words = lines[i].split(" ");
                for (int w = 0; w + 1 < words.length; w++) {
                    if ("START_TIME".equals(words[w])) {
                        mStartTime = Integer.parseInt(words[w + 1]);
                    }
                }
                for (int j = i + 1; j < lines.length; j++) {
                    if (!lines[j].isEmpty() && !lines[j].startsWith("#")) {
                        return lines[j].split(";")[0];
                    }
                }
            }
        }
        throw new IllegalArgumentException("no entry in playlist");
    }

    public void setDataSource(String path, Object headers) throws IOException {
        mRealStarted = false;
        mPlayer.setDataSource(openSource(path));
    }

    public int switchDataSource(String path, Object headers) throws IOException {
        mHandler.removeCallbacks(mPositionTick);
        String url = openSource(path);
        if (mStartTime == 0) {
            mStartTime = mPlayer.getCurrentPosition();
        }
        mPlayer.reset();
        mPlayer.setDataSource(url);
        mSwitching = true;
        mPlayer.prepareAsync();
        return 0;
    }

    public void prepare() throws IOException {
        mPlayer.prepare();
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    /**
     * The first start after a prepare is the real start: it seeks to the playlist's start time
     * and reports the first frame.
     */
    public void start() {
        mPlayer.start();
        mHandler.removeCallbacks(mPositionTick);
        mHandler.post(mPositionTick);
        if (!mRealStarted) {
            mRealStarted = true;
            if (mStartTime > 0) {
                mPlayer.seekTo(mStartTime);
            }
            if (mOnRealVideoStartListener != null) {
                mOnRealVideoStartListener.onRealVideoStart();
            }
            if (mOnPrivateInfoListener != null) {
                mOnPrivateInfoListener.onInfo(1024, 0, 0, null, 0L);
            }
            coreMsg(1017, 0);
        }
    }

    public void stop() {
        mHandler.removeCallbacks(mPositionTick);
        mPlayer.stop();
    }

    public void pause() {
        mHandler.removeCallbacks(mPositionTick);
        mPlayer.pause();
    }

    public void release() {
        mHandler.removeCallbacks(mPositionTick);
        mPlayer.release();
    }

    public void reset() {
        mHandler.removeCallbacks(mPositionTick);
        mRealStarted = false;
        mPlayer.reset();
    }

    public void seekTo(int msec) {
        coreMsg(-4, msec);
        mPlayer.seekTo(msec);
    }

    public void setDisplay(SurfaceHolder sh) {
        mPlayer.setDisplay(sh);
    }

    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    public void setAudioStreamType(int streamtype) {
        mPlayer.setAudioStreamType(streamtype);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    public boolean isLooping() {
        return mPlayer.isLooping();
    }

    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    /**
     * 1 mutes, 0 restores the volume.
     */
    public void audioMute(int mute) {
        mMuted = mute == 1;
        float v = mMuted ? 0f : mVolume;
        mPlayer.setVolume(v, v);
    }

    public int setVolume(float volume) {
        mVolume = volume;
        if (!mMuted) {
            mPlayer.setVolume(volume, volume);
        }
        return 0;
    }

    public float getVolume() {
        return mMuted ? 0f : mVolume;
    }

    public void setHttpUserAgent(String agent) {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mPlayer.setOnBufferingUpdateListener(l);
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
        mPlayer.setOnVideoSizeChangedListener(l);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener2 = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mOnPrivateInfoListener = l;
    }

    public void setOnCoreMsgListener(OnCoreMsgListener l) {
        mOnCoreMsgListener = l;
    }

    public void setOnLodingStatusListener(OnLoadingStatusListener l) {
        mOnLoadingStatusListener = l;
    }

    public void setmOnLodingStatusListenerNoTrack(OnLoadingStatusListenerNoTrack l) {
        mOnLoadingStatusListenerNoTrack = l;
    }

    public void setOnRealVideoStartListener(OnRealVideoStartListener l) {
        mOnRealVideoStartListener = l;
    }

    public void setOnRealVideoCompletionListener(OnRealVideoCompletionListener l) {
        mOnRealVideoCompletionListener = l;
    }

    public void setOnCurrentPositionUpdateListener(OnCurrentPositionUpdateListener l) {
        mOnCurrentPositionUpdateListener = l;
    }

    public void setOnQualityChangeListener(OnQualityChangeListener l) {
        mOnQualityChangeListener = l;
    }

    // The native tools below have no engine here.

    public void setMidADDataSource(String path, Object headers) {
    }

    public void setOnVideoCurrentIndexUpdateListener(OnVideoCurrentIndexUpdateListener l) {
    }

    public void setDomainAfterNetChanged(String domain) {
    }

    public int checkSource(String path) {
        return 0;
    }

    public void setAdjectiveSource(String bitrate, Object obj, String url, Object obj1) {
    }

    public void skipAd(int type) {
    }

    public int setColorBlindType(int type, int detail) {
        return 0;
    }

    public int startDetectImage(int type, int mode) {
        return 0;
    }

    public int stopDetectImage() {
        return 0;
    }

    public int setTcConfigParam(int bitrate) {
        return 0;
    }

    public int setBlueToothMode(int mode) {
        return 0;
    }

    public void setUseHardwareDecode(boolean isUse) {
    }

    public void setOnScreenShotFinishListener(OnScreenShotFinishListener onscreenshotfinishlistener) {
    }

    public void setOnCombineVideoListener(OnCombineVideoListener oncombinevideolistener) {
    }

    public void setOnADPlayListener(OnADPlayListener onadplaylistener) {
    }

    public void setOnPostADPlayListener(OnPostADPlayListener onpostadplaylistener) {
    }

    public void setOnPreLoadPlayListener(OnPreLoadPlayListener onpreloadplaylistener) {
    }

    public void setOnMidADPlayListener(OnMidADPlayListener onmidadplaylistener) {
    }

    public void setOnNetworkErrorListener(OnNetworkErrorListener networkerrorlistener) {
    }

    public void setOnADCountListener(OnADCountListener onadcountlistener) {
    }

    public void setOnNetworkSpeedListener(OnNetworkSpeedListener networkspeedlistener) {
    }

    public void setOnNetworkSpeedPerMinute(OnNetworkSpeedPerMinute onnetworkspeedperminute) {
    }

    public void setOnBufferPercentUpdateListener(OnBufferPercentUpdateListener onbufferpercentupdatelistener) {
    }

    public void setOnIsInitialListener(OnIsInitialListener onisinitiallistener) {
    }

    public void setOnVideoIndexUpdateListener(OnVideoIndexUpdateListener onvideoindexupdatelistener) {
    }

    public void setOnCdnSwitchListener(OnCdnSwitchListener onCdnSwitchListener) {
    }

    public void setOnVideoRealIpUpdateListener(OnVideoRealIpUpdateListener onvideorealipupdatelistener) {
    }

    public void setmOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
    }

    public void setOnHwDecodeErrorListener(OnHwDecodeErrorListener onnwdecodeerrorlistener) {
    }

    public void setOnConnectDelayListener(OnConnectDelayListener onconnectdelaylistener) {
    }

    public void setOnHttp302DelayListener(OnHttp302DelayListener onhttp302delaylistener) {
    }

    public void setOnDropVideoFramesListener(OnDropVideoFramesListener ondropvideoframeslistener) {
    }

    public void setOnCpuUsageListener(OnCpuUsageListener oncpuusagelistener) {
    }

    public void setOnSliceUpdateListener(OnSliceUpdateListener onsliceupdatelistener) {
    }

    public void setLoopingMode(boolean islooping) {
    }

    public void setOnSubtitleListener(OnSubtitleListener onsubtitlelistener) {
    }

    public void setSurfaceHolder(SurfaceHolder surfaceholder) {
    }

    public void releaseSurface() {
    }

    public void setVideoOrientation(int angle) {
    }

    public void changeVideoSize(int w, int h) {
    }

    public void setPreparedFlag(boolean flag) {
    }

    public void setTimeout(int connectTimeout, int readTimeout) {
    }

    public void addPostADUrl(String path, double duration, int encryped, boolean noSkipPostAD) {
    }

    public void addDataSource(String path, Object headers) {
    }

    public void prepareMidAD() {
    }

    public int playBackupAD(String path, int eventType) {
        return 0;
    }

    public void setRenderVideo(boolean isRenderVideo) {
    }

    public void playMidADConfirm(int isPlay, int adInterval) {
    }

    public void setEnhanceMode(boolean _on, float factor, float weight) {
    }

    public void setNightMode(int nightMode) {
    }

    public int cropOneFrame(int displayMode, String filename, int width, int height, int x, int y) {
        return 0;
    }

    public void setAudioEnhance(boolean _on) {
    }

    public int getVideoCode() {
        return 0;
    }

    public double getAvgKeyFrameSize() {
        return 0;
    }

    public double getAvgVideoBitrate() {
        return 0;
    }

    public double getVideoFrameRate() {
        return 0;
    }

    public void setPlayRate(int playRate) {
    }

    public void setGyroscopeActive(boolean isActive) {
    }

    public void setGyroscope(float x, float y, float z, float q) {
    }

    public void panGuesture(int dir, float x, float y) {
    }

    public void pinchForZoom(int dir, float scale) {
    }

    public void setInterfaceOrientation(int orientation) {
    }

    public void resetPanoramic() {
    }

    public void switchPlayerMode(int mode, int degree) {
    }

    public void setPlaySpeed(double playSpeed) {
    }

    public int screenShotOneFrame(AssetManager assetmanager, String filename, int centerX, int centerY, int fov, String watermarkPath, int x, int y, int width, int height) {
        return 0;
    }

    public int screenShotMultiFramesBegin(String filename, int frameRate, int frameCount, String watermarkPath, long allocSize, long freeSize, int immediate) {
        return 0;
    }

    public int screenShotMultiFramesEnd(int frameRate, int frameCount, long allocSize, long freeSize, int x, int y, int width, int height, String outputPath, int fps, int quality, int videoCircleRate, int audioCircleRate) {
        return 0;
    }

    public int combineVideoBegin(String filename, int frameCount, int frameRate, String format, String path, int x, int y, int width, int height, int fps, int quality, int videoCircleRate, int audioCircleRate) {
        return 0;
    }

    public int combineVideoEnd() {
        return 0;
    }

    public void setBinocularMode(boolean binocular) {
    }

    public int setWaterMarkInfo(int format, String watermark, int color, int normalizeFactor, float x, float y, float scale) {
        return 0;
    }

    public void setRotationMatrix(int format, float[] matrix) {
    }

    public void closePreloadDataSource(int index) {
    }

    public int generateCacheFile(String path, String indexId) {
        return 0;
    }

    public void setVideoRendCutMode(int cutMode, float x, float y) {
    }

    public int getCurrentRenderType() {
        return 0;
    }

    public String getPlayerInfoByKey(int ket) {
        return null;
    }

    public void onAdInteract() {
    }

    public void playPostAD() {
    }

    public void setLiveSeiGettingMode(boolean enable) {
    }

    public void setLaifengTSMode(boolean isLaifeng) {
    }

    public void stopVideoSurface(Surface surface) {
    }

    public void setPlaybackParam(int paramName, String param) {
    }

    public int GetDownloadSpeed(int[] speeds) {
        return 0;
    }

    public int setVideoVisionIndex(int visionIndex) {
        return 0;
    }

    public void setPursueVideoFrameType(int videoFrameType) {
    }

    public void onSeekStart() {
    }
}
