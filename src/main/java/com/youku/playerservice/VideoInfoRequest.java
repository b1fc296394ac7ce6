package com.youku.playerservice;

import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.error.VideoRequestError;
import com.youku.upsplayer.data.ConnectStat;

/**
 * One request for the video info of a play request.
 */
public interface VideoInfoRequest {
    void setSupportSubtitle(boolean support);

    void request(PlayVideoInfo playVideoInfo, Callback callback);

    PlayVideoInfo getPlayVideoInfo();

    void cancel();

    interface Callback {
        void onSuccess(SdkVideoInfo videoInfo);

        void onFailure(VideoRequestError error);

        void onStat(ConnectStat stat);
    }

    interface Factory {
        VideoInfoRequest createVideoInfoRequest(PlayVideoInfo playVideoInfo);
    }
}
