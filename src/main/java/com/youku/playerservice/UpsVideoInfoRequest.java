/*
 * Fetches playback info for a video through an OnlineVideoRequest and reports the result to a
 * Callback once. request builds the request from a PlayVideoInfo and swaps in a no-ad map when ads
 * are off. Success and failure both pass through onCallbackSuccess or onCallbackFailed. The shared
 * flag mRequestDone lets only the first of network success, network failure or the cached-video
 * timeout deliver a result. cancel only silences callbacks and does not stop the request.
 */
package com.youku.playerservice;

import android.content.Context;
import android.os.Handler;

import com.youku.player.util.Logger;
import com.youku.player.util.OrangeConfigProxy;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.data.request.OnVideoRequestListener;
import com.youku.playerservice.data.request.OnlineVideoRequest;
import com.youku.playerservice.error.VideoRequestError;
import com.youku.playerservice.statistics.PlayTimeTrack;
import com.youku.playerservice.util.TLogUtil;
import com.youku.upsplayer.data.ConnectStat;

import java.util.HashMap;
import java.util.Map;

/**
 * VideoInfoRequest implement using UPS
 * 
 */
public class UpsVideoInfoRequest implements VideoInfoRequest {
    private static final String TAG = "UpsVideoInfoRequest";

    /**
     * Milliseconds a cached video waits for the network before falling back: 5 * 1000 = 5000.
     */
    private static final int CACHE_URL_TIMEOUT = 5 * 1000;

	private PlayVideoInfo mPlayVideoInfo;

    private PlayTimeTrack mPlayTimeTrack;

	/**
	 * Set by cancel and never reset; checked before each callback, so a cancelled request stays
	 * silent while the network call continues.
	 */
	private boolean canceled;
	/**
	 * First-result-wins latch shared by the listener and the cache timeout.
	 */
	private boolean mRequestDone = false;
	/**
	 * Created without a looper argument, so it binds to the constructing thread's looper, where
	 * the timeout runnable runs.
	 */
	private Handler mHandler = new Handler();
	private Context mContext;

	private boolean mSupportSubtitle = false;
    private PlayerConfig mPlayerConfig;

    public UpsVideoInfoRequest(Context context, PlayerConfig playerConfig, PlayTimeTrack playTimeTrack) {
		this.mContext = context;
		this.mPlayTimeTrack = playTimeTrack;
        this.mPlayerConfig = playerConfig;
	}
	
	@Override
	public void setSupportSubtitle(boolean isSupport) {
		mSupportSubtitle = isSupport;
	}

	
	protected boolean isCanceled() {
		return canceled;
	}

	
	@Override
	public void request(PlayVideoInfo playVideoInfo, final Callback callback) {
		this.mPlayVideoInfo = playVideoInfo;
		final OnlineVideoRequest request = new OnlineVideoRequest(mContext,
				mPlayerConfig, mPlayTimeTrack);
		request.setSupportSubtitle(mSupportSubtitle);
		request.setPlayerAbility(playVideoInfo.getString("play_ability"));
		SdkVideoInfo sdkVideoInfo = new SdkVideoInfo(playVideoInfo);
		sdkVideoInfo.setUseQxd(false);
		// Reset so a reused instance can deliver a result again.
		mRequestDone = false;
		Map<String, String> adMap = playVideoInfo.adMap;
		// With ads disabled, the caller's map is replaced by a new two-entry map rather than
		// edited.
		if (playVideoInfo.isNoAdv()) {
			adMap = new HashMap<String, String>(2);
			adMap.put("needad", "0");
			adMap.put("needbf", "2");
		}
		request.setAdMap(adMap);
		request.requestVideo(sdkVideoInfo,
				"normal_load",
				new OnVideoRequestListener() {

					@Override
					public void onSuccess(SdkVideoInfo videoInfo) {
						// Drops a late success; a cached video answered after 7 s was already
						// resolved by the 5 s timeout.
						if (!mRequestDone) {
							mRequestDone = true;
							onCallbackSuccess(videoInfo, playVideoInfo,
									callback);
						}
					}

					@Override
					public void onFailed(VideoRequestError error) {
						if (!mRequestDone) {
                            Logger.e(TAG, "onFailed error.code=" + error.getErrorCode());
							mRequestDone = true;
							// Upload stays enabled unless the config returns something other than
							// "1", which is also the default.
							if ("1".equals(OrangeConfigProxy.getInstance().getConfig("youku_player_config", "tlog_upload_6004", "1"))) {
                                if (-6004 == error.getErrorCode()) {
                                    Logger.e(TAG, "26004 uploadTlog");
                                    TLogUtil.uploadtlog("26004");
                                }
                            }
							onCallbackFailed(error, playVideoInfo, callback);
						}
					}

					@Override
					public void onStat(ConnectStat connectStat) {
						// Stats are forwarded on every update, not only once, unless cancelled.
						if (!isCanceled()) {
							callback.onStat(connectStat);
						}
					}
				});
		if (playVideoInfo.isCache()) {
			// Cached videos fall back to local playback if the request has not finished in time
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!mRequestDone) {
						mRequestDone = true;
						SdkVideoInfo videoInfo = new SdkVideoInfo(
								playVideoInfo);
						videoInfo.setTitle(mPlayVideoInfo.getTitle());
						onCallbackSuccess(videoInfo, playVideoInfo, callback);
					}
				}
			}, CACHE_URL_TIMEOUT);
		}
	}


	@Override
	public PlayVideoInfo getPlayVideoInfo() {
		return mPlayVideoInfo;
	}


	@Override
	public void cancel() {
		this.canceled = true;
	}

	/**************************************
	 * 视频播放信息请求回调处理方法
	 **************************************/

	public void onCallbackSuccess(SdkVideoInfo videoInfo, PlayVideoInfo playRequest, Callback callback) {
		if (!isCanceled()) {
			callback.onSuccess(videoInfo);
		}
	}

	/**
	 * Logs even when cancelled; only the callback is suppressed.
	 */
	protected void onCallbackFailed(VideoRequestError error, PlayVideoInfo playRequest, Callback callback) {
        Logger.e(TAG, "OnlineVideoRequest 播放信息获取失败");
		if (isCanceled()) {
            Logger.d(TAG, "playRequest isCanceled, return ");
			return;
		}
		callback.onFailure(error);
	}

    public static final class Factory implements VideoInfoRequest.Factory {

        private Context mContext;
        private PlayerConfig mPlayerConfig;
        private PlayTimeTrack mPlayTimeTrack;

        public Factory(Context context, PlayerConfig playerConfig, PlayTimeTrack playTimeTrack) {
            this.mContext = context;
            this.mPlayTimeTrack = playTimeTrack;
            this.mPlayerConfig = playerConfig;
        }

        @Override
        public VideoInfoRequest createVideoInfoRequest(PlayVideoInfo playInfo) {
            return new UpsVideoInfoRequest(mContext, mPlayerConfig, mPlayTimeTrack);
        }
    }
}
