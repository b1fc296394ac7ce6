/*
 * Wraps an AliMediaPlayer core behind the IMediaPlayer interface, and forwards almost every call
 * unchanged to the single core instance created in the constructor. The seven standard callbacks
 * (prepared, completion, buffering, video size, info, error, seek complete) take a two-step path.
 * Each setter stores the client's listener in a field and registers one shared inner adapter with
 * the core. When the core calls that adapter, it finds the wrapper through a weak reference and
 * calls the matching notify method, which hands the event to the stored client listener with this
 * wrapper as the source. All other listeners, including the core-specific error and info
 * listeners, go straight to the core without that indirection, and the wrapper keeps a wake lock
 * of its own in setWakeMode.
 */
package com.youku.mediaplayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.youku.player.util.Logger;
import com.youku.uplayer.AliMediaPlayer;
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
 * Holds no playback state beyond the client listeners and the wake lock. Position, duration, video
 * size and volume are read from the core on each call, never cached here.
 */
public class YoukuMediaPlayer implements IMediaPlayer {

	/**
	 * Log tag shared by the wrapper and its inner adapter for every Logger.d call in this class.
	 */
	private static final String TAG = "YoukuMediaPlayer";

	/**
	 * Null until setWakeMode first runs. Each later call replaces it, carrying over whether the
	 * previous lock was held.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Client listeners for the seven standard callbacks. Each stays null until its setter runs,
	 * and a null field makes the matching notify method do nothing. Setters overwrite, so only the
	 * latest listener per callback is kept.
	 */
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangeListener;
	private OnErrorListener mOnErrorListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnInfoListener mOnInfoListener;

	/**
	 * Created once in the constructor and registered with the core by every standard listener
	 * setter, so the core sees this same object for all seven callback kinds.
	 */
	private final YoukuMediaPlayerListenerHolder mInternalListenerAdapter;
	/**
	 * Held only while the constructor creates the core and the adapter; no other method in this
	 * class synchronizes on it.
	 */
	private final Object mInitLock = new Object();

	/**
	 * Assigned once in the constructor and never reassigned in this class. Every delegating method
	 * dereferences it without a null check, and subclasses can reach it directly because it is
	 * protected.
	 */
	protected AliMediaPlayer mMediaPlayer;

	/**
	 * Receives the core's callbacks in the android.media.MediaPlayer listener shapes and relays
	 * each one to the outer wrapper's notify method. The MediaPlayer argument from the core is
	 * ignored, so client listeners always get the wrapper as the source instead.
	 */
	private class YoukuMediaPlayerListenerHolder implements
			MediaPlayer.OnPreparedListener,
			MediaPlayer.OnVideoSizeChangedListener,
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

		/**
		 * Read again on every callback. When get() returns null, the event is logged (except
		 * buffering updates) and then dropped without reaching any client listener.
		 */
		public final WeakReference<YoukuMediaPlayer> mWeakMediaPlayer;

		public YoukuMediaPlayerListenerHolder(YoukuMediaPlayer aMediaPlayer) {
			mWeakMediaPlayer = new WeakReference<YoukuMediaPlayer>(aMediaPlayer);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			Logger.d(TAG, "onPrepared");
			// Same pattern in every relay below: log, resolve the wrapper, and forward only if it
			// is still reachable.
			YoukuMediaPlayer player = mWeakMediaPlayer.get();
			if (player != null) {
				player.notifyOnPrepared();
			}
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Logger.d(TAG, "onVideoSizeChanged");
			YoukuMediaPlayer player = mWeakMediaPlayer.get();
			if (player != null) {
				player.notifyOnVideoSizeChanged(width, height);
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			Logger.d(TAG, "onCompletion");
			YoukuMediaPlayer player = mWeakMediaPlayer.get();
			if (player != null) {
				player.notifyOnCompletion();
			}
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// The only relay without a log line, so buffering updates leave no trace in the log.
			YoukuMediaPlayer player = mWeakMediaPlayer.get();
			if (player != null) {
				player.notifyOnBufferingUpdate(percent);
			}
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Logger.d(TAG, "onInfo");
			YoukuMediaPlayer player = mWeakMediaPlayer.get();
			if (player != null) {
				player.notifyOnInfo(what, extra);
			}
			// Fixed at false whatever the client listener does. notifyOnInfo ignores any value the
			// client listener returns, so the core always receives false from this adapter.
			return false;
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Logger.d(TAG, "onError");
			YoukuMediaPlayer player = mWeakMediaPlayer.get();
			if (player != null) {
				player.notifyOnError(what, extra);
			}
			// Also fixed at false, so the client error listener has no way to pass a handled or
			// unhandled result back to the core.
			return false;
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Logger.d(TAG, "onSeekComplete");
			YoukuMediaPlayer player = mWeakMediaPlayer.get();
			if (player != null) {
				player.notifyOnSeekComplete();
			}
		}
	}

	/**
	 * Creates the core eagerly, so every other method can rely on mMediaPlayer being set. The
	 * adapter gets this during construction, but it only leaves the object when a listener setter
	 * registers it, so no core callback can reach it before the constructor ends.
	 */
	public YoukuMediaPlayer(Context context) {
		Logger.d(TAG, "new YoukuMediaPlayer");
		synchronized (mInitLock) {
			mMediaPlayer = new AliMediaPlayer();
			mInternalListenerAdapter = new YoukuMediaPlayerListenerHolder(this);
		}
	}

	@Override
	public int checkSource(String path) throws java.lang.IllegalArgumentException {
		// Returns the core's int result unchanged; this class attaches no meaning to it.
		return mMediaPlayer.checkSource(path);

	}

	@Override
	public void setAdjectiveSource(String bitrate, Object obj, String url,
			Object obj1) throws IllegalArgumentException {
		mMediaPlayer.setAdjectiveSource(bitrate, obj, url, obj1);
	}

	@Override
	public void skipAd(int type) throws IllegalStateException {
		mMediaPlayer.skipAd(type);
	}

	@Override
	public void setDataSource(String path) throws IOException,
			IllegalArgumentException, IllegalStateException, SecurityException {
		Logger.d(TAG, "setDataSource: " + path);
		// Forwards to the core's two-argument setDataSource with an empty string as the headers
		// argument. setDataSource(String, Object) near the end passes the caller's headers object
		// instead. Both overloads log the path first.
		mMediaPlayer.setDataSource(path, "");
	}

	/**
	 * Prepares the player for playback, synchronously.
	 * 
	 * After setting the datasource and the display surface, you need to either
	 * call prepare() or prepareAsync(). For streams, you should call
	 * prepareAsync(), which returns immediately, rather than blocking until
	 * enough data has been buffered.
	 * 
	 */
	@Override
	public void prepare() throws IllegalStateException {
		Logger.d(TAG, "prepare");
		// An IOException from the core player is wrapped in an IllegalStateException, so prepare()
		// does not return normally after that failure. IllegalStateException is not caught and still
		// reaches the caller.
		try {
			mMediaPlayer.prepare();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Prepares the player for playback, asynchronously.
	 * 
	 * After setting the datasource and the display surface, you need to either
	 * call prepare() or prepareAsync(). For streams, you should call
	 * prepareAsync(), which returns immediately, rather than blocking until
	 * enough data has been buffered.
	 */
	@Override
	public void prepareAsync() throws IllegalStateException {
		Logger.d(TAG, "prepareAsync");
		// Returns without waiting on the core. Any later prepared callback reaches the client only
		// if setOnPreparedListener has already registered the adapter, so listeners should be set
		// before this call.
		mMediaPlayer.prepareAsync();
	}

	/**
	 * Starts or resumes playback. If playback had previously been paused,
	 * playback will continue from where it was paused. If playback had been
	 * stopped, or never started before, playback will start at the beginning.
	 */
	@Override
	public void start() throws IllegalStateException {
		Logger.d(TAG, "start");
		mMediaPlayer.start();
	}

	@Override
	public void stop() throws IllegalStateException {
		Logger.d(TAG, "stop");
		// Unlike prepare, nothing is wrapped here. Any exception from the core's stop reaches the
		// caller as thrown.
		mMediaPlayer.stop();
	}

	@Override
	public void pause() throws IllegalStateException {
		Logger.d(TAG, "pause");
		mMediaPlayer.pause();
	}

	/**
	 * Releases resources associated with this MediaPlayer object. It is
	 * considered good practice to call this method when you're done using the
	 * MediaPlayer. In particular, whenever an Activity of an application is
	 * paused (its onPause() method is called), or stopped (its onStop() method
	 * is called), this method should be invoked to release the MediaPlayer
	 * object, unless the application has a special need to keep the object
	 * around. In addition to unnecessary resources (such as memory and
	 * instances of codecs) being held, failure to call this method immediately
	 * if a MediaPlayer object is no longer needed may also lead to continuous
	 * battery consumption for mobile devices, and playback failure for other
	 * applications if no multiple instances of the same codec are supported on
	 * a device. Even if multiple instances of the same codec are supported,
	 * some performance degradation may be expected when unnecessary multiple
	 * instances are used at the same time.
	 */
	@Override
	public void release() {
		Logger.d(TAG, "release");
		// Forwards only to the core. The client listener fields and the adapter stay as they were,
		// and mMediaPlayer still points at the released core.
		mMediaPlayer.release();
	}

	/**
	 * Resets the MediaPlayer to its uninitialized state. After calling this
	 * method, you will have to initialize it again by setting the data source
	 * and calling prepare().
	 */
	@Override
	public void reset() {
		Logger.d(TAG, "reset");
		// The client listeners held in this wrapper are not cleared. After a reset followed by a
		// new setDataSource and prepare, the same callbacks are still stored here.
		mMediaPlayer.reset();
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		Logger.d(TAG, "setDisplay");
		// This wrapper does not record which of setDisplay, setSurface or setSurfaceHolder was
		// called last. Each goes straight to its own core method.
		mMediaPlayer.setDisplay(sh);
	}

	@Override
	public void setSurface(Surface surface) {
		Logger.d(TAG, "setSurface");
		mMediaPlayer.setSurface(surface);
	}

	/**
	 * Gets the current playback position.
	 * 
	 * @return the current position in milliseconds
	 */
	@Override
	public int getCurrentPosition() {
		// Not logged, unlike isPlaying and the size getters, and asked of the core on every call.
		return mMediaPlayer.getCurrentPosition();
	}

	/**
	 * Checks whether the YoukuMediaPlayer is playing.
	 * 
	 * @return true if currently playing, false otherwise
	 */
	@Override
	public boolean isPlaying() {
		Logger.d(TAG, "isPlaying");
		return mMediaPlayer.isPlaying();
	}

	/**
	 * Sets the audio stream type for this MediaPlayer. See
	 * {@link android.media.AudioManager} for a list of stream types. Must call this method
	 * before prepare() or prepareAsync() in order for the target stream type to
	 * become effective thereafter.
	 * 
	 * @param streamtype
	 *            the audio stream type
	 * @see android.media.AudioManager
	 */
	@Override
	public void setAudioStreamType(int streamtype) {
		Logger.d(TAG, "setAudioStreamType");
		mMediaPlayer.setAudioStreamType(streamtype);
	}

	/**
	 * Control whether we should use the attached SurfaceHolder to keep the
	 * screen on while video playback is occurring. This is the preferred method
	 * over {@link #setWakeMode} where possible, since it doesn't require that
	 * the application have permission for low-level wake lock access.
	 * 
	 * @param screenOn
	 *            Supply true to keep the screen on, false to allow it to turn
	 *            off.
	 */
	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		Logger.d(TAG, "setScreenOnWhilePlaying");
		mMediaPlayer.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public int getVideoWidth() {
		Logger.d(TAG, "getVideoWidth");
		// Returns the core's current value. notifyOnVideoSizeChanged does not keep the size it
		// relays, so there is no local copy to read instead.
		return mMediaPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		Logger.d(TAG, "getVideoHeight");
		return mMediaPlayer.getVideoHeight();
	}

	@Override
	public int getDuration() {
		// Not cached; each call asks the core.
		return mMediaPlayer.getDuration();
	}

	/**
	 * Seeks to specified time position.
	 * 
	 * @param msec
	 *            the offset in milliseconds from the start to seek to
	 */
	@Override
	public void seekTo(int msec) throws IllegalStateException {
		Logger.d(TAG, "seekTo: " + msec);
		// Seek completion reaches the client through the adapter's onSeekComplete relay only if
		// setOnSeekCompleteListener ran first. onSeekStart near the end is a separate forward and
		// is not called from here.
		mMediaPlayer.seekTo(msec);
	}

	@Override
	public boolean isLooping() {
		// isLooping and setLooping use the core's own looping calls. setLoopingMode further down
		// is a different core entry point, and this wrapper does not keep the two in step.
		return mMediaPlayer.isLooping();
	}

	@Override
	public void setLooping(boolean looping) {
		mMediaPlayer.setLooping(looping);
	}

	/**
	 * Example: setVolume(0.3f, 0.8f) sends only 0.3f to the core's single-value setVolume. The int
	 * that call returns, which setVolume(float) passes back to its caller, is dropped here.
	 */
	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		// Stereo is not supported; only the left volume is applied
		mMediaPlayer.setVolume(leftVolume);
	}

	/**
	 * Swaps any existing wake lock for a new one with the given mode and keeps its held state
	 * across the swap.
	 */
	@Override
	public void setWakeMode(Context context, int mode) {
		// Records whether the old lock was held so that the replacement can be put into the same
		// state.
		boolean washeld = false;
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				washeld = true;
				// The release has to happen while the field still refers to the old lock. Once the
				// field is replaced, this class has no reference left to release it with.
				mWakeLock.release();
			}
			mWakeLock = null;
		}

		// The Context is used only here to reach PowerManager and is not stored.
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE is ORed into the caller's flags, so every lock made here carries it.
		// For example, mode PowerManager.SCREEN_DIM_WAKE_LOCK becomes SCREEN_DIM_WAKE_LOCK |
		// ON_AFTER_RELEASE. The class name serves as the lock's tag.
		mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE,
				YoukuMediaPlayer.class.getName());
		// Without reference counting, one release() cancels any number of acquire() calls, so
		// repeated acquires need no matching releases.
		mWakeLock.setReferenceCounted(false);
		// Only a lock that was held before the swap is acquired again. If there was no lock, or it
		// was not held, the new lock starts released. Example: a held PARTIAL_WAKE_LOCK switched
		// to SCREEN_DIM_WAKE_LOCK leaves the new screen-dim lock held.
		if (washeld) {
			mWakeLock.acquire();
		}
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		Logger.d(TAG, "setOnPreparedListener");
		// Stores the client listener, then registers the shared adapter with the core again. A
		// null listener still registers the adapter, and notifyOnPrepared then finds the field
		// null and does nothing. The other six standard setters below follow the same steps.
		mOnPreparedListener = listener;
		mMediaPlayer.setOnPreparedListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		Logger.d(TAG, "setOnCompletionListener");
		mOnCompletionListener = listener;
		mMediaPlayer.setOnCompletionListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		Logger.d(TAG, "setOnBufferingUpdateListener");
		mOnBufferingUpdateListener = listener;
		mMediaPlayer.setOnBufferingUpdateListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		Logger.d(TAG, "setOnSeekCompleteListener");
		mOnSeekCompleteListener = listener;
		mMediaPlayer.setOnSeekCompleteListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		Logger.d(TAG, "setOnVideoSizeChangedListener");
		mOnVideoSizeChangeListener = listener;
		mMediaPlayer.setOnVideoSizeChangedListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		Logger.d(TAG, "setOnErrorListener");
		mOnErrorListener = listener;
		// The core gets the adapter, not the client listener, so the client sees this wrapper as
		// the source and never the core itself.
		mMediaPlayer.setOnErrorListener(mInternalListenerAdapter);
	}

	@Override
	public void setOnErrorListener(
			com.youku.uplayer.OnErrorListener onErrorListener) {
		// Hands the core-specific listener directly to the core. It is not routed through the
		// adapter, and mOnErrorListener is left unchanged.
		mMediaPlayer.setOnErrorListener(onErrorListener);
	}

	@Override
	public void setOnCoreMsgListener(
			OnCoreMsgListener onCoreMsgListener) {
		// Passed straight to the core; no field here records it.
		mMediaPlayer.setOnCoreMsgListener(onCoreMsgListener);
	}

	@Override
	public void setOnPrivateInfoListener(
			com.youku.uplayer.OnInfoListener onInfoListener) {
		// Despite the name, this calls the core's setOnInfoListener with the core-specific
		// listener type. It bypasses the adapter and leaves mOnInfoListener unchanged, while
		// setOnInfoListener below registers the adapter through the same core method name.
		mMediaPlayer.setOnInfoListener(onInfoListener);
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		Logger.d(TAG, "setOnInfoListener");
		mOnInfoListener = listener;
		mMediaPlayer.setOnInfoListener(mInternalListenerAdapter);
	}

	@Override
	public int setColorBlindType(int type, int detail) {
		// This and the next few int-returning methods hand back the core's result unchanged and
		// check nothing themselves.
		return mMediaPlayer.setColorBlindType(type, detail);
	}

	@Override
	public int startDetectImage(int type, int mode) {
		return mMediaPlayer.startDetectImage(type, mode);
	}

	@Override
	public int stopDetectImage() {
		return mMediaPlayer.stopDetectImage();
	}

	@Override
	public int setTcConfigParam(int bitrate) {
		return mMediaPlayer.setTcConfigParam(bitrate);
	}

	@Override
	public int setBlueToothMode(int mode) {
		return mMediaPlayer.setBlueToothMode(mode);
	}

	/** internal method used to call mOnPreparedListener.onPrepared */
	protected final void notifyOnPrepared() {
		// Called from the adapter's onPrepared relay. The client receives this wrapper, not the
		// core. The notify methods are final, so subclasses cannot change how events reach
		// clients.
		Logger.d(TAG, "notifyOnPrepared");
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(this);
		}
	}

	protected final void notifyOnVideoSizeChanged(int width, int height) {
		Logger.d(TAG, "notifyOnVideoSizeChanged");
		// Width and height are passed on exactly as the core reported them. Nothing here stores
		// them, so getVideoWidth and getVideoHeight still read from the core.
		if (mOnVideoSizeChangeListener != null) {
			mOnVideoSizeChangeListener
					.onVideoSizeChanged(this, width, height);
		}
	}

	protected final void notifyOnCompletion() {
		Logger.d(TAG, "notifyOnCompletion");
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(this);
		}
	}

	protected final void notifyOnBufferingUpdate(int percent) {
		// The only notify method without a log line, matching its silent relay in the adapter. The
		// percent value passes through unchecked.
		if (mOnBufferingUpdateListener != null) {
			mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
		}
	}

	protected final void notifyOnInfo(int type, int extra) {
		Logger.d(TAG, "notifyOnInfo");
		// type and extra are the what and extra values the adapter received from the core,
		// forwarded untouched.
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(this, type, extra);
		}
	}

	protected final void notifyOnError(int type, int extra) {
		Logger.d(TAG, "notifyOnError");
		// Runs the client listener on whatever thread the core used to call the adapter. No notify
		// method here switches threads.
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(this, type, extra);
		}
	}

	protected final void notifyOnSeekComplete() {
		Logger.d(TAG, "notifyOnSeekComplete");
		// No position is passed along. A client that needs the new position has to call
		// getCurrentPosition.
		if (mOnSeekCompleteListener != null) {
			mOnSeekCompleteListener.onSeekComplete(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setHttpUserAgent(java.lang.String)
	 */
	@Override
	public void setHttpUserAgent(String agent) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		// The checked IOException from the core propagates to the caller, unlike prepare, which
		// wraps IOException.
		mMediaPlayer.setHttpUserAgent(agent);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setUseHardwareDecode(boolean)
	 */
	@Override
	public void setUseHardwareDecode(boolean isUse) {
		// Forwarded with no state kept here, so this wrapper cannot report which decode setting is
		// active.
		mMediaPlayer.setUseHardwareDecode(isUse);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnScreenShotFinishListener(com.youku.uplayer.OnScreenShotFinishListener)
	 */
	@Override
	public void setOnScreenShotFinishListener(
			OnScreenShotFinishListener onscreenshotfinishlistener) {
		// From here on, core-specific listeners are handed to the core as given, with no adapter
		// and no stored field. Nothing in this class logs, filters or re-targets their callbacks.
		mMediaPlayer.setOnScreenShotFinishListener(onscreenshotfinishlistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnCombineVideoListener(com.youku.uplayer.OnCombineVideoListener)
	 */
	@Override
	public void setOnCombineVideoListener(
			OnCombineVideoListener oncombinevideolistener) {
		mMediaPlayer.setOnCombineVideoListener(oncombinevideolistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnADPlayListener(com.youku.uplayer.OnADPlayListener)
	 */
	@Override
	public void setOnADPlayListener(OnADPlayListener onadplaylistener) {
		mMediaPlayer.setOnADPlayListener(onadplaylistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnPostADPlayListener(com.youku.uplayer.OnPostADPlayListener)
	 */
	@Override
	public void setOnPostADPlayListener(
			OnPostADPlayListener onpostadplaylistener) {
		mMediaPlayer.setOnPostADPlayListener(onpostadplaylistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnPreLoadPlayListener(com.youku.uplayer.OnPreLoadPlayListener)
	 */
	@Override
	public void setOnPreLoadPlayListener(
			OnPreLoadPlayListener onpreloadplaylistener) {
		mMediaPlayer.setOnPreLoadPlayListener(onpreloadplaylistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnMidADPlayListener(com.youku.uplayer.OnMidADPlayListener)
	 */
	@Override
	public void setOnMidADPlayListener(
			OnMidADPlayListener onmidadplaylistener) {
		mMediaPlayer.setOnMidADPlayListener(onmidadplaylistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnNetworkErrorListener(com.youku.uplayer.OnNetworkErrorListener)
	 */
	@Override
	public void setOnNetworkErrorListener(
			OnNetworkErrorListener networkerrorlistener) {
		mMediaPlayer.setOnNetworkErrorListener(networkerrorlistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnCurrentPositionUpdateListener(com.youku.uplayer.OnCurrentPositionUpdateListener)
	 */
	@Override
	public void setOnCurrentPositionUpdateListener(
			OnCurrentPositionUpdateListener oncurrentpositionupdatelistener) {
		mMediaPlayer
				.setOnCurrentPositionUpdateListener(oncurrentpositionupdatelistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnLodingStatusListener(com.youku.uplayer.OnLoadingStatusListener)
	 */
	@Override
	public void setOnLodingStatusListener(
			OnLoadingStatusListener onloadingstatuslistener) {
		// The method name is spelled exactly as IMediaPlayer declares it. Renaming it here alone
		// would break the @Override and leave the interface method unimplemented. The same holds
		// for setmOnLodingStatusListenerNoTrack and setmOnTimeoutListener.
		mMediaPlayer.setOnLodingStatusListener(onloadingstatuslistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setmOnLodingStatusListenerNoTrack(com.youku.uplayer.OnLoadingStatusListenerNoTrack)
	 */
	@Override
	public void setmOnLodingStatusListenerNoTrack(
			OnLoadingStatusListenerNoTrack onloadingstatuslistenernotrack) {
		mMediaPlayer
				.setmOnLodingStatusListenerNoTrack(onloadingstatuslistenernotrack);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnADCountListener(com.youku.uplayer.OnADCountListener)
	 */
	@Override
	public void setOnADCountListener(OnADCountListener onadcountlistener) {
		mMediaPlayer.setOnADCountListener(onadcountlistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnNetworkSpeedListener(com.youku.uplayer.OnNetworkSpeedListener)
	 */
	@Override
	public void setOnNetworkSpeedListener(
			OnNetworkSpeedListener networkspeedlistener) {
		mMediaPlayer.setOnNetworkSpeedListener(networkspeedlistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnNetworkSpeedPerMinute(com.youku.uplayer.OnNetworkSpeedPerMinute)
	 */
	@Override
	public void setOnNetworkSpeedPerMinute(
			OnNetworkSpeedPerMinute onnetworkspeedperminute) {
		mMediaPlayer.setOnNetworkSpeedPerMinute(onnetworkspeedperminute);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnBufferPercentUpdateListener(com.youku.uplayer.OnBufferPercentUpdateListener)
	 */
	@Override
	public void setOnBufferPercentUpdateListener(
			OnBufferPercentUpdateListener onbufferpercentupdatelistener) {
		mMediaPlayer.setOnBufferPercentUpdateListener(onbufferpercentupdatelistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnIsInitialListener(com.youku.uplayer.OnIsInitialListener)
	 */
	@Override
	public void setOnIsInitialListener(OnIsInitialListener onisinitiallistener) {
		mMediaPlayer.setOnIsInitialListener(onisinitiallistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnRealVideoStartListener(com.youku.uplayer.OnRealVideoStartListener)
	 */
	@Override
	public void setOnRealVideoStartListener(
			OnRealVideoStartListener onrealvideostartlistener) {
		mMediaPlayer.setOnRealVideoStartListener(onrealvideostartlistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnVideoIndexUpdateListener(com.youku.uplayer.OnVideoIndexUpdateListener)
	 */
	@Override
	public void setOnVideoIndexUpdateListener(
			OnVideoIndexUpdateListener onvideoindexupdatelistener) {
		mMediaPlayer.setOnVideoIndexUpdateListener(onvideoindexupdatelistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnVideoCurrentIndexUpdateListener(com.youku.uplayer.OnVideoCurrentIndexUpdateListener)
	 */
	@Override
	public void setOnVideoCurrentIndexUpdateListener(
			OnVideoCurrentIndexUpdateListener onvideocurrentindexupdatelistener) {
		mMediaPlayer
				.setOnVideoCurrentIndexUpdateListener(onvideocurrentindexupdatelistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnCdnSwitchListener(com.youku.uplayer.OnCdnSwitchListener)
	 */
	@Override
	public void setOnCdnSwitchListener(OnCdnSwitchListener onCdnSwitchListener) {
		mMediaPlayer.setOnCdnSwitchListener(onCdnSwitchListener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnVideoRealIpUpdateListener(com.youku.uplayer.OnVideoRealIpUpdateListener)
	 */
	@Override
	public void setOnVideoRealIpUpdateListener(
			OnVideoRealIpUpdateListener onvideorealipupdatelistener) {
		mMediaPlayer.setOnVideoRealIpUpdateListener(onvideorealipupdatelistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setmOnTimeoutListener(com.youku.uplayer.OnTimeoutListener)
	 */
	@Override
	public void setmOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
		mMediaPlayer.setmOnTimeoutListener(onTimeoutListener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnHwDecodeErrorListener(com.youku.uplayer.OnHwDecodeErrorListener)
	 */
	@Override
	public void setOnHwDecodeErrorListener(
			OnHwDecodeErrorListener onnwdecodeerrorlistener) {
		mMediaPlayer.setOnHwDecodeErrorListener(onnwdecodeerrorlistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnConnectDelayListener(com.youku.uplayer.OnConnectDelayListener)
	 */
	@Override
	public void setOnConnectDelayListener(
			OnConnectDelayListener onconnectdelaylistener) {
		mMediaPlayer.setOnConnectDelayListener(onconnectdelaylistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnHttp302DelayListener(com.youku.uplayer.OnHttp302DelayListener)
	 */
	@Override
	public void setOnHttp302DelayListener(
			OnHttp302DelayListener onhttp302delaylistener) {
		mMediaPlayer.setOnHttp302DelayListener(onhttp302delaylistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnQualityChangeListener(com.youku.uplayer.OnQualityChangeListener)
	 */
	@Override
	public void setOnQualityChangeListener(
			OnQualityChangeListener onqualitychangelistener) {
		mMediaPlayer.setOnQualityChangeListener(onqualitychangelistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnDropVideoFramesListener(com.youku.uplayer.OnDropVideoFramesListener)
	 */
	@Override
	public void setOnDropVideoFramesListener(
			OnDropVideoFramesListener ondropvideoframeslistener) {
		mMediaPlayer.setOnDropVideoFramesListener(ondropvideoframeslistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnCpuUsageListener(com.youku.uplayer.OnCpuUsageListener)
	 */
	@Override
	public void setOnCpuUsageListener(OnCpuUsageListener oncpuusagelistener) {
		mMediaPlayer.setOnCpuUsageListener(oncpuusagelistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnRealVideoCompletionListener(com.youku.uplayer.OnRealVideoCompletionListener)
	 */
	@Override
	public void setOnRealVideoCompletionListener(
			OnRealVideoCompletionListener onrealvideocompletionlistener) {
		mMediaPlayer.setOnRealVideoCompletionListener(onrealvideocompletionlistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnSliceUpdateListener(com.youku.uplayer.OnSliceUpdateListener)
	 */
	@Override
	public void setOnSliceUpdateListener(
			OnSliceUpdateListener onsliceupdatelistener) {
		mMediaPlayer.setOnSliceUpdateListener(onsliceupdatelistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setLoopingMode(boolean)
	 */
	@Override
	public void setLoopingMode(boolean islooping) {
		mMediaPlayer.setLoopingMode(islooping);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setOnSubtitleListener(com.youku.uplayer.OnSubtitleListener)
	 */
	@Override
	public void setOnSubtitleListener(OnSubtitleListener onsubtitlelistener) {
		mMediaPlayer.setOnSubtitleListener(onsubtitlelistener);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setSurfaceHolder(android.view.SurfaceHolder)
	 */
	@Override
	public void setSurfaceHolder(SurfaceHolder surfaceholder) {
		// This wrapper never holds a Surface or SurfaceHolder itself, so setSurfaceHolder and
		// releaseSurface below act only through the core.
		mMediaPlayer.setSurfaceHolder(surfaceholder);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#releaseSurface()
	 */
	@Override
	public void releaseSurface() {
		mMediaPlayer.releaseSurface();
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setVideoOrientation(int)
	 */
	@Override
	public void setVideoOrientation(int angle) throws IllegalStateException {
		mMediaPlayer.setVideoOrientation(angle);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#changeVideoSize(int, int)
	 */
	@Override
	public void changeVideoSize(int w, int h) throws IllegalStateException {
		mMediaPlayer.changeVideoSize(w, h);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setPreparedFlag(boolean)
	 */
	@Override
	public void setPreparedFlag(boolean flag) {
		// Sets the core's flag directly. In this class it neither fires nor suppresses the
		// adapter's prepared relay.
		mMediaPlayer.setPreparedFlag(flag);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setTimeout(int, int)
	 */
	@Override
	public void setTimeout(int connectTimeout, int readTimeout) {
		// Both values go to the core in the order given, connect first and then read. No unit or
		// range is enforced here.
		mMediaPlayer.setTimeout(connectTimeout, readTimeout);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#addPostADUrl(java.lang.String, double, int, boolean)
	 */
	@Override
	public void addPostADUrl(String path, double duration, int encryped,
			boolean noSkipPostAD) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		// All four arguments pass through untouched. A checked IOException from the core
		// propagates, as it does for the source methods below.
		mMediaPlayer.addPostADUrl(path, duration, encryped, noSkipPostAD);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#addDataSource(java.lang.String, java.lang.Object)
	 */
	@Override
	public void addDataSource(String path, Object headers) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		// Unlike setDataSource(String), the headers object here comes from the caller rather than
		// being an empty string.
		mMediaPlayer.addDataSource(path, headers);
	}
	
	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setMidADDataSource(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setMidADDataSource(String path, Object headers)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		mMediaPlayer
				.setMidADDataSource(path, headers);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#prepareMidAD()
	 */
	@Override
	public void prepareMidAD() throws IOException, IllegalStateException {
		// Unlike prepare(), an IOException here is not wrapped; it reaches the caller as a checked
		// exception.
		mMediaPlayer.prepareMidAD();
	}
	
	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#playBackupAD(java.lang.String, int)
	 */
	@Override
	public int playBackupAD(String path, int eventType) throws IOException,
			IllegalStateException, IllegalArgumentException {
		return mMediaPlayer.playBackupAD(path, eventType);
	}
	
	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setRenderVideo(boolean)
	 */
	@Override
	public void setRenderVideo(boolean isRenderVideo)
			throws IllegalStateException {
		mMediaPlayer.setRenderVideo(isRenderVideo);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#playMidADConfirm(int, int)
	 */
	@Override
	public void playMidADConfirm(int isPlay, int adInterval)
			throws IllegalStateException {
		mMediaPlayer.playMidADConfirm(isPlay, adInterval);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#switchDataSource(java.lang.String, java.lang.Object)
	 */
	@Override
	public int switchDataSource(String path, Object headers) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		// Returns the core's int result. Client listeners and the adapter registration in this
		// wrapper stay in place across the switch.
		return mMediaPlayer
				.switchDataSource(path, headers);
	}
	
	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setEnhanceMode(boolean, float, float)
	 */
	@Override
	public void setEnhanceMode(boolean _on, float factor, float weight) {
		mMediaPlayer.setEnhanceMode(_on, factor, weight);
	}
	
	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#getVolume()
	 */
	@Override
	public float getVolume() {
		// Reads the volume back from the core; this wrapper stores no copy of what was last set.
		return mMediaPlayer.getVolume();
	}
	
	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setNightMode(int)
	 */
	@Override
	public void setNightMode(int nightMode) {
		mMediaPlayer.setNightMode(nightMode);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#cropOneFrame(int, java.lang.String, int, int, int, int)
	 */
	@Override
	public int cropOneFrame(int displayMode, String filename, int width,
			int height, int x, int y) {
		// The six arguments are forwarded in their declared order, and the int result is the
		// core's.
		return mMediaPlayer.cropOneFrame(displayMode, filename, width, height, x, y);
	}

	/* (non-Javadoc)
	 * @see com.youku.mediaplayer.IMediaPlayer#setAudioEnhance(boolean)
	 */
	@Override
	public void setAudioEnhance(boolean _on) {
		mMediaPlayer.setAudioEnhance(_on);
	}
	
	@Override
	public int getVideoCode(){
		// These stream statistics are read from the core on every call; none are cached here.
		return mMediaPlayer.getVideoCode();
	}
	@Override
	public double getAvgKeyFrameSize(){
		return mMediaPlayer.getAvgKeyFrameSize();
	}
	@Override
	public double getAvgVideoBitrate(){
		return mMediaPlayer.getAvgVideoBitrate();
	}
	@Override
	public double getVideoFrameRate(){
		return mMediaPlayer.getVideoFrameRate();
	}
	
	@Override
	public void setPlayRate(int playRate) {
		// setPlayRate takes an int and setPlaySpeed further down takes a double. They call
		// different core methods, and this wrapper does not relate the two.
		mMediaPlayer.setPlayRate(playRate);
	}

	@Override
	public void audioMute(int mute) {
		// Takes an int rather than a boolean and forwards it as is. The volume set through
		// setVolume is not changed here.
		mMediaPlayer.audioMute(mute);
	}
	
	@Override
	public void setGyroscopeActive(boolean isActive) {
		// setGyroscopeActive and setGyroscope are independent forwards. This wrapper neither
		// checks activity before passing values nor keeps the last values.
		mMediaPlayer.setGyroscopeActive(isActive);
	}

	@Override
	public void setGyroscope(float x,float y,float z,float q) {
		mMediaPlayer.setGyroscope(x,y,z,q);
	}
	
	@Override
	public void panGuesture(int dir , float x , float y){
		mMediaPlayer.panGuesture(dir,x,y);
	}

	@Override
	public void pinchForZoom(int dir , float scale){
		mMediaPlayer.pinchForZoom(dir,scale);
	}

	@Override
	public void setInterfaceOrientation(int orientation){
		mMediaPlayer.setInterfaceOrientation(orientation);
	}

	@Override
	public void resetPanoramic() {
		mMediaPlayer.resetPanoramic();
	}

	@Override
	public void switchPlayerMode(int mode, int degree) {
		mMediaPlayer.switchPlayerMode(mode, degree);
	}

	@Override
	public void setPlaySpeed(double playSpeed) {
		mMediaPlayer.setPlaySpeed(playSpeed);
	}

	@Override
	public int screenShotOneFrame(AssetManager assetmanager, String filename,
			int centerX, int centerY, int fov, String watermarkPath, int x,
			int y, int width, int height) {
		// All ten arguments, including the AssetManager, reach the core in declared order, and the
		// int result is the core's.
		return mMediaPlayer.screenShotOneFrame(assetmanager, filename, centerX, centerY, fov, watermarkPath, x, y, width, height);
	}

	@Override
	public int screenShotMultiFramesBegin(String filename, int frameRate,
			int frameCount, String watermarkPath, long allocSize, long freeSize, int immediate) {
		// This wrapper does not track whether a multi-frame capture has begun. Pairing
		// screenShotMultiFramesBegin with screenShotMultiFramesEnd is left to the caller.
		return mMediaPlayer.screenShotMultiFramesBegin(filename, frameRate, frameCount, watermarkPath, allocSize, freeSize, immediate);
	}

	@Override
	public int screenShotMultiFramesEnd(int frameRate, int frameCount,
			long allocSize, long freeSize, int x, int y, int width, int height,
			String outputPath, int fps, int quality, int videoCircleRate, int audioCircleRate) {
		return mMediaPlayer.screenShotMultiFramesEnd(frameRate, frameCount, allocSize, freeSize, x, y,
				width, height, outputPath, fps, quality, videoCircleRate, audioCircleRate);
	}

	@Override
	public int combineVideoBegin(String filename, int frameCount,
			int frameRate, String format, String path, int x, int y, int width,
			int height, int fps, int quality, int videoCircleRate, int audioCircleRate) {
		// As with the multi-frame capture, nothing here records a pending combineVideoBegin. The
		// caller must pair it with combineVideoEnd.
		return mMediaPlayer.combineVideoBegin(filename, frameCount, frameRate, format, path, x, y,
				width, height, fps, quality, videoCircleRate, audioCircleRate);
	}

	@Override
	public int combineVideoEnd() {
		return mMediaPlayer.combineVideoEnd();
	}

	@Override
	public void setBinocularMode(boolean binocular) {
		mMediaPlayer.setBinocularMode(binocular);

	}

	@Override
	public int setWaterMarkInfo(int format, String watermark, int color,
			int normalizeFactor, float x, float y, float scale) {
		return mMediaPlayer.setWaterMarkInfo(format,watermark,color,normalizeFactor,x,y,scale);
	}

	@Override
	public void setRotationMatrix(int format,float[] matrix){
		// Passes the caller's array reference, so any writes the core makes to it land in the
		// caller's array.
		mMediaPlayer.setRotationMatrix(format,matrix);
	}
	@Override
	public void closePreloadDataSource(int index) {
		mMediaPlayer.closePreloadDataSource(index);

	}

	@Override
	public int generateCacheFile(String path, String indexId) {
		return mMediaPlayer.generateCacheFile(path, indexId);
	}

	@Override
	public void setVideoRendCutMode(int cutMode, float x, float y)
			throws IllegalStateException {
		mMediaPlayer.setVideoRendCutMode(cutMode, x, y);

	}

	@Override
	public int getCurrentRenderType() {
		return mMediaPlayer.getCurrentRenderType();
	}

	@Override
	public String getPlayerInfoByKey(int ket) {
		// ket is forwarded as the key unchanged, and the String comes back exactly as the core
		// returns it.
		return mMediaPlayer.getPlayerInfoByKey(ket);
	}

	@Override
	public void onAdInteract() {
		mMediaPlayer.onAdInteract();
	}

	@Override
	public void playPostAD() {
		mMediaPlayer.playPostAD();
	}

	@Override
	public void setLiveSeiGettingMode(boolean enable) {
		mMediaPlayer.setLiveSeiGettingMode(enable);
	}

	@Override
	public void setLaifengTSMode(boolean isLaifeng) {
		mMediaPlayer.setLaifengTSMode(isLaifeng);
	}

	@Override
	public void stopVideoSurface(Surface surface) {
		mMediaPlayer.stopVideoSurface(surface);
	}

	@Override
	public void setPlaybackParam(int paramName, String param) {
		mMediaPlayer.setPlaybackParam(paramName, param);
	}

	@Override
	public int GetDownloadSpeed(int[] speeds) {
		// Passes the caller's array reference, so values the core writes into speeds are visible
		// to the caller after the call.
		return mMediaPlayer.GetDownloadSpeed(speeds);
	}

	@Override
	public int setVideoVisionIndex(int visionIndex) {
		return mMediaPlayer.setVideoVisionIndex(visionIndex);
	}

	public void setDomainAfterNetChanged(String domain) {
		mMediaPlayer.setDomainAfterNetChanged(domain);
	}

	@Override
	public void setPursueVideoFrameType(int videoFrameType) {
		mMediaPlayer.setPursueVideoFrameType(videoFrameType);
	}
	@Override
	public void setDataSource(String path, Object headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException{
		// Logs the path the same way setDataSource(String) does, then hands the caller's headers
		// object to the core untouched.
		Logger.d(TAG, "setDataSource: " + path);
		mMediaPlayer.setDataSource(path, headers);
	}

	@Override
	public int setVolume(float volume) {
		// Returns the core's int result, which the two-argument setVolume above discards.
		return mMediaPlayer.setVolume(volume);
	}

	@Override
	public void onSeekStart() {
		// Only forwards to the core. seekTo does not call it, so a caller that wants both must
		// call each.
		mMediaPlayer.onSeekStart();
	}
}
