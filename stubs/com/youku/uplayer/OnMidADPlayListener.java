package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnMidADPlayListener {
    boolean onStartPlayMidAD(int index);
    boolean onEndPlayMidAD(int index);
    void onLoadingMidADStart();
}
