package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnNetworkErrorListener {
    void onError(android.media.MediaPlayer mp, int what, int extra, int msg, Object obj);
}
