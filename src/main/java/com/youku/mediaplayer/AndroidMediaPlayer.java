/*
 * Adapts the Android platform MediaPlayer to the IMediaPlayer interface. Lifecycle, query and
 * setting calls log through Logger and then go straight to one MediaPlayer created in the
 * constructor. Each listener setter keeps the caller's listener in a field and registers one
 * shared inner adapter with the platform player. Platform events then travel from the adapter
 * through its weak reference to a notifyOn* method, which passes them to the stored listener. An
 * error event goes to both error-listener kinds when both are set. The remaining interface methods
 * either have empty bodies or return a fixed value without touching the platform player.
 */
package com.youku.mediaplayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.youku.player.util.Logger;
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
import java.lang.ref.WeakReference;

/**
 * Each instance owns one MediaPlayer for its whole life. Callers must register listeners before
 * the platform can raise the matching events, because the adapter is only attached to the platform
 * player inside the listener setters.
 */
public class AndroidMediaPlayer implements IMediaPlayer
{
	private static final String TAG = "AndroidMediaPlayer";
	
	/**
	 * Assigned only in the constructor and never replaced, so after release() every later
	 * delegating call reaches a released platform player.
	 */
	private MediaPlayer mMediaPlayer;
	
    /**
     * Held only by the constructor, around the creation of the platform player and the adapter.
     */
    private final Object mInitLock = new Object();
    
    /**
     * One adapter object serves all seven platform callback kinds, so every setter registers the
     * same instance and all events arrive at the same place.
     */
    private final AndroidMediaPlayerListenerHolder mInternalListenerAdapter;
    
	/**
	 * These fields hold the caller's listeners and may be null; each notifyOn* method checks its
	 * field and drops the event when it is null.
	 */
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangeListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	/**
	 * Set only by the overload that takes the uplayer error listener; notifyOnError delivers to it
	 * in Message form, separately from mOnErrorListener.
	 */
	private com.youku.uplayer.OnErrorListener mOnErrorListener2;
	
	/**
	 * The adapter is built here but is not attached to the player yet; each platform callback is
	 * attached only when its listener setter runs.
	 */
	public AndroidMediaPlayer()
	{
	    synchronized (mInitLock) {
			mMediaPlayer = new MediaPlayer();
			mInternalListenerAdapter = new AndroidMediaPlayerListenerHolder(this);
        }
	}

	@Override
	public void setDataSource(String path) throws IOException,
			IllegalArgumentException, IllegalStateException, SecurityException 
	{
		// A path beginning with this exact prefix is rejected before the platform player sees it.
		// A null path throws NullPointerException here rather than reaching setDataSource.
		if(path.startsWith("#PLSEXTM3U"))
		{
			Logger.e(TAG, "AndroidMediaPlayer do not support such url: " + path);
			throw new UnsupportedOperationException("Should not be here!");
		}
		
		Logger.d(TAG, "setDataSource: " + path);
		mMediaPlayer.setDataSource(path);
	}

	@Override
	public void prepare() throws IllegalStateException 
	{
		Logger.d(TAG, "prepare");
		
		// An IOException from the synchronous prepare is printed and rethrown as an
		// IllegalStateException, so the caller does not see a normal return.
		try {
			mMediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void prepareAsync() throws IllegalStateException 
	{
		// Returns at once; the result arrives later through the adapter's onPrepared and
		// notifyOnPrepared, and only if setOnPreparedListener was called before preparation
		// finished.
		Logger.d(TAG, "prepareAsync");
		
		mMediaPlayer.prepareAsync();
	}

	@Override
	public void start() throws IllegalStateException 
	{
		Logger.d(TAG, "start");
		
		mMediaPlayer.start();
	}

	@Override
	public void stop() throws IllegalStateException 
	{
		Logger.d(TAG, "stop");
		
		mMediaPlayer.stop();
	}

	@Override
	public void pause() throws IllegalStateException 
	{
		Logger.d(TAG, "pause");
		
		mMediaPlayer.pause();
	}

	@Override
	public void release() 
	{
		Logger.d(TAG, "release");
		
		// The platform player cannot be used again after this, and this class creates no new one,
		// so a new AndroidMediaPlayer is needed to play again.
		mMediaPlayer.release();
	}

	@Override
	public void reset() 
	{
		Logger.d(TAG, "reset");
		
		// Returns the platform player to its idle state, so setDataSource and prepare must run
		// again before start.
		mMediaPlayer.reset();
	}

	@Override
	public void setDisplay(SurfaceHolder surfaceholder) 
	{
		Logger.d(TAG, "setDisplay");
		
		mMediaPlayer.setDisplay(surfaceholder);
	}
	
	@Override
	public void setSurface(Surface surface) 
	{
		Logger.d(TAG, "setSurface");
		
		mMediaPlayer.setSurface(surface);
	}

	@Override
	public int getCurrentPosition() 
	{
		Logger.d(TAG, "getCurrentPosition");
		
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	public boolean isPlaying() 
	{
		Logger.d(TAG, "isPlaying");
		
		return mMediaPlayer.isPlaying();
	}

	@Override
	public void setAudioStreamType(int streamtype) 
	{
		Logger.d(TAG, "setAudioStreamType");
		
		// For the platform player, the stream type takes effect only if it is set before prepare()
		// or prepareAsync().
		mMediaPlayer.setAudioStreamType(streamtype);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean on) 
	{
		Logger.d(TAG, "setScreenOnWhilePlaying");
		
		mMediaPlayer.setScreenOnWhilePlaying(on);
	}

	@Override
	public int getVideoWidth() 
	{
		Logger.d(TAG, "getVideoWidth");
		
		return mMediaPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() 
	{
		Logger.d(TAG, "getVideoHeight");
		
		return mMediaPlayer.getVideoHeight();
	}

	@Override
	public int getDuration() 
	{
		Logger.d(TAG, "getDuration");
		
		return mMediaPlayer.getDuration();
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException 
	{
		Logger.d(TAG, "seekTo: " + msec);
		
		// The seek runs in the background; its end is reported through onSeekComplete and
		// notifyOnSeekComplete when a seek-complete listener was registered.
		mMediaPlayer.seekTo(msec);
	}

    @Override
    public boolean isLooping() 
    {
        return mMediaPlayer.isLooping();
    }

    @Override
    public void setLooping(boolean looping) 
    {
    	mMediaPlayer.setLooping(looping);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) 
    {
    	mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setWakeMode(Context context, int mode) 
    {
    	// The platform player needs the WAKE_LOCK permission for this call to take effect.
    	mMediaPlayer.setWakeMode(context, mode);
    }
	
	@Override
	public void setOnPreparedListener(OnPreparedListener listener) 
	{
		Logger.d(TAG, "setOnPreparedListener");
		
		// The listener is stored before the adapter is registered, so a platform event that
		// arrives right after registration already finds it. Passing null keeps the adapter
		// registered, but notifyOnPrepared then forwards nothing.
		mOnPreparedListener = listener;
		this.mMediaPlayer.setOnPreparedListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) 
	{
		Logger.d(TAG, "setOnCompletionListener");
		
		mOnCompletionListener = listener;
		this.mMediaPlayer.setOnCompletionListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) 
	{
		Logger.d(TAG, "setOnBufferingUpdateListener");
		
		mOnBufferingUpdateListener = listener;
		this.mMediaPlayer.setOnBufferingUpdateListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) 
	{
		Logger.d(TAG, "setOnSeekCompleteListener");
		
		mOnSeekCompleteListener = listener;
		this.mMediaPlayer.setOnSeekCompleteListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener listener) 
	{
		Logger.d(TAG, "setOnVideoSizeChangedListener");
		
		mOnVideoSizeChangeListener = listener;
		this.mMediaPlayer.setOnVideoSizeChangedListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) 
	{
		Logger.d(TAG, "setOnErrorListener");
		
		mOnErrorListener = listener;
		// Registers the adapter for platform errors. Both error listeners depend on it.
		this.mMediaPlayer.setOnErrorListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnErrorListener(com.youku.uplayer.OnErrorListener listener) 
	{
		// The field is stored before the adapter is registered for platform errors.
		mOnErrorListener2 = listener;
		this.mMediaPlayer.setOnErrorListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnCoreMsgListener(OnCoreMsgListener listener) {
		
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) 
	{
		Logger.d(TAG, "setOnInfoListener");
		
		mOnInfoListener = listener;
		this.mMediaPlayer.setOnInfoListener(mInternalListenerAdapter);
	}

	@Override
	public int setColorBlindType(int colorBlindType, int param) {
		// Returns 0 without any call on mMediaPlayer; the detection and configuration methods
		// below behave the same way.
		return 0;
	}

	@Override
	public int startDetectImage(int detectIntervalMs, int checkThreshold) {
		return 0;
	}

	@Override
	public int stopDetectImage() {
		return 0;
	}

	@Override
	public int setTcConfigParam(int TcMode) {
		return 0;
	}

	@Override
	public int setBlueToothMode(int iBluetoothMode) {
		return 0;
	}

    /**
     * The stored listeners receive this wrapper, not the platform MediaPlayer, so they can keep
     * working through IMediaPlayer calls.
     */
    protected final void notifyOnPrepared() 
    {
    	Logger.d(TAG, "notifyOnPrepared");
    	
        if (mOnPreparedListener != null)
            mOnPreparedListener.onPrepared(this);
    }
    
    protected final void notifyOnVideoSizeChanged(int width, int height) 
    {
    	Logger.d(TAG, "notifyOnVideoSizeChanged");
    	
        if (mOnVideoSizeChangeListener != null)
            mOnVideoSizeChangeListener.onVideoSizeChanged(this, width, height);
    }
    
    protected final void notifyOnCompletion() 
    {
    	Logger.d(TAG, "notifyOnCompletion");
    	
        if (mOnCompletionListener != null)
            mOnCompletionListener.onCompletion(this);
    }
    
    protected final void notifyOnBufferingUpdate(int percent) 
    {
        if (mOnBufferingUpdateListener != null)
            mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
    }
    
    protected final void notifyOnInfo(int what, int extra) 
    {
    	Logger.d(TAG, "notifyOnInfo");
    	
        if (mOnInfoListener != null) 
        	mOnInfoListener.onInfo(this, what, extra);
    }
    
    protected final void notifyOnError(int what, int extra) 
    {
    	Logger.d(TAG, "notifyOnError");
    	
        // Both error listeners are called when both are set, the plain one first. Neither result
        // is used, and neither call can stop the other.
        if(mOnErrorListener != null)
        {
        	mOnErrorListener.onError(this, what, extra);
        }
        
        if(mOnErrorListener2 != null)
        {
        	// The uplayer listener takes a Message, so what and extra are packed into it; for
        	// example what=100 and extra=5 arrive as msg.what=100 and msg.arg1=5.
        	Message msg = new Message();
        	msg.what = what;
        	msg.arg1 = extra;
        	mOnErrorListener2.onError(this, msg);
        }
        
    }
    
    protected final void notifyOnSeekComplete() 
    {
    	Logger.d(TAG, "notifyOnSeekComplete");
    	
        if (mOnSeekCompleteListener != null)
            mOnSeekCompleteListener.onSeekComplete(this);
    }
    
    /**
     * Implements every platform callback interface so that one object can be registered for all of
     * them. Each callback resolves the wrapper through the weak reference and calls the matching
     * notifyOn* method.
     */
    private class AndroidMediaPlayerListenerHolder implements
            MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
        /**
         * Callbacks reach the wrapper only through get(), and they do nothing once get() returns
         * null.
         */
        public final WeakReference<AndroidMediaPlayer> mWeakMediaPlayer;

        public AndroidMediaPlayerListenerHolder(AndroidMediaPlayer mediaPlayer) 
        {
            mWeakMediaPlayer = new WeakReference<AndroidMediaPlayer>(mediaPlayer);
        }

		@Override
		public void onPrepared(MediaPlayer mp) 
		{
			Logger.d(TAG, "onPrepared");
			
			// When the reference has been cleared, the prepared event is dropped without a call.
			AndroidMediaPlayer mp2 = mWeakMediaPlayer.get();
            if (mp2 != null)
                mp2.notifyOnPrepared();
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
		{
			Logger.d(TAG, "onVideoSizeChanged");
			
	        AndroidMediaPlayer mp2 = mWeakMediaPlayer.get();
            if (mp2 != null)
                mp2.notifyOnVideoSizeChanged(width, height);
		}

		@Override
		public void onCompletion(MediaPlayer mp) 
		{
			Logger.d(TAG, "onCompletion");
			
	        AndroidMediaPlayer mp2 = mWeakMediaPlayer.get();
            if (mp2 != null)
                mp2.notifyOnCompletion();
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) 
		{
	        // The percent value passes through unchanged. Unlike the other callbacks, neither this
	        // method nor notifyOnBufferingUpdate logs anything.
	        AndroidMediaPlayer mp2 = mWeakMediaPlayer.get();
            if (mp2 != null)
                mp2.notifyOnBufferingUpdate(percent);
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int whatInfo, int extra) 
		{
			Logger.d(TAG, "onInfo");
			
	        AndroidMediaPlayer mp2 = mWeakMediaPlayer.get();
            if (mp2 != null)
                mp2.notifyOnInfo(whatInfo, extra);
            
            // Returns false whether or not a listener was notified, so the platform player always
            // sees the info event as unhandled.
            return false;
		}

		@Override
		public boolean onError(MediaPlayer mp, int whatError, int extra) 
		{
			Logger.d(TAG, "onError");
			
	        AndroidMediaPlayer mp2 = mWeakMediaPlayer.get();
            if (mp2 != null)
            	mp2.notifyOnError(whatError, extra);
            
            // Because false is returned, the platform player also calls its completion listener
            // after an error, so a registered completion listener fires after the error listeners.
            return false;
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) 
		{
			Logger.d(TAG, "onSeekComplete");
			
	        AndroidMediaPlayer mp2 = mWeakMediaPlayer.get();
            if (mp2 != null)
            	mp2.notifyOnSeekComplete();
		}
    }

	/**
	 * The user agent is not passed to the platform player; requests go out with whatever the
	 * platform sends by default.
	 */
	@Override
	public void setHttpUserAgent(String userAgent) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		
	}

	@Override
	public void setUseHardwareDecode(boolean b) {
		
	}

	@Override
	public void setOnScreenShotFinishListener(OnScreenShotFinishListener l) {
		
	}

	@Override
	public void setOnCombineVideoListener(OnCombineVideoListener l) {
		
	}

	@Override
	public void setOnADPlayListener(OnADPlayListener l) {
		
	}

	@Override
	public void setOnPostADPlayListener(OnPostADPlayListener l) {
		
	}

	@Override
	public void setOnPreLoadPlayListener(OnPreLoadPlayListener l) {
		
	}

	@Override
	public void setOnMidADPlayListener(OnMidADPlayListener l) {
		
	}

	@Override
	public void setOnNetworkErrorListener(OnNetworkErrorListener l) {
		
	}

	@Override
	public void setOnCurrentPositionUpdateListener(
			 OnCurrentPositionUpdateListener l) {
		
	}

	@Override
	public void setOnLodingStatusListener(OnLoadingStatusListener l) {
		
	}

	@Override
	public void setmOnLodingStatusListenerNoTrack(
			OnLoadingStatusListenerNoTrack mOnLodingStatusListenerNoTrack) {
		
	}

	@Override
	public void setOnADCountListener(OnADCountListener l) {
		
	}

	@Override
	public void setOnNetworkSpeedListener(OnNetworkSpeedListener l) {
		
	}

	@Override
	public void setOnNetworkSpeedPerMinute(OnNetworkSpeedPerMinute l) {
		
	}

	@Override
	public void setOnBufferPercentUpdateListener(
			OnBufferPercentUpdateListener l) {
		
	}

	@Override
	public void setOnIsInitialListener(OnIsInitialListener l) {
		
	}

	@Override
	public void setOnRealVideoStartListener(OnRealVideoStartListener l) {
		
	}

	@Override
	public void setOnVideoIndexUpdateListener(OnVideoIndexUpdateListener l) {
		
	}

	@Override
	public void setOnVideoCurrentIndexUpdateListener(
			OnVideoCurrentIndexUpdateListener l) {
		
	}

	@Override
	public void setOnCdnSwitchListener(OnCdnSwitchListener l) {
		
	}

	@Override
	public void setOnVideoRealIpUpdateListener(OnVideoRealIpUpdateListener l) {
		
	}

	@Override
	public void setmOnTimeoutListener(OnTimeoutListener l) {
		
	}

	@Override
	public void setOnHwDecodeErrorListener(OnHwDecodeErrorListener l) {
		
	}

	@Override
	public void setOnConnectDelayListener(OnConnectDelayListener l) {
		
	}

	@Override
	public void setOnHttp302DelayListener(OnHttp302DelayListener l) {
		
	}

	@Override
	public void setOnQualityChangeListener(OnQualityChangeListener l) {
		
	}

	@Override
	public void setOnDropVideoFramesListener(OnDropVideoFramesListener l) {
		
	}

	@Override
	public void setOnCpuUsageListener(OnCpuUsageListener l) {
		
	}

	@Override
	public void setOnRealVideoCompletionListener(
			OnRealVideoCompletionListener l) {
		
	}

	@Override
	public void setOnSliceUpdateListener(OnSliceUpdateListener mOnSliceUpdateListener) {
		
	}

	/**
	 * Changes nothing on the platform player; looping is controlled through setLooping.
	 */
	@Override
	public void setLoopingMode(boolean loopingModel) {
		
	}

	@Override
	public void setOnSubtitleListener(OnSubtitleListener listener) {
		
	}

	/**
	 * The holder is not attached; only setDisplay and setSurface give the platform player a render
	 * target.
	 */
	@Override
	public void setSurfaceHolder(SurfaceHolder holder) {
		
	}

	@Override
	public void releaseSurface() {
		
	}

	@Override
	public void setVideoOrientation(int orientaion)
			throws IllegalStateException {
		
	}

	@Override
	public void changeVideoSize(int width, int height)
			throws IllegalStateException {
		
	}

	@Override
	public void setPreparedFlag(boolean ready) {
		
	}
	
	@Override
	public void setTimeout(int maxTime, int connectTime) {
		
	}

	@Override
	public void addPostADUrl(String url, double currentTime, int openOption,
			boolean needVipTail) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException 
	{
		
	}

	/**
	 * The path is not stored or passed on; only setDataSource gives the platform player a source.
	 */
	@Override
	public void addDataSource(String path, Object adPara) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException 
	{
		
	}

	@Override
	public void setMidADDataSource(String path, Object adPara)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		
	}

	@Override
	public void prepareMidAD() throws IOException, IllegalStateException {
		
	}

	@Override
	public int playBackupAD(String Lpath, int positon) throws IOException,
			IllegalStateException, IllegalArgumentException {
		return 0;
	}

	@Override
	public void setRenderVideo(boolean enable) throws IllegalStateException {
		
	}

	@Override
	public void playMidADConfirm(int index, int falg)
			throws IllegalStateException {
		
	}

	@Override
	public int switchDataSource(String path, Object option) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		// Returns 0 without changing the platform player's current source.
		return 0;
	}

	@Override
	public void skipAd(int index) throws IllegalStateException {
		
	}

	@Override
	public void setEnhanceMode(boolean enhance, float fBrightness,
			float fContrast) {
		
	}

	@Override
	public float getVolume() {
		// Returns 0 whatever was passed to setVolume, because neither volume setter records a
		// value.
		return 0;
	}

	@Override
	public void setNightMode(int isNightMode) {
		
	}

	@Override
	public int cropOneFrame(int id, String path, int isRelt,int frameGetType, int  width, int  height) {
		return 0;
	}

	@Override
	public void setAudioEnhance(boolean enhance) {
		
	}

	@Override
	public int getVideoCode() {
		return 0;
	}

	@Override
	public double getAvgKeyFrameSize() {
		return 0;
	}

	@Override
	public double getAvgVideoBitrate() {
		return 0;
	}

	@Override
	public double getVideoFrameRate() {
		return 0;
	}

	@Override
	public void setPlayRate(int nmode) {
		
	}

	@Override
	public void audioMute(int isAudioMute) {
		
	}

	@Override
	public void setGyroscopeActive(boolean b) {
		
	}

	@Override
	public void setGyroscope(float x, float y, float z, float w) {
		
	}

	@Override
	public void panGuesture(int state, float x, float y) {
		
	}

	@Override
	public void pinchForZoom(int state, float scale) {
		
	}

	@Override
	public void setInterfaceOrientation(int interfaceOrientation) {
		
	}

	@Override
	public void resetPanoramic() {
		
	}

	@Override
	public void switchPlayerMode(int mode, int degree) {
		
	}

	@Override
	public void setPlaySpeed(double playSpeed) {
		
	}

	@Override
	public int screenShotOneFrame(AssetManager assets, String url,
			int timeStamp, int isRelt, int isFull, String filename,
			int fileType, int quality, int frameGetType, int isSaveToLocal) {
		return 0;
	}

	@Override
	public int screenShotMultiFramesBegin(String url, int isRelt,
			int isFull, String filename, long totalFrames,
			long requestFrameStart, int requestFrameNum) {
		return 0;
	}

	@Override
	public int screenShotMultiFramesEnd(int id, int screenshotID,
			long framesPTSStart, long framesPTSEnd, int width, int height,
			int fileType, int quality, String fps, int displayW, int displayH,
			int layoutW, int layoutH) {
		return 0;
	}

	@Override
	public int combineVideoBegin(String outPutPath, int screenshotNum,
			int firstPicPTS, String detailInfo, String logoPath, int lastPicPts,
			int logoX, int logoY, int displayW, int displayH, int fps,
			int bitrate, int audioOnly) {
		return 0;
	}

	@Override
	public int combineVideoEnd() {
		return 0;
	}

	@Override
	public String getPlayerInfoByKey(int key) {
		return "";
	}

	@Override
	public int checkSource(String url) throws IllegalArgumentException {
		return 0;
	}

	@Override
	public void setBinocularMode(boolean binocularMode) {
		
	}

	@Override
	public void setRotationMatrix(int matrixType, float[] rotationMatrix) {
		
	}

	@Override
	public int GetDownloadSpeed(int[] percent) {
		// Returns 0 and leaves the percent array unchanged.
		return 0;
	}

    @Override
	public int setWaterMarkInfo(int id, String imagePath,
			int marginLeft, int marginTop, float alpha,
			float verticalDensity, float horizontalDensity) {
		return 0;
	}

	@Override
	public void closePreloadDataSource(int id) {
	}

	@Override
	public int generateCacheFile(String ccodeUrl, String outPath) {
		return 0;
	}

	@Override
	public void setVideoRendCutMode(int width, float sx, float sy)
			throws IllegalStateException {
		
	}

	@Override
	public void onAdInteract() {
		
	}

	@Override
	public void playPostAD() {
		
	}

	@Override
	public void setLiveSeiGettingMode(boolean b) {
		
	}

	@Override
	public void setAdjectiveSource(String url, Object adPara,
			String backupUrl, Object backupAdPara)
			throws IllegalArgumentException {
		
	}

	@Override
	public void setLaifengTSMode(boolean laifengPlayMode) {
		
	}

	@Override
	public void stopVideoSurface(Surface surface) {
		
	}

	@Override
	public void setPlaybackParam(int key, String value) {
		
	}

	@Override
	public int setVideoVisionIndex(int index) {
		return 0;
	}

	@Override
	public void setPursueVideoFrameType(int type) {
		
	}

	@Override
	public void setOnPrivateInfoListener(com.youku.uplayer.OnInfoListener mOnInfoListener2) {
		
	}

	@Override
	public void setDataSource(String url, Object headers) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		Logger.d(TAG, "setDataSource, path: " + url + ", param: " + headers);
		
		// The headers object reaches only the log line. The URL goes through the one-argument
		// setDataSource, so the prefix check there also applies here.
		setDataSource(url);
	}

	@Override
	public int setVolume(float volume) {
		// Returns 0 without calling mMediaPlayer, unlike the two-channel setVolume, which does set
		// the platform volume.
		return 0;
	}

	@Override
	public void onSeekStart() {
		// Only logs; the matching end of a seek reaches listeners through notifyOnSeekComplete.
		Logger.d(TAG, "onSeekStart");
	}

	@Override
	public int getCurrentRenderType() {
		// Returns a fixed -1, whereas the other value-returning methods above return 0.
		return -1;
	}
}
