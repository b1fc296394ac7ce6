package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnCombineVideoListener {
    void onCombineProgress(int progress);
    void onCombineVideoFinish();
    void onCombineError(int error);
}
