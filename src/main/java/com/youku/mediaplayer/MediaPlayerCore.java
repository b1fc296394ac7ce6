/*
 * Presents a pluggable player core as a platform MediaPlayer, so code written against MediaPlayer
 * can drive a YoukuMediaPlayer or AndroidMediaPlayer chosen at construction. The constructor picks
 * the core from PlayerType and stores it in a single field that every routed method reads.
 * Playback control, surface, volume and query calls are passed straight through, and queries fall
 * back to fixed values such as 0, false or -1 when no core is held. The seven standard listener
 * setters store the caller's listener and give the core a small adapter. On each event, that
 * adapter holds this wrapper weakly and calls the listener with the wrapper as the MediaPlayer
 * argument. The many vendor setters and operations with no platform counterpart are forwarded to
 * the core unchanged, with no adapter and no stored copy.
 */
package com.youku.mediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.media.SyncParams;
import android.net.Uri;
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

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Wraps one IMediaPlayer and presents it through the platform MediaPlayer API. Calls this class
 * supports are forwarded to the wrapped player; platform features it does not route throw
 * UnsupportedOperationException instead of quietly doing nothing, except the audio session id,
 * which the platform's own constructor reads and which stays the platform's. Callers that hold this object as
 * a plain MediaPlayer should only use the routed methods.
 */
public class MediaPlayerCore extends MediaPlayer {
    /**
     * Used both by the wrapper and by the static nested adapters, so every log line from this
     * class and from its callbacks carries the same tag.
     */
    private static final String TAG = "MediaPlayerCore";
    /**
     * Starts as null and is assigned only by the constructor's switch. The IJK and EXO branches
     * throw before assigning it. Each forwarder below checks it against null before use and
     * otherwise returns its fallback value or does nothing.
     */
    private IMediaPlayer mCoreMediaPlayer = null;
    /**
     * The caller's platform-style listeners, kept as given. Each is also captured by the adapter
     * built in its setter, and it is that adapter, not this field, that calls the listener when
     * the core reports an event.
     */
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangeListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    /**
     * Filled by setPrivateOnInfoListener and handed to the core as is, with no adapter wrapping
     * it.
     */
    private com.youku.uplayer.OnInfoListener mPrivateOnInfoListener;
    private com.youku.uplayer.OnErrorListener mOnErrorListener2;

    /**
     * The adapters currently registered with the core, one per standard listener kind. Each setter
     * call replaces the stored adapter with a newly built one, and this object keeps a strong
     * reference to whichever adapter is current.
     */
    private MyOnPreparedListener mMyPreparedListener;
    private MyOnCompletionListener mMyCompletionListener;
    private MyOnBufferingUpdateListener mMyBufferingUpdateListener;
    private MyOnSeekCompleteListener mMySeekCompleteListener;
    private MyOnVideoSizeChangedListener mMyVideoSizeChangedListener;
    private MyOnErrorListener mMyErrorListener;
    private MyOnInfoListener mMyInfoListener;

    /**
     * Builds a separate wrapper with the default YOUKU_PLAYER core. As an instance method it has
     * to be called on an existing MediaPlayerCore, and the receiver's own core and listeners are
     * not touched.
     */
    public MediaPlayerCore createPlayer(Context context) {
        PlayerType type = PlayerType.YOUKU_PLAYER;
        return createPlayer(context, type);
    }

    /**
     * Returns a new, independent wrapper built by the public constructor. The receiver is not
     * used, and the result shares no core or listeners with it.
     */
    public MediaPlayerCore createPlayer(Context context, PlayerType type) {
        return new MediaPlayerCore(context, type);
    }

    /**
     * No super(...) call is written, so the platform MediaPlayer no-argument constructor runs
     * first, and a platform player exists before the core is chosen. A null playerType makes the
     * enum switch throw NullPointerException before any core is created.
     */
    public MediaPlayerCore(Context context, PlayerType playerType) {
        Logger.d(TAG, "new MediaPlayerCore");
        // For example, ANDROID_PLAYER yields an AndroidMediaPlayer, which takes no Context.
        // YOUKU_PLAYER and any constant not listed both yield a YoukuMediaPlayer built with the
        // given Context.
        switch (playerType) {
            case YOUKU_PLAYER:
                mCoreMediaPlayer = new YoukuMediaPlayer(context);
                break;
            case ANDROID_PLAYER:
                mCoreMediaPlayer = new AndroidMediaPlayer();
                break;
            // IJK_PLAYER and EXO_PLAYER log an error and end construction with
            // UnsupportedOperationException. No wrapper is returned for them, so callers must
            // catch the exception or avoid those types.
            case IJK_PLAYER:
                Logger.e(TAG, "Do not support IjkPlayer right now");
                throw new UnsupportedOperationException();
            case EXO_PLAYER:
                Logger.e(TAG, "Do not support ExoPlayer right now");
                throw new UnsupportedOperationException();

            // Any PlayerType constant without its own case gets the Youku core, the same as
            // YOUKU_PLAYER.
            default:
                mCoreMediaPlayer = new YoukuMediaPlayer(context);
        }
    }

    /**
     * This is the only one of the platform's setDataSource overloads that is routed to the core.
     * The Uri, FileDescriptor, AssetFileDescriptor and MediaDataSource forms at the end of the
     * class throw instead. Exceptions thrown by the core pass through to the caller unchanged.
     */
    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException,
            IllegalStateException, SecurityException {
        Logger.d(TAG, "setDataSource");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setDataSource(path);
        }
    }

    /**
     * The holder is given to the core only. The platform player created by the implicit super
     * constructor receives no display target from this class.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        Logger.d(TAG, "setDisplay");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setDisplay(sh);
        }
    }

    /**
     * The surface goes to the core only, as with setDisplay. A null surface is passed through
     * unchanged.
     */
    @Override
    public void setSurface(Surface surface) {
        Logger.d(TAG, "setSurface");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setSurface(surface);
        }
    }

    /**
     * Runs the core's blocking prepare. With no core held it returns silently without preparing
     * anything and without throwing.
     */
    @Override
    public void prepare() throws IOException, IllegalStateException {
        Logger.d(TAG, "prepare");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.prepare();
        }
    }

    /**
     * Starts the core's asynchronous prepare. Completion reaches the caller only through the
     * adapter installed by setOnPreparedListener, so that listener should be set before this call
     * if the event must not be missed.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        Logger.d(TAG, "prepareAsync");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.prepareAsync();
        }
    }

    /**
     * Start, stop and pause reach the core only. This class does not start the platform player
     * from the constructor at any point.
     */
    @Override
    public void start() throws IllegalStateException {
        Logger.d(TAG, "start");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.start();
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        Logger.d(TAG, "stop");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.stop();
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        Logger.d(TAG, "pause");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.pause();
        }
    }

    /**
     * The wake mode is applied by the core. The platform player's own wake setting is left as it
     * was.
     */
    @Override
    public void setWakeMode(Context context, int mode) {
        Logger.d(TAG, "setWakeMode");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setWakeMode(context, mode);
        }
    }

    /**
     * The flag goes to the core only. This class keeps no copy of it.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setScreenOnWhilePlaying(screenOn);
        }
    }

    /**
     * Returns the core's width, or 0 when no core is held.
     */
    @Override
    public int getVideoWidth() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getVideoWidth();
        } else {
            return 0;
        }

    }

    /**
     * Returns the core's height, or 0 when no core is held, so a caller computing an aspect ratio
     * must guard against dividing by 0.
     */
    @Override
    public int getVideoHeight() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getVideoHeight();
        } else {
            return 0;
        }

    }

    /**
     * Reports the core's playing state. It is false with no core held, and no state is cached
     * here.
     */
    @Override
    public boolean isPlaying() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Position in milliseconds, passed unchanged. No clamping to the duration and no check of the
     * player state happen here. The core's seek-complete report reaches the caller through the
     * adapter from setOnSeekCompleteListener.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.seekTo(msec);
        }
    }

    /**
     * Millisecond position from the core, or 0 with no core held.
     */
    @Override
    public int getCurrentPosition() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }

    }

    /**
     * Millisecond duration from the core, or 0 with no core held, which a caller cannot tell apart
     * from a core that reports 0.
     */
    @Override
    public int getDuration() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getDuration();
        } else {
            return 0;
        }

    }

    /**
     * The wrapped player and the platform player are released here. The listener fields and
     * adapters stay set on this object after the call.
     */
    @Override
    public void release() {
        // The core is released first, then super.release() frees the platform player. The field
        // still refers to the released core afterwards, so later calls on this object still
        // forward to it.
        Logger.d(TAG, "release");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.release();
        }
        super.release();
    }

    @Override
    public void reset() {
        // Only the core is reset. The platform player's state is not touched, and the stored
        // listeners and adapters remain on this object.
        Logger.d(TAG, "reset");
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.reset();
        }
    }

    /**
     * The stream type is applied by the core only.
     */
    @Override
    public void setAudioStreamType(int streamType) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setAudioStreamType(streamType);
        }
    }

    /**
     * setLooping and isLooping both go to the core, so isLooping reports the core's flag rather
     * than a value cached here. setLoopingMode, further down, is a separate core call.
     */
    @Override
    public void setLooping(boolean looping) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setLooping(looping);
        }
    }

    @Override
    public boolean isLooping() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.isLooping();
        } else {
            return false;
        }
    }

    /**
     * Left and right gains are passed as given. No range check or clamping happens here.
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * The listener is stored even when no core is held. Without a core, though, no adapter is
     * made, so the listener then gets no events. Each call builds a fresh adapter around the new
     * listener, and passing null registers an adapter that drops prepared events.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        Logger.d(TAG, "setOnPreparedListener");
        mOnPreparedListener = listener;

        if (mCoreMediaPlayer != null) {
            mMyPreparedListener = new MyOnPreparedListener(this, mOnPreparedListener);
            mCoreMediaPlayer.setOnPreparedListener(mMyPreparedListener);
        }
    }

    /**
     * Turns the core's prepared callback into the platform one. The wrapper is held only weakly,
     * so this adapter does not keep it reachable. If the wrapper has been collected, or the
     * listener is null, the event is dropped.
     */
    private static final class MyOnPreparedListener implements IMediaPlayer.OnPreparedListener {
        private WeakReference<MediaPlayerCore> mWeakPlayer;
        private OnPreparedListener listener;

        public MyOnPreparedListener(MediaPlayerCore player, OnPreparedListener listener) {
            mWeakPlayer = new WeakReference<MediaPlayerCore>(player);
            this.listener = listener;
        }

        @Override
        public void onPrepared(IMediaPlayer mp) {
            Logger.d(TAG, "onPrepared");
            MediaPlayerCore core = mWeakPlayer.get();
            if (core != null) {
                if (listener != null) {
                    listener.onPrepared(core);
                }
            }
        }
    }

    /**
     * Follows the same pattern as setOnPreparedListener: store the listener, wrap it in a new
     * adapter, and register that adapter with the core. Null is stored and wrapped too.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        Logger.d(TAG, "setOnCompletionListener");
        mOnCompletionListener = listener;

        if (mCoreMediaPlayer != null) {
            mMyCompletionListener = new MyOnCompletionListener(this, mOnCompletionListener);
            mCoreMediaPlayer.setOnCompletionListener(mMyCompletionListener);
        }
    }

    /**
     * Completion adapter. It logs only while the wrapper is still reachable, then calls the
     * listener with the wrapper in place of the core.
     */
    private static final class MyOnCompletionListener implements IMediaPlayer.OnCompletionListener {
        private WeakReference<MediaPlayerCore> mWeakPlayer;
        private OnCompletionListener listener;

        public MyOnCompletionListener(MediaPlayerCore player, OnCompletionListener listener) {
            mWeakPlayer = new WeakReference<MediaPlayerCore>(player);
            this.listener = listener;
        }

        @Override
        public void onCompletion(IMediaPlayer mp) {
            MediaPlayerCore core = mWeakPlayer.get();
            if (core != null) {
                Logger.d(TAG, "onCompletion");
                if (listener != null) {
                    listener.onCompletion(core);
                }
            }
        }
    }

    /**
     * Same store-wrap-register pattern. The adapter replaces any earlier buffering adapter on the
     * core.
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        Logger.d(TAG, "setOnBufferingUpdateListener");
        mOnBufferingUpdateListener = listener;

        if (mCoreMediaPlayer != null) {
            mMyBufferingUpdateListener = new MyOnBufferingUpdateListener(this,
                    mOnBufferingUpdateListener);
            mCoreMediaPlayer.setOnBufferingUpdateListener(mMyBufferingUpdateListener);
        }
    }

    /**
     * The percent from the core is forwarded unchanged, with no range check. For example, 45
     * reported by the core reaches the listener as 45 together with the wrapper.
     */
    private static final class MyOnBufferingUpdateListener implements
            IMediaPlayer.OnBufferingUpdateListener {
        private WeakReference<MediaPlayerCore> mWeakPlayer;
        private OnBufferingUpdateListener listener;

        public MyOnBufferingUpdateListener(MediaPlayerCore player, OnBufferingUpdateListener listener) {
            mWeakPlayer = new WeakReference<MediaPlayerCore>(player);
            this.listener = listener;
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            MediaPlayerCore core = mWeakPlayer.get();
            if (core != null) {
                if (listener != null) {
                    listener.onBufferingUpdate(core, percent);
                }
            }
        }
    }

    /**
     * Same pattern. seekTo returns without waiting, so this adapter is the only route by which the
     * caller learns that a seek has finished.
     */
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        Logger.d(TAG, "setOnSeekCompleteListener");
        mOnSeekCompleteListener = listener;

        if (mCoreMediaPlayer != null) {
            mMySeekCompleteListener = new MyOnSeekCompleteListener(this, mOnSeekCompleteListener);
            mCoreMediaPlayer.setOnSeekCompleteListener(mMySeekCompleteListener);
        }
    }

    /**
     * Seek-complete adapter. It logs and calls the listener only while the wrapper is reachable.
     */
    private static final class MyOnSeekCompleteListener implements
            IMediaPlayer.OnSeekCompleteListener {
        private WeakReference<MediaPlayerCore> mWeakPlayer;
        private OnSeekCompleteListener listener;

        public MyOnSeekCompleteListener(MediaPlayerCore player, OnSeekCompleteListener listener) {
            mWeakPlayer = new WeakReference<MediaPlayerCore>(player);
            this.listener = listener;
        }

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            MediaPlayerCore core = mWeakPlayer.get();
            if (core != null) {
                Logger.d(TAG, " onSeekComplete");
                if (listener != null) {
                    listener.onSeekComplete(core);
                }
            }
        }
    }

    /**
     * Same pattern for size changes. The log message names the method
     * setOnVideoSizeChangeListener, without the "d".
     */
    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        Logger.d(TAG, "setOnVideoSizeChangeListener");
        mOnVideoSizeChangeListener = listener;

        if (mCoreMediaPlayer != null) {
            mMyVideoSizeChangedListener = new MyOnVideoSizeChangedListener(this,
                    mOnVideoSizeChangeListener);
            mCoreMediaPlayer.setOnVideoSizeChangedListener(mMyVideoSizeChangedListener);
        }
    }

    /**
     * Width and height from the core are logged and forwarded unchanged. For example, a 0 by 0
     * report is passed on as is, so the listener must handle it.
     */
    private static final class MyOnVideoSizeChangedListener implements
            IMediaPlayer.OnVideoSizeChangedListener {
        private WeakReference<MediaPlayerCore> mWeakPlayer;
        private OnVideoSizeChangedListener listener;

        public MyOnVideoSizeChangedListener(MediaPlayerCore player,
                OnVideoSizeChangedListener listener) {
            mWeakPlayer = new WeakReference<MediaPlayerCore>(player);
            this.listener = listener;
        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
            MediaPlayerCore core = mWeakPlayer.get();
            if (core != null) {
                Logger.d(TAG, "onVideoSizeChanged width:" + width + ", height:" + height);
                if (listener != null) {
                    listener.onVideoSizeChanged(core, width, height);
                }
            }
        }
    }

    /**
     * Installs a platform-style error listener through an adapter. The listener's boolean answer
     * is returned to the core through that adapter.
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        Logger.d(TAG, "setOnErrorListener");
        mOnErrorListener = listener;

        if (mCoreMediaPlayer != null) {
            mMyErrorListener = new MyOnErrorListener(this, mOnErrorListener);
            mCoreMediaPlayer.setOnErrorListener(mMyErrorListener);
        }
    }

    /**
     * Overload taking the vendor error listener type. It is given straight to the core with no
     * adapter and is not recorded in any field here.
     */
    public void setOnErrorListener(com.youku.uplayer.OnErrorListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnErrorListener(listener);
        }
    }

    /**
     * The core message listener is passed straight through, as are all the vendor listener setters
     * that follow.
     */
    public void setOnCoreMsgListener(OnCoreMsgListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnCoreMsgListener(listener);
        }
    }

    /**
     * Error adapter. It logs at error level, with the what and extra codes, before calling the
     * listener.
     */
    private static final class MyOnErrorListener implements IMediaPlayer.OnErrorListener {
        private WeakReference<MediaPlayerCore> mWeakPlayer;
        private OnErrorListener listener;

        public MyOnErrorListener(MediaPlayerCore player, OnErrorListener listener) {
            mWeakPlayer = new WeakReference<MediaPlayerCore>(player);
            this.listener = listener;
        }

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            MediaPlayerCore core = mWeakPlayer.get();
            if (core != null) {
                Logger.e(TAG, "onError, error code:" + "[" + what + "]" + "extra:" + extra);
                if (listener != null) {
                    return listener.onError(core, what, extra);
                }
            }

            return false;
        }
    }

    /**
     * Same pattern as the other standard setters. Passing null registers an adapter that answers
     * false to every info event.
     */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        Logger.d(TAG, "setOnInfoListener");
        mOnInfoListener = listener;

        if (mCoreMediaPlayer != null) {
            mMyInfoListener = new MyOnInfoListener(this, mOnInfoListener);
            mCoreMediaPlayer.setOnInfoListener(mMyInfoListener);
        }
    }

    private static final class MyOnInfoListener implements IMediaPlayer.OnInfoListener {
        private WeakReference<MediaPlayerCore> mWeakPlayer;
        private OnInfoListener listener;

        public MyOnInfoListener(MediaPlayerCore player, OnInfoListener listener) {
            mWeakPlayer = new WeakReference<MediaPlayerCore>(player);
            this.listener = listener;
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            MediaPlayerCore core = mWeakPlayer.get();
            if (core != null) {
                Logger.d(TAG, "onInfo:" + "[" + what + "]" + "extra:" + extra);
                if (listener != null) {
                    return listener.onInfo(core, what, extra);
                }
            }

            return false;
        }
    }

    /**
     * The user agent is passed on for the core to use. With no core held the value is dropped
     * rather than kept for later, and exceptions from the core pass through.
     */
    public void setHttpUserAgent(String userAgent) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setHttpUserAgent(userAgent);
        }
    }

    /**
     * The decoder choice is forwarded. Nothing here records it.
     */
    public void setUseHardwareDecode(boolean useHardwareDecode) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setUseHardwareDecode(useHardwareDecode);
        }
    }

    /**
     * This setter and the listener setters after it pass each listener straight to the core, with
     * no adapter, no stored copy and no weak reference. A later call with null is passed on as
     * null.
     */
    public void setOnScreenShotFinishListener(OnScreenShotFinishListener l) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnScreenShotFinishListener(l);
        }
    }

    public void setOnCombineVideoListener(OnCombineVideoListener l) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnCombineVideoListener(l);
        }
    }

    public void setOnADPlayListener(OnADPlayListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnADPlayListener(listener);
        }
    }

    public void setOnPostADPlayListener(OnPostADPlayListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnPostADPlayListener(listener);
        }
    }

    public void setOnPreLoadPlayListener(OnPreLoadPlayListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnPreLoadPlayListener(listener);
        }
    }

    public void setOnMidADPlayListener(OnMidADPlayListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnMidADPlayListener(listener);
        }
    }

    /**
     * Marked deprecated but still forwarded like the other listener setters.
     */
    @Deprecated
    public void setOnNetworkErrorListener(OnNetworkErrorListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnNetworkErrorListener(listener);
        }
    }

    public void setOnCurrentPositionUpdateListener(OnCurrentPositionUpdateListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnCurrentPositionUpdateListener(listener);
        }
    }

    public void setOnLodingStatusListener(OnLoadingStatusListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnLodingStatusListener(listener);
        }
    }

    public void setmOnLodingStatusListenerNoTrack(OnLoadingStatusListenerNoTrack listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setmOnLodingStatusListenerNoTrack(listener);
        }
    }

    public void setOnADCountListener(OnADCountListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnADCountListener(listener);
        }
    }

    public void setOnNetworkSpeedListener(OnNetworkSpeedListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnNetworkSpeedListener(listener);
        }
    }

    public void setOnNetworkSpeedPerMinute(OnNetworkSpeedPerMinute listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnNetworkSpeedPerMinute(listener);
        }
    }

    public void setOnBufferPercentUpdateListener(OnBufferPercentUpdateListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnBufferPercentUpdateListener(listener);
        }
    }

    public void setOnIsInitialListener(OnIsInitialListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnIsInitialListener(listener);
        }
    }

    public void setOnRealVideoStartListener(OnRealVideoStartListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnRealVideoStartListener(listener);
        }
    }

    public void setOnVideoIndexUpdateListener(OnVideoIndexUpdateListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnVideoIndexUpdateListener(listener);
        }
    }

    public void setOnVideoCurrentIndexUpdateListener(OnVideoCurrentIndexUpdateListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnVideoCurrentIndexUpdateListener(listener);
        }
    }

    public void setOnCdnSwitchListener(OnCdnSwitchListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnCdnSwitchListener(listener);
        }
    }

    public void setOnVideoRealIpUpdateListener(OnVideoRealIpUpdateListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnVideoRealIpUpdateListener(listener);
        }
    }

    public void setmOnTimeoutListener(OnTimeoutListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setmOnTimeoutListener(listener);
        }
    }

    public void setOnHwDecodeErrorListener(OnHwDecodeErrorListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnHwDecodeErrorListener(listener);
        }
    }

    public void setOnConnectDelayListener(OnConnectDelayListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnConnectDelayListener(listener);
        }
    }

    public void setOnHttp302DelayListener(OnHttp302DelayListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnHttp302DelayListener(listener);
        }

    }

    public void setOnQualityChangeListener(OnQualityChangeListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnQualityChangeListener(listener);
        }

    }

    public void setOnDropVideoFramesListener(OnDropVideoFramesListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnDropVideoFramesListener(listener);
        }
    }

    public void setOnCpuUsageListener(OnCpuUsageListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnCpuUsageListener(listener);
        }
    }

    public void setOnRealVideoCompletionListener(OnRealVideoCompletionListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnRealVideoCompletionListener(listener);
        }
    }

    public void setOnSliceUpdateListener(OnSliceUpdateListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnSliceUpdateListener(listener);
        }
    }

    /**
     * setLoopingMode is a core call separate from setLooping, and this class does not link the
     * two.
     */
    public void setLoopingMode(boolean isSet) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setLoopingMode(isSet);
        }
    }

    public void setOnSubtitleListener(OnSubtitleListener listener) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnSubtitleListener(listener);
        }
    }

    /**
     * Setting the surface holder and releasing the surface are done by the core alone. The
     * platform player is not involved.
     */
    public void setSurfaceHolder(SurfaceHolder sh) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setSurfaceHolder(sh);
        }
    }

    public void releaseSurface() {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.releaseSurface();
        }
    }

    /**
     * The orientation value is forwarded unchanged, and an IllegalStateException from the core
     * propagates.
     */
    public void setVideoOrientation(int orientation) throws IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setVideoOrientation(orientation);
        }
    }

    /**
     * Width and height are forwarded unchanged. This does not change what getVideoWidth or
     * getVideoHeight return through this class, unless the core changes them.
     */
    public void changeVideoSize(int width, int height) throws IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.changeVideoSize(width, height);
        }
    }

    /**
     * Sets a prepared flag inside the core only. This class keeps no prepared state of its own and
     * does not check any state before forwarding.
     */
    public void setPreparedFlag(boolean isPrepared) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setPreparedFlag(isPrepared);
        }
    }

    /**
     * The type and value are passed unchanged. No units or ranges are applied here.
     */
    public void setTimeout(int timeoutType, int timeout) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setTimeout(timeoutType, timeout);
        }
    }

    /**
     * The four arguments are forwarded in order. Exceptions declared here come from the core and
     * pass through unchanged.
     */
    public void addPostADUrl(String ccode, double startTime, int headTime, boolean adDowngrade)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.addPostADUrl(ccode, startTime, headTime, adDowngrade);
        }
    }

    /**
     * playerProxy is passed as an opaque Object and is not inspected here.
     */
    public void addDataSource(String uri, Object playerProxy) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.addDataSource(uri, playerProxy);
        }
    }

    public void setMidADDataSource(String name, Object playerProxy) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setMidADDataSource(name, playerProxy);
        }
    }

    /**
     * Prepares the mid-ad source on the core. With no core held it does nothing.
     */
    public void prepareMidAD() throws IOException, IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.prepareMidAD();
        }
    }

    /**
     * Returns the core's int result, or 0 with no core held. That 0 is indistinguishable from a
     * core that returned 0.
     */
    public int playBackupAD(String urlString, int headTime) throws IOException,
            IllegalStateException, IllegalArgumentException {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.playBackupAD(urlString, headTime);
        } else {
            return 0;
        }

    }

    public void setRenderVideo(boolean isRender) throws IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setRenderVideo(isRender);
        }
    }

    public void playMidADConfirm(int url, int status) throws IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.playMidADConfirm(url, status);
        }
    }

    /**
     * Returns the core's int result, or 0 with no core held. playerProxy is passed through
     * uninspected.
     */
    public int switchDataSource(String uri, Object playerProxy) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.switchDataSource(uri, playerProxy);
        } else {
            return 0;
        }

    }

    public void skipAd(int index) throws IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.skipAd(index);
        }
    }

    /**
     * The flag and both float values go to the core together, with no range checks here.
     */
    public void setEnhanceMode(boolean enable, float brightness, float saturation) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setEnhanceMode(enable, brightness, saturation);
        }
    }

    /**
     * There is no platform counterpart to this getter. It returns the core's volume, or 0.0f with
     * no core held.
     */
    public float getVolume() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getVolume();
        } else {
            return 0.0f;
        }

    }

    public void setNightMode(int nightMode) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setNightMode(nightMode);
        }
    }

    /**
     * The path and the six int arguments go to the core in the same order. The result is the
     * core's, or 0 with no core held.
     */
    public int cropOneFrame(int dropFrameCount, String filePath, int desWidth, int desHeight,
            int surfaceWidth, int surfaceHeight) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.cropOneFrame(dropFrameCount, filePath, desWidth, desHeight,
                    surfaceWidth, surfaceHeight);
        } else {
            return 0;
        }
    }

    public void setAudioEnhance(boolean enable) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setAudioEnhance(enable);
        }
    }

    /**
     * This getter and the three double getters below return core values, falling back to 0 or 0.0
     * with no core held.
     */
    public int getVideoCode() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getVideoCode();
        } else {
            return 0;
        }
    }

    public double getAvgKeyFrameSize() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getAvgKeyFrameSize();
        } else {
            return 0.0;
        }
    }

    public double getAvgVideoBitrate() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getAvgVideoBitrate();
        } else {
            return 0.0;
        }
    }

    public double getVideoFrameRate() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getVideoFrameRate();
        } else {
            return 0.0;
        }
    }

    /**
     * setPlayRate takes an int and setPlaySpeed a double. Each is forwarded on its own, and this
     * class does not convert between them.
     */
    public void setPlayRate(int rate) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setPlayRate(rate);
        }
    }

    public void audioMute(int mute) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.audioMute(mute);
        }
    }

    /**
     * The gyroscope, pan, pinch and orientation calls below forward their numbers unchanged, with
     * no scaling or checks here.
     */
    public void setGyroscopeActive(boolean isActive) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setGyroscopeActive(isActive);
        }
    }

    public void setGyroscope(float x, float y, float z, float w) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setGyroscope(x, y, z, w);
        }
    }

    public void panGuesture(int xOffset, float yOffset, float angle) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.panGuesture(xOffset, yOffset, angle);
        }
    }

    public void pinchForZoom(int cmd, float delta) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.pinchForZoom(cmd, delta);
        }
    }

    public void setInterfaceOrientation(int ori) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setInterfaceOrientation(ori);
        }
    }

    public void resetPanoramic() {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.resetPanoramic();
        }
    }

    /**
     * Both mode values are forwarded as a pair in one core call.
     */
    public void switchPlayerMode(int playerMode, int projection) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.switchPlayerMode(playerMode, projection);
        }
    }

    public void setPlaySpeed(double speed) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setPlaySpeed(speed);
        }
    }

    /**
     * Ten arguments are forwarded positionally in declared order. Changing the core's signature
     * means changing this list to match. The fallback is 0.
     */
    public int screenShotOneFrame(AssetManager assetManager, String filePath, int dropFrameCount,
            int desWidth, int desHeight, String saveFileFolder, int cropX, int cropY, int cropWidth,
            int cropHeight) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.screenShotOneFrame(assetManager, filePath, dropFrameCount,
                    desWidth, desHeight, saveFileFolder, cropX, cropY, cropWidth, cropHeight);
        } else {
            return 0;
        }

    }

    /**
     * The arguments are passed positionally, so the core's meaning for each position decides the
     * effect, whatever the parameter names here say.
     */
    public int screenShotMultiFramesBegin(String assetManager, int fps, int mode, String filePath,
            long dropFramePerCount, long desWidth, int desHeight) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.screenShotMultiFramesBegin(assetManager, fps, mode, filePath,
                    dropFramePerCount, desWidth, desHeight);
        } else {
            return 0;
        }
    }

    /**
     * Thirteen arguments are forwarded positionally in the same order. The core's int result is
     * returned, or 0 with no core held.
     */
    public int screenShotMultiFramesEnd(int frameEnd, int fps, long frameStart, long dropFramePerCount,
            int width, int height, int dropFrameCount, int rotation, String desWidth, int desHeight,
            int saveFileFolder, int offsetX, int offsetY) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.screenShotMultiFramesEnd(frameEnd, fps, frameStart,
                    dropFramePerCount, width, height, dropFrameCount, rotation, desWidth, desHeight,
                    saveFileFolder, offsetX, offsetY);
        } else {
            return 0;
        }

    }

    /**
     * Thirteen arguments go to the core in order. The result is the core's int, or 0 with no core
     * held.
     */
    public int combineVideoBegin(String videoPath, int videoWidth, int videoHeight, String audioPath,
            String outputPath, int outputWidth, int outputHeight, int frameRate, int bitrate,
            int cropX, int cropY, int cropWidth, int cropHeight) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.combineVideoBegin(videoPath, videoWidth, videoHeight, audioPath,
                    outputPath, outputWidth, outputHeight, frameRate, bitrate, cropX, cropY,
                    cropWidth, cropHeight);
        } else {
            return 0;
        }

    }

    /**
     * Ends the operation started by combineVideoBegin, returning the core's result or 0.
     */
    public int combineVideoEnd() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.combineVideoEnd();
        } else {
            return 0;
        }
    }

    /**
     * Returns the core's string for the key, or an empty string when no core is held.
     */
    public String getPlayerInfoByKey(int key) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getPlayerInfoByKey(key);
        } else {
            return "";
        }
    }

    public void setBinocularMode(boolean binocular) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setBinocularMode(binocular);
        }
    }

    public void setRotationMatrix(int type, float[] matrix) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setRotationMatrix(type, matrix);
        }
    }

    /**
     * The watermark settings go to the core in declared order. The result is the core's int, or 0
     * with no core held.
     */
    public int setWaterMarkInfo(int index, String imagePath, int width, int height, float x, float y,
            float alpha) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer
                    .setWaterMarkInfo(index, imagePath, width, height, x, y, alpha);
        } else {
            return 0;
        }

    }

    public void closePreloadDataSource(int index) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.closePreloadDataSource(index);
        }
    }

    /**
     * Both paths go to the core unchanged, and the core's result, or 0, is returned.
     */
    public int generateCacheFile(String sourcePath, String cachePath) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.generateCacheFile(sourcePath, cachePath);
        } else {
            return 0;
        }

    }

    public void setVideoRendCutMode(int mode, float x, float y) throws IllegalStateException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setVideoRendCutMode(mode, x, y);
        }
    }

    public void onAdInteract() {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.onAdInteract();
        }
    }

    /**
     * An IllegalArgumentException from the core propagates. With no core held the result is 0.
     */
    public int checkSource(String source) throws IllegalArgumentException {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.checkSource(source);
        } else {
            return 0;
        }

    }

    public void playPostAD() {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.playPostAD();
        }
    }

    public void setLiveSeiGettingMode(boolean isSet) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setLiveSeiGettingMode(isSet);
        }
    }

    public void setLaifengTSMode(boolean isSet) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setLaifengTSMode(isSet);
        }
    }

    /**
     * Two uri and headers pairs are forwarded. The headers objects are passed uninspected.
     */
    public void setAdjectiveSource(String uri, Object headers, String uri2, Object headers2)
            throws IllegalArgumentException {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setAdjectiveSource(uri, headers, uri2, headers2);
        }
    }

    public void stopVideoSurface(Surface surface) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.stopVideoSurface(surface);
        }
    }

    /**
     * Key and value are forwarded unchanged. This is separate from the platform's
     * setPlaybackParams, which throws below.
     */
    public void setPlaybackParam(int key, String value) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setPlaybackParam(key, value);
        }
    }

    /**
     * The array is passed to the core as is, and the core's int result is returned, or 0 with no
     * core held.
     */
    public int GetDownloadSpeed(int[] array) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.GetDownloadSpeed(array);
        } else {
            return 0;
        }

    }

    public int setVideoVisionIndex(int videoVisionIndex) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.setVideoVisionIndex(videoVisionIndex);
        } else {
            return 0;
        }
    }

    public void setPursueVideoFrameType(int videoFrameType) {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setPursueVideoFrameType(videoFrameType);
        }
    }

    /**
     * A two-argument overload that is not in the platform API. Unlike the one-argument form, it
     * logs the path and param, and it logs only when a core is held.
     */
    public void setDataSource(String path, Object playerProxy) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        if (mCoreMediaPlayer != null) {
            Logger.d(TAG, "setDataSource: path: " + path + ", param: " + playerProxy);
            mCoreMediaPlayer.setDataSource(path, playerProxy);
        }
    }

    /**
     * Calls the core's one-argument setVolume and returns its int result, or 0 with no core held.
     */
    public int setVolume_2(float volume) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.setVolume(volume);
        } else {
            return 0;
        }
    }

    /**
     * seekTo does not call this, so callers that need the core to hear of a starting seek must
     * invoke it themselves.
     */
    public void onSeekStart() {
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.onSeekStart();
        }
    }

    /**
     * The fallback here is -1, not 0, so a 0 from the core stays distinct from the no-core case.
     */
    public int getCurrentRenderType() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.getCurrentRenderType();
        } else {
            return -1;
        }

    }

    /**
     * Stores the listener and hands it directly to the core. A wrapper with no core keeps the
     * field but registers nothing.
     */
    public void setPrivateOnInfoListener(com.youku.uplayer.OnInfoListener listener) {
        Logger.d(TAG, "setPrivateOnInfoListener");
        mPrivateOnInfoListener = listener;
        if (mCoreMediaPlayer != null) {
            mCoreMediaPlayer.setOnPrivateInfoListener(mPrivateOnInfoListener);
        }
    }

    /**
     * This setter and the image-detection, tc and bluetooth calls below return the core's int
     * result, or 0 with no core held.
     */
    public int setColorBlindType(int type, int param) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.setColorBlindType(type, param);
        } else {
            return 0;
        }
    }

    public int startDetectImage(int type, int unkown) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.startDetectImage(type, unkown);
        } else {
            return 0;
        }
    }

    public int stopDetectImage() {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.stopDetectImage();
        } else {
            return 0;
        }
    }

    public int setTcConfigParam(int tcType) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.setTcConfigParam(tcType);
        } else {
            return 0;
        }
    }

    public int setBlueToothMode(int mode) {
        if (mCoreMediaPlayer != null) {
            return mCoreMediaPlayer.setBlueToothMode(mode);
        } else {
            return 0;
        }
    }

    /**
     * Only a YoukuMediaPlayer core receives the domain. For an AndroidMediaPlayer core the call
     * does nothing, and since instanceof is false for null, a missing core is covered too.
     */
    public void setDomainAfterNetChanged(String domain) {
        if (mCoreMediaPlayer != null && mCoreMediaPlayer instanceof YoukuMediaPlayer) {
            ((YoukuMediaPlayer) mCoreMediaPlayer).setDomainAfterNetChanged(domain);
        }
    }

    @Override
    public void setVideoScalingMode(int mode) {
        // This is the only unsupported method that logs before throwing, so an attempt to use it
        // shows up in the log.
        Logger.d(TAG, "setVideoScalingMode");
        throw new UnsupportedOperationException("setVideoScalingMode");
    }

    /**
     * Chaining a next player is not offered, and the call throws.
     */
    @Override
    public void setNextMediaPlayer(MediaPlayer next) {
        throw new UnsupportedOperationException("setNextMediaPlayer");
    }

    /**
     * Speed in this class is set through setPlaySpeed or setPlayRate. This platform route throws.
     */
    @Override
    public void setPlaybackParams(PlaybackParams params) {
        throw new UnsupportedOperationException("setNextMediaPlayer");
    }

    @Override
    public PlaybackParams getPlaybackParams() {
        throw new UnsupportedOperationException("getPlaybackParams");
    }

    /**
     * Timed text listeners are not accepted. The core's subtitle listener is set through
     * setOnSubtitleListener.
     */
    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        throw new UnsupportedOperationException("setOnTimedTextListener");
    }

    @Override
    public void setOnTimedMetaDataAvailableListener(OnTimedMetaDataAvailableListener listener) {
        throw new UnsupportedOperationException("setOnTimedMetaDataAvailableListener");
    }

    /**
     * Setting or reading sync parameters both throw.
     */
    @Override
    public void setSyncParams(SyncParams params) {
        throw new UnsupportedOperationException("setSyncParams");

    }

    @Override
    public SyncParams getSyncParams() {
        throw new UnsupportedOperationException("getSyncParams");
    }

    /**
     * Runs MediaPlayer's own finalize so the platform player is freed when this object is
     * collected. The core is freed only by calling release().
     */
    @Override
    protected void finalize() {
        super.finalize();
    }

    /**
     * No timestamp is offered. Millisecond position is available through getCurrentPosition.
     */
    @Override
    public MediaTimestamp getTimestamp() {
        throw new UnsupportedOperationException("getTimestamp");
    }

    /**
     * Audio attributes cannot be set. setAudioStreamType, above, is the audio routing call that
     * reaches the core.
     */
    @Override
    public void setAudioAttributes(AudioAttributes attributes) throws IllegalArgumentException {
        throw new UnsupportedOperationException("setAudioAttributes");
    }

    @Override
    public void setAudioSessionId(int sessionId) throws IllegalArgumentException,
            IllegalStateException {
        // Setting a session id throws, while getAudioSessionId below still answers from the
        // platform player.
        throw new UnsupportedOperationException("setAudioSessionId");
    }

    @Override
    public int getAudioSessionId() {
        return super.getAudioSessionId();
    }

    /**
     * Aux effects are not supported, and this call and the send level below both throw.
     */
    @Override
    public void attachAuxEffect(int effectId) {
        throw new UnsupportedOperationException("attachAuxEffect");
    }

    @Override
    public void setAuxEffectSendLevel(float level) {
        throw new UnsupportedOperationException("setAuxEffectSendLevel");
    }

    /**
     * Track listing, selection and deselection throw, so no track index is ever reported or
     * accepted.
     */
    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        throw new UnsupportedOperationException("getTrackInfo");
    }

    @Override
    public void addTimedTextSource(String path, String mimeType) throws IOException,
            IllegalArgumentException, IllegalStateException {
        // Every addTimedTextSource overload throws, whatever the source form.
        throw new UnsupportedOperationException("addTimedTextSource");
    }

    @Override
    public void addTimedTextSource(Context context, Uri uri, String mimeType) throws IOException,
            IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("addTimedTextSource");
    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, String mimeType)
            throws IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("addTimedTextSource");
    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, long offset, long length, String mimeType)
            throws IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("addTimedTextSource");
    }

    @Override
    public int getSelectedTrack(int trackType) throws IllegalStateException {
        throw new UnsupportedOperationException("getSelectedTrack");
    }

    @Override
    public void selectTrack(int index) throws IllegalStateException {
        throw new UnsupportedOperationException("selectTrack");
    }

    @Override
    public void deselectTrack(int index) throws IllegalStateException {
        throw new UnsupportedOperationException("deselectTrack");
    }

    /**
     * The Uri, FileDescriptor, AssetFileDescriptor and MediaDataSource forms all throw. Callers
     * must pass a path through setDataSource(String) or setDataSource(String, Object).
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException,
            IllegalStateException, SecurityException {
        throw new UnsupportedOperationException("setDataSource");
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException,
            IllegalArgumentException, IllegalStateException, SecurityException {
        throw new UnsupportedOperationException("setDataSource");
    }

    @Override
    public void setDataSource(AssetFileDescriptor afd) throws IOException,
            IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("setDataSource");
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException,
            IllegalStateException {
        throw new UnsupportedOperationException("setDataSource");
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException,
            IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("setDataSource");
    }

    @Override
    public void setDataSource(MediaDataSource dataSource) throws IllegalArgumentException,
            IllegalStateException {
        throw new UnsupportedOperationException("setDataSource");
    }

}
