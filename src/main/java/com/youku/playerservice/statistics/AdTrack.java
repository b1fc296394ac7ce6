package com.youku.playerservice.statistics;

import android.os.Bundle;
import com.youku.playerservice.PlayVideoInfo;
import com.youku.playerservice.data.SdkVideoInfo;

/**
 * The ads of one video view: which kind shows now. A player error while an ad shows is an ad
 * error.
 */
public class AdTrack {
    private boolean mPreAdShowing;
    private boolean mMidAdShowing;
    private boolean mPostAdShowing;

    public boolean onError(int what, int extra, Object obj, PlayVideoInfo playVideoInfo, SdkVideoInfo videoInfo) {
        return isAdShowing();
    }

    public boolean isAdShowing() {
        return mPreAdShowing || mMidAdShowing || mPostAdShowing;
    }

    public boolean isMidAdShowing() {
        return mMidAdShowing;
    }

    public void onPreAdStart(int index, SdkVideoInfo videoInfo) {
        mPreAdShowing = true;
    }

    public void onPreAdEnd(int index) {
        mPreAdShowing = false;
    }

    public void onMidAdStart(int timeout, SdkVideoInfo videoInfo) {
        mMidAdShowing = true;
    }

    public void onStartPlayPostAD(int index, SdkVideoInfo videoInfo) {
        mPostAdShowing = true;
    }

    /**
     * A slice of the main video starts: no mid ad shows any more.
     */
    public void onVideoSliceStart(int index, int total, Object obj, SdkVideoInfo videoInfo) {
        mMidAdShowing = false;
    }

    public void onAdReqEnd(Bundle ext) {
    }

    public void onStartLoading() {
    }

    public void onEndLoading(SdkVideoInfo videoInfo) {
    }
}
