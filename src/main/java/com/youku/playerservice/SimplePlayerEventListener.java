package com.youku.playerservice;

import android.media.MediaPlayer;
import android.os.Message;

import com.youku.mediaplayer.IMediaPlayer;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.error.VideoRequestError;
import com.youku.uplayer.AssSubtitle;

/**
 * Both listener kinds with empty bodies, so a listener overrides only the events it needs. The
 * boolean callbacks return false (not handled).
 */
public class SimplePlayerEventListener implements PlayEventListener, PlayStatisticListener {
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onCountUpdate(int count) {
    }

    @Override
    public boolean onStartPlayAD(int index) {
        return false;
    }

    @Override
    public boolean onEndPlayAD(int index) {
        return false;
    }

    @Override
    public void onCurrentPositionUpdate(int currentPosition, int duration) {
    }

    @Override
    public void onStartLoading() {
    }

    @Override
    public void onEndLoading(Object obj) {
    }

    @Override
    public boolean onStartPlayMidAD(int index) {
        return false;
    }

    @Override
    public boolean onEndPlayMidAD(int index) {
        return false;
    }

    @Override
    public void onLoadingMidADStart() {
    }

    @Override
    public void onSpeedUpdate(int speed) {
    }

    @Override
    public void onPlayHeartSixtyInterval() {
    }

    @Override
    public void onPlayHeartTwentyInterval() {
    }

    @Override
    public boolean onStartPlayPostAD(int index) {
        return false;
    }

    @Override
    public boolean onEndPlayPostAD(int index) {
        return false;
    }

    @Override
    public void onQualityChangeSuccess() {
    }

    @Override
    public void onQualitySmoothChangeFail() {
    }

    @Override
    public void onRealVideoCompletion() {
    }

    @Override
    public void onRealVideoStart() {
    }

    @Override
    public void onVideoSliceStart(int index, int total) {
    }

    @Override
    public void onVideoSliceEnd(int index, int total) {
    }

    @Override
    public void onSubtitleUpdate(AssSubtitle subtitle) {
    }

    @Override
    public void onTimeOut() {
    }

    @Override
    public void onNotifyChangeVideoQuality() {
    }

    @Override
    public boolean onError(IMediaPlayer mp, Message msg) {
        return false;
    }

    @Override
    public void onChangeLanguage(String newLanguageCode, String playUrl) {
    }

    @Override
    public void onChangeVideoQuality(int mode, int from, int to) {
    }

    @Override
    public void onGetVideoInfoSuccess(SdkVideoInfo videoInfo) {
    }

    @Override
    public void onGetVideoInfoFailed(VideoRequestError error) {
    }

    @Override
    public void onNewRequest(PlayVideoInfo playVideoInfo) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPreparing() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onRePlay() {
    }

    @Override
    public void onSeekTo() {
    }

    @Override
    public void onPlayerDestroy() {
    }

    @Override
    public void onNoTrackStartLoading() {
    }

    @Override
    public void onNoTrackEndLoading() {
    }

    @Override
    public void onCdnSwitch() {
    }

    @Override
    public void onVideoConnectDelay(int delay) {
    }

    @Override
    public void onAdConnectDelay(int delay) {
    }

    @Override
    public void onCpuUsage(int usage) {
    }

    @Override
    public void onDropVideoFrames(int count) {
    }

    @Override
    public void onVideo302Delay(int delay) {
    }

    @Override
    public void onAd302Delay(int delay) {
    }

    @Override
    public void onInfo(int what, int extra, int arg, Object obj, long time) {
    }

    @Override
    public void onIsInitial(int isInitial) {
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra, int msg, Object obj) {
    }

    @Override
    public void onReceivePlayByPreload(String info) {
    }

    @Override
    public void onVideoCurrentIndexUpdate(int index) {
    }

    @Override
    public void onVideoIndexUpdate(int index, int seq) {
    }

    @Override
    public void onVideoRealIpUpdate(int index, int seq) {
    }

    @Override
    public void onStartLoading(Object obj) {
    }
}
