package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnPreLoadPlayListener {
    void onReceivePlayByPreload(String info);
}
