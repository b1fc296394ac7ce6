package com.youku.playerservice.statistics;

import com.youku.playerservice.error.VideoRequestError;

/**
 * The detail of an error to report: the player's extra code, or the failed video-info request.
 */
public class TrackVpmErrorInfo {
    public int error_extra;
    public VideoRequestError mVideoRequestError;

    public TrackVpmErrorInfo(int extra) {
        error_extra = extra;
    }

    public TrackVpmErrorInfo(VideoRequestError error, int extra) {
        mVideoRequestError = error;
        error_extra = extra;
    }
}
