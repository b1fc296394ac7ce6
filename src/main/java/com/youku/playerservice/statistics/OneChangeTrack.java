package com.youku.playerservice.statistics;

import com.youku.playerservice.data.SdkVideoInfo;

/**
 * Adaptive switches of one video view and where the play was when they came.
 */
public class OneChangeTrack {
    private int mPosition;
    private int mAbrSwitches;

    public void onCurrentPositionUpdate(int position, int duration) {
        mPosition = position;
    }

    public void abrSwitch(SdkVideoInfo videoInfo) {
        mAbrSwitches++;
    }

    public int getAbrSwitches() {
        return mAbrSwitches;
    }
}
