package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnConnectDelayListener {
    void onVideoConnectDelay(int delay);
    void onAdConnectDelay(int delay);
}
