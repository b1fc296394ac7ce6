package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnInfoListener {
    void onInfo(int what, int extra, int arg, Object obj, long time);
}
