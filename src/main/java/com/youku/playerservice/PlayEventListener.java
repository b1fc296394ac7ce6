package com.youku.playerservice;

import android.media.MediaPlayer;
import android.os.Message;

import com.youku.mediaplayer.IMediaPlayer;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.error.VideoRequestError;
import com.youku.uplayer.OnADCountListener;
import com.youku.uplayer.OnADPlayListener;
import com.youku.uplayer.OnCurrentPositionUpdateListener;
import com.youku.uplayer.OnLoadingStatusListener;
import com.youku.uplayer.OnMidADPlayListener;
import com.youku.uplayer.OnNetworkSpeedListener;
import com.youku.uplayer.OnPlayHeartListener;
import com.youku.uplayer.OnPostADPlayListener;
import com.youku.uplayer.OnQualityChangeListener;
import com.youku.uplayer.OnRealVideoCompletionListener;
import com.youku.uplayer.OnRealVideoStartListener;
import com.youku.uplayer.OnSliceUpdateListener;
import com.youku.uplayer.OnSubtitleListener;
import com.youku.uplayer.OnTimeoutListener;

/**
 * Playback events of a Player: the media player's callbacks plus the session events that the
 * player itself raises (request, info, start, pause, release, destroy).
 */
public interface PlayEventListener extends MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener, OnRealVideoCompletionListener, OnCurrentPositionUpdateListener, OnADPlayListener,
        OnPostADPlayListener, OnADCountListener, OnMidADPlayListener, OnRealVideoStartListener, OnLoadingStatusListener,
        OnTimeoutListener, OnQualityChangeListener, OnSliceUpdateListener, OnSubtitleListener, OnNetworkSpeedListener,
        OnPlayHeartListener {

    boolean onError(IMediaPlayer mp, Message msg);

    void onChangeLanguage(String newLanguageCode, String playUrl);

    void onChangeVideoQuality(int mode, int from, int to);

    void onGetVideoInfoSuccess(SdkVideoInfo videoInfo);

    void onGetVideoInfoFailed(VideoRequestError error);

    void onNewRequest(PlayVideoInfo playVideoInfo);

    void onPause();

    void onStart();

    void onPreparing();

    void onRelease();

    void onRePlay();

    void onSeekTo();

    void onPlayerDestroy();

    void onNoTrackStartLoading();

    void onNoTrackEndLoading();
}
