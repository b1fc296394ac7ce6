package com.youku.playerservice.statistics;

/**
 * How far one video view got: the furthest position it played.
 */
public class OnePlayTrack {
    private int mMaxPosition;

    public void onCurrentPositionUpdate(int position) {
        mMaxPosition = Math.max(mMaxPosition, position);
    }

    public int getMaxPosition() {
        return mMaxPosition;
    }
}
