package com.sl.whale.simpleplayer;

/**
 * Events of {@link SimpleAudioPlayer}, delivered on the main thread.
 */
public interface SimplePlayerListener {
    void onPrepare();

    void onPlaying();

    void onComplete();

    void onError(int error);

    void onCacheCompleted();

    void onStop();

    void onPause();

    void onBufferDone();
}
