package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnADCountListener {
    void onCountUpdate(int count);
}
