package com.youku.playerservice.statistics;

import com.youku.upsplayer.data.UpsTimeTraceBean;

/**
 * The time line of one play's start: request, video-info request and answer, info applied, real
 * start; each mark is a wall-clock time, 0 until reached.
 */
public class PlayTimeTrack {
    public UpsTimeTraceBean mUpsTimeTraceBean;

    public long playRequestTime;
    public long requestVideoTime;
    public long startReqUpsTime;
    public long endReqUpsTime;
    public long beforeVideoInfoTime;
    public long videoInfoDoneTime;
    public long realVideoStartTime;

    public void onPlayRequest() {
        playRequestTime = System.currentTimeMillis();
    }

    public void onRequestVideo() {
        requestVideoTime = System.currentTimeMillis();
    }

    public void onStartReqUps() {
        startReqUpsTime = System.currentTimeMillis();
    }

    public void onEndReqUps() {
        endReqUpsTime = System.currentTimeMillis();
    }

    public void onBeforeVideoInfoGetted() {
        beforeVideoInfoTime = System.currentTimeMillis();
    }

    public void onVideoInfoGettedDone() {
        videoInfoDoneTime = System.currentTimeMillis();
    }

    public void onRealVideoStart() {
        realVideoStartTime = System.currentTimeMillis();
    }
}
