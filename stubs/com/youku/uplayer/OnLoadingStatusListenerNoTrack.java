package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnLoadingStatusListenerNoTrack {
    void onStartLoading();
    void onEndLoading();
}
