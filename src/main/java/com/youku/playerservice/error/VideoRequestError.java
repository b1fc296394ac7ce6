package com.youku.playerservice.error;

import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.upsplayer.data.ConnectStat;

/**
 * Why a video-info request failed: the HTTP status, the service's error code and message, and the
 * video info as far as it got.
 */
public class VideoRequestError {
    private final SdkVideoInfo mVideoInfo;
    private int mErrorCode;
    private int mHttpStatus;
    private String mErrorMsg;
    private String mErrorInfo;
    private ConnectStat mConnectStat;

    public VideoRequestError(SdkVideoInfo videoInfo) {
        mVideoInfo = videoInfo;
    }

    public SdkVideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        mHttpStatus = httpStatus;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        mErrorMsg = errorMsg;
    }

    /**
     * The service's own note on the error.
     */
    public String getErrorInfo() {
        return mErrorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        mErrorInfo = errorInfo;
    }

    public void setConnectStat(ConnectStat connectStat) {
        mConnectStat = connectStat;
    }
}
