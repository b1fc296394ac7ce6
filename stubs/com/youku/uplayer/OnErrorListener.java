package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnErrorListener {
    boolean onError(com.youku.mediaplayer.IMediaPlayer mp, android.os.Message msg);
}
