package com.youku.mediaplayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.youku.uplayer.OnADCountListener;
import com.youku.uplayer.OnADPlayListener;
import com.youku.uplayer.OnBufferPercentUpdateListener;
import com.youku.uplayer.OnCdnSwitchListener;
import com.youku.uplayer.OnCombineVideoListener;
import com.youku.uplayer.OnConnectDelayListener;
import com.youku.uplayer.OnCoreMsgListener;
import com.youku.uplayer.OnCpuUsageListener;
import com.youku.uplayer.OnCurrentPositionUpdateListener;
import com.youku.uplayer.OnDropVideoFramesListener;
import com.youku.uplayer.OnHttp302DelayListener;
import com.youku.uplayer.OnHwDecodeErrorListener;
import com.youku.uplayer.OnIsInitialListener;
import com.youku.uplayer.OnLoadingStatusListener;
import com.youku.uplayer.OnLoadingStatusListenerNoTrack;
import com.youku.uplayer.OnMidADPlayListener;
import com.youku.uplayer.OnNetworkErrorListener;
import com.youku.uplayer.OnNetworkSpeedListener;
import com.youku.uplayer.OnNetworkSpeedPerMinute;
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

/**
 * One playback engine as MediaPlayerCore drives it: the platform MediaPlayer calls, the native
 * player's extensions and its listeners. YoukuMediaPlayer and AndroidMediaPlayer implement it.
 */
public interface IMediaPlayer {
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    int checkSource(String path) throws java.lang.IllegalArgumentException;
    void setAdjectiveSource(String bitrate, Object obj, String url, Object obj1) throws IllegalArgumentException;
    void skipAd(int type) throws IllegalStateException;
    void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException, SecurityException;
    void prepare() throws IllegalStateException;
    void prepareAsync() throws IllegalStateException;
    void start() throws IllegalStateException;
    void stop() throws IllegalStateException;
    void pause() throws IllegalStateException;
    void release();
    void reset();
    void setDisplay(SurfaceHolder sh);
    void setSurface(Surface surface);
    int getCurrentPosition();
    boolean isPlaying();
    void setAudioStreamType(int streamtype);
    void setScreenOnWhilePlaying(boolean screenOn);
    int getVideoWidth();
    int getVideoHeight();
    int getDuration();
    void seekTo(int msec) throws IllegalStateException;
    boolean isLooping();
    void setLooping(boolean looping);
    void setVolume(float leftVolume, float rightVolume);
    void setWakeMode(Context context, int mode);
    void setOnPreparedListener(OnPreparedListener listener);
    void setOnCompletionListener(OnCompletionListener listener);
    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
    void setOnSeekCompleteListener(OnSeekCompleteListener listener);
    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
    void setOnErrorListener(OnErrorListener listener);
    void setOnErrorListener(com.youku.uplayer.OnErrorListener onErrorListener);
    void setOnCoreMsgListener(OnCoreMsgListener onCoreMsgListener);
    void setOnPrivateInfoListener(com.youku.uplayer.OnInfoListener onInfoListener);
    void setOnInfoListener(OnInfoListener listener);
    int setColorBlindType(int type, int detail);
    int startDetectImage(int type, int mode);
    int stopDetectImage();
    int setTcConfigParam(int bitrate);
    int setBlueToothMode(int mode);
    void setHttpUserAgent(String agent) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    void setUseHardwareDecode(boolean isUse);
    void setOnScreenShotFinishListener(OnScreenShotFinishListener onscreenshotfinishlistener);
    void setOnCombineVideoListener(OnCombineVideoListener oncombinevideolistener);
    void setOnADPlayListener(OnADPlayListener onadplaylistener);
    void setOnPostADPlayListener(OnPostADPlayListener onpostadplaylistener);
    void setOnPreLoadPlayListener(OnPreLoadPlayListener onpreloadplaylistener);
    void setOnMidADPlayListener(OnMidADPlayListener onmidadplaylistener);
    void setOnNetworkErrorListener(OnNetworkErrorListener networkerrorlistener);
    void setOnCurrentPositionUpdateListener(OnCurrentPositionUpdateListener oncurrentpositionupdatelistener);
    void setOnLodingStatusListener(OnLoadingStatusListener onloadingstatuslistener);
    void setmOnLodingStatusListenerNoTrack(OnLoadingStatusListenerNoTrack onloadingstatuslistenernotrack);
    void setOnADCountListener(OnADCountListener onadcountlistener);
    void setOnNetworkSpeedListener(OnNetworkSpeedListener networkspeedlistener);
    void setOnNetworkSpeedPerMinute(OnNetworkSpeedPerMinute onnetworkspeedperminute);
    void setOnBufferPercentUpdateListener(OnBufferPercentUpdateListener onbufferpercentupdatelistener);
    void setOnIsInitialListener(OnIsInitialListener onisinitiallistener);
    void setOnRealVideoStartListener(OnRealVideoStartListener onrealvideostartlistener);
    void setOnVideoIndexUpdateListener(OnVideoIndexUpdateListener onvideoindexupdatelistener);
    void setOnVideoCurrentIndexUpdateListener(OnVideoCurrentIndexUpdateListener onvideocurrentindexupdatelistener);
    void setOnCdnSwitchListener(OnCdnSwitchListener onCdnSwitchListener);
    void setOnVideoRealIpUpdateListener(OnVideoRealIpUpdateListener onvideorealipupdatelistener);
    void setmOnTimeoutListener(OnTimeoutListener onTimeoutListener);
    void setOnHwDecodeErrorListener(OnHwDecodeErrorListener onnwdecodeerrorlistener);
    void setOnConnectDelayListener(OnConnectDelayListener onconnectdelaylistener);
    void setOnHttp302DelayListener(OnHttp302DelayListener onhttp302delaylistener);
    void setOnQualityChangeListener(OnQualityChangeListener onqualitychangelistener);
    void setOnDropVideoFramesListener(OnDropVideoFramesListener ondropvideoframeslistener);
    void setOnCpuUsageListener(OnCpuUsageListener oncpuusagelistener);
    void setOnRealVideoCompletionListener(OnRealVideoCompletionListener onrealvideocompletionlistener);
    void setOnSliceUpdateListener(OnSliceUpdateListener onsliceupdatelistener);
    void setLoopingMode(boolean islooping);
    void setOnSubtitleListener(OnSubtitleListener onsubtitlelistener);
    void setSurfaceHolder(SurfaceHolder surfaceholder);
    void releaseSurface();
    void setVideoOrientation(int angle) throws IllegalStateException;
    void changeVideoSize(int w, int h) throws IllegalStateException;
    void setPreparedFlag(boolean flag);
    void setTimeout(int connectTimeout, int readTimeout);
    void addPostADUrl(String path, double duration, int encryped, boolean noSkipPostAD) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    void addDataSource(String path, Object headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    void setMidADDataSource(String path, Object headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    void prepareMidAD() throws IOException, IllegalStateException;
    int playBackupAD(String path, int eventType) throws IOException, IllegalStateException, IllegalArgumentException;
    void setRenderVideo(boolean isRenderVideo) throws IllegalStateException;
    void playMidADConfirm(int isPlay, int adInterval) throws IllegalStateException;
    int switchDataSource(String path, Object headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    void setEnhanceMode(boolean _on, float factor, float weight);
    float getVolume();
    void setNightMode(int nightMode);
    int cropOneFrame(int displayMode, String filename, int width, int height, int x, int y);
    void setAudioEnhance(boolean _on);
    int getVideoCode();
    double getAvgKeyFrameSize();
    double getAvgVideoBitrate();
    double getVideoFrameRate();
    void setPlayRate(int playRate);
    void audioMute(int mute);
    void setGyroscopeActive(boolean isActive);
    void setGyroscope(float x,float y,float z,float q);
    void panGuesture(int dir , float x , float y);
    void pinchForZoom(int dir , float scale);
    void setInterfaceOrientation(int orientation);
    void resetPanoramic();
    void switchPlayerMode(int mode, int degree);
    void setPlaySpeed(double playSpeed);
    int screenShotOneFrame(AssetManager assetmanager, String filename, int centerX, int centerY, int fov, String watermarkPath, int x, int y, int width, int height);
    int screenShotMultiFramesBegin(String filename, int frameRate, int frameCount, String watermarkPath, long allocSize, long freeSize, int immediate);
    int screenShotMultiFramesEnd(int frameRate, int frameCount, long allocSize, long freeSize, int x, int y, int width, int height, String outputPath, int fps, int quality, int videoCircleRate, int audioCircleRate);
    int combineVideoBegin(String filename, int frameCount, int frameRate, String format, String path, int x, int y, int width, int height, int fps, int quality, int videoCircleRate, int audioCircleRate);
    int combineVideoEnd();
    void setBinocularMode(boolean binocular);
    int setWaterMarkInfo(int format, String watermark, int color, int normalizeFactor, float x, float y, float scale);
    void setRotationMatrix(int format,float[] matrix);
    void closePreloadDataSource(int index);
    int generateCacheFile(String path, String indexId);
    void setVideoRendCutMode(int cutMode, float x, float y) throws IllegalStateException;
    int getCurrentRenderType();
    String getPlayerInfoByKey(int ket);
    void onAdInteract();
    void playPostAD();
    void setLiveSeiGettingMode(boolean enable);
    void setLaifengTSMode(boolean isLaifeng);
    void stopVideoSurface(Surface surface);
    void setPlaybackParam(int paramName, String param);
    int GetDownloadSpeed(int[] speeds);
    int setVideoVisionIndex(int visionIndex);
    void setPursueVideoFrameType(int videoFrameType);
    void setDataSource(String path, Object headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    int setVolume(float volume);
    void onSeekStart();
}
