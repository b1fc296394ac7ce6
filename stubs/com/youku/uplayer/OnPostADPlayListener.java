package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnPostADPlayListener {
    boolean onStartPlayPostAD(int index);
    boolean onEndPlayPostAD(int index);
}
