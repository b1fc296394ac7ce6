package com.youku.uplayer;

/** Stand-in for the native player SDK's callback of this name. */
public interface OnScreenShotFinishListener {
    void onScreenShotFinished();
    void onScreenShotProgress(int progress);
    void onScreenShotError(int error);
    void onPreviewChange(Object obj);
    void onPreviewEnd();
}
