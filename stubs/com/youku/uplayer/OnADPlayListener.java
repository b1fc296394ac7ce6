package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnADPlayListener {
    boolean onStartPlayAD(int index);
    boolean onEndPlayAD(int index);
}
