package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnHttp302DelayListener {
    void onVideo302Delay(int delay);
    void onAd302Delay(int delay);
}
