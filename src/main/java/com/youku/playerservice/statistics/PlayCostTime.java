/*
 * Estimates play time as 1000 ms for each distinct wall-clock second in which a position update
 * arrives; updates at 10.2 s, 10.8 s and 11.1 s add 2000.
 */
package com.youku.playerservice.statistics;

import com.youku.player.util.Logger;

public class PlayCostTime {

	private double mLastPositionSecond = -1;
	private double mPlayTime;

	public void onCurrentPositionUpdate(int position, int duration) {
		long curSecond = System.currentTimeMillis() / 1000;
		// The -1 start value makes the first update always count.
		if (mLastPositionSecond != curSecond) {
			Logger.d("PlayCostTime", "cost:" + (curSecond - mLastPositionSecond));
			mLastPositionSecond = curSecond;
			mPlayTime += 1000;
		}
	}
	
	public void reset() {
		mPlayTime = 0;
		mLastPositionSecond = -1;
	}

	public double getPlayTime() {
		return mPlayTime;
	}

}
