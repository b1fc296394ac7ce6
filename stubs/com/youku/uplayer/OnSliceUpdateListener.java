package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnSliceUpdateListener {
    void onVideoSliceStart(int index, int total);
    void onVideoSliceEnd(int index, int total);
}
