/*
 * Builds and submits VPM playback-error reports for a Track. Player errors enter through
 * onError(type, extra, ...), which forwards to the five-argument onError. That method chooses the
 * numeric code: extra 29200, a converted request error, an extra of at least 10000, or 0 with a
 * looked-up message. commitPlayErrInfoStatistics then puts string dimensions in bInfo and numeric
 * measures in pInfo, and sends them to VpmProxy, the log and the track's monitor point. The state
 * these reports read includes the last PlayerErrorMsg, the quit type and the loading time measured
 * by onStartLoading and calLoading2backTime.
 */
package com.youku.playerservice.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.youku.playerservice.PlayVideoInfo;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.statistics.proxy.VpmProxy;
import com.youku.playerservice.util.PlayerUtil;
import com.youku.playerservice.util.TLogUtil;
import com.youku.uplayer.PlayerErrorMsg;
import com.youku.uplayer.PlayerLoadingMsg;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorTrack {
	
	private static final String TAG = "NewErrorTrack";
	/**
	 * 播放前准备出错
	 */
	private static final String VPM_ERROR_TYPE_1 = "播放前准备出错";
	/**
	 * 播放前接口出错
	 */
	private static final String VPM_ERROR_TYPE_2 = "播放前接口出错";
	/**
	 * CDN资源出错
	 */
	private static final String VPM_ERROR_TYPE_3 = "CDN资源出错";
	/**
	 * 播放前加载超时
	 */
	private static final String VPM_ERROR_TYPE_4 = "播放前加载超时";
	/**
	 * 播放中加载超时
	 */
	private static final String VPM_ERROR_TYPE_5 = "播放中加载超时";
	/**
	 * 播放中seek出错
	 */
	private static final String VPM_ERROR_TYPE_6 = "播放中seek出错";
	/**
	 * 播放中解码出错
	 */
	private static final String VPM_ERROR_TYPE_7 = "播放中解码出错";

	private Track mTrack;
	private Context mContext;
	private String mQuitType;
	
	public ErrorTrack(Track track) {
		mContext = track.getContext();
		mTrack = track;
	}

	public void setQuitType(String qType){
		this.mQuitType = qType;
	}
	
	public String getQuitType() {
		return this.mQuitType;
	}
	
	/**
	 * The last player error message, parsed from the object's string form; each later report takes
	 * IP, URL, via, connList, KTime and CDNTime from it until it is replaced.
	 */
	public PlayerErrorMsg playerErrorMsg;
	// 用于计算loading2back指标，计算出loading的时间
	private long playingLoadingStartTime = 0;
	/**
	 * Milliseconds from loading start to calLoading2backTime; it stays 0 until measured and is
	 * reported unchanged by every later error.
	 */
	private double loading2backtime = 0;
	public void setPlayerErrorMsg(Object msgObj) {
        playerErrorMsg = PlayerErrorMsg.creat(String.valueOf(msgObj));
	}
	/**
	 * 获取视频请求的错误码：101-106加上20000，200时把部分错误码转换，其余返回原值。
	 * 
	 * @param errorCode
	 * @param actionType
	 * @return
	 */
	public static int getVideoRequestErrorCode(int errorCode, int actionType) {
		// Examples: 103 becomes 20103. Status 200 with action -6002 becomes 26002, with -5001
		// becomes 25001, and with 40001 stays 40001. Any other code, e.g. 404, is returned
		// unchanged.
		switch (errorCode) {
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
			errorCode = errorCode + 20000;
			break;
		case 200:
			if(actionType<=-6001&&actionType>=-6004||actionType==-5001) {
				errorCode = 20000+actionType*(-1);
			}else if(actionType==40001||actionType==40002) {
				errorCode = actionType;
			}else{
				// Zero means no code could be derived, so the five-argument onError moves on to
				// its next branch.
				errorCode = 0;
			}
			break;
		default:
			break;
		}

		return errorCode;
	}

	private boolean is30010Error(int error_code) {
		// Covers 30010–30017 and, for each of 31, 32 and 33, x910 and x912–x917.
		return error_code >= 30010 && error_code <= 30017 || error_code == 32910
				|| error_code >= 32912 && error_code <= 32917 || error_code == 33910
				|| error_code >= 33912 && error_code <= 33917 || error_code == 31910
				|| error_code >= 31912 && error_code <= 31917;
	}
	
	private boolean isAudioError(int error_code) {
		return error_code == 15400 || error_code == 15401;
	}
	
	private static boolean is30020Error(int error_code) {
	    return error_code >= 30020&&error_code <= 30023||
	    error_code == 32920||error_code == 32922||error_code == 32923||
	    error_code == 33920||error_code == 33922||error_code == 33923||
	    error_code == 31920||error_code == 31922||error_code == 31923;
	}
	
	public  boolean isVideoError(int error_code) {
		// A code matching none of these counts as success: a report with code 0 sends isSuccess
		// "1", while 10500 or -998 sends "0".
		return error_code == 12000 
				|| error_code == 12010 
				|| error_code == 13000 
				|| error_code == 13001
				|| is30020Error(error_code)
		        || isAudioError(error_code)
				|| error_code == 30000
				|| error_code >= 10000 && error_code < 20000
				|| error_code == 40001
				|| error_code == 40002
				|| error_code >= 20000 && error_code < 30000
				|| is30010Error(error_code)
		        || error_code >= 31400 && error_code < 31420
		        || error_code >= 33000 && error_code < 33600
		        || isCDN404Error(error_code)
				|| error_code == -997
				|| error_code == -998
				|| error_code == -999;
	}

	private boolean isCDN404Error(int error_code) {
	    return error_code >= 31000 && error_code <= 31612;
	}
	
	public void commitPlayErrInfoStatistics(boolean isStartPlaying,int error_code,String error_msg, PlayVideoInfo playVideoInfo,SdkVideoInfo videoInfo) {
		LinkedHashMap<String,String> bInfo = new LinkedHashMap<String,String>();

		bInfo.put("playWay", TrackUtil.getPlayWay(mTrack, videoInfo));

		if (videoInfo != null) {
			// With video info the format comes from the current quality and Dolby type; without
			// it, from the quality the track requested.
			bInfo.put("videoFormat", TrackUtil.getVideoFormat(videoInfo.getCurrentQuality(), videoInfo.getDolbyStreamType()));
		} else {
			bInfo.put("videoFormat", TrackUtil.getVideoFormat(mTrack.getPlayVideoInfo().getRequestQuality(), null));
		}
			
		bInfo.put("mediaType", TrackUtil.getMediaType(playVideoInfo));
		bInfo.put("isSuccess", isVideoError(error_code)?"0":"1");
		bInfo.put("videoErrorMsg", error_msg);
		bInfo.put("videoErrorCode", String.valueOf(error_code));
		String cdnIP = null, IP = null;
		try {
			// The error message stores the IP as an integer string; if parsing fails the exception
			// is caught and IP stays null, so the CDN IP from video info is used for both cdnIP
			// and IP.
			if (playerErrorMsg != null) {
				IP = PlayerUtil
						.intToIP(Integer.parseInt(playerErrorMsg.IP));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(videoInfo != null && !TextUtils.isEmpty(videoInfo.getCDNIP())) {
		    cdnIP = videoInfo.getCDNIP();
		}
		bInfo.put("cdnIP", (IP != null) ? IP : cdnIP);
		bInfo.put("vvId", mTrack.getVVId());
		bInfo.put("playerCore", "oneplayer");
		bInfo.put("playerSource", mTrack.getPlayerSource());
		bInfo.put("VPMIndex", String.valueOf(mTrack.getVPMIndex()));
		bInfo.put("videoType", videoInfo==null?null:videoInfo.getVideoCtype());
		bInfo.put("multiCDN", videoInfo==null?null:String.valueOf(videoInfo.isMultiCDN()));
		bInfo.put("shiftCDN", TrackUtil.getDimension(mTrack, "shiftCDN"));
		bInfo.put("vid", videoInfo==null?null:videoInfo.getVid());
		bInfo.put("showId", videoInfo==null?null:videoInfo.getShowId());
		bInfo.put("psid", TrackUtil.getPsId(videoInfo));
		bInfo.put("quitType", getQuitType());
		bInfo.put("fileFormat", mTrack.mVVTrack.getFileFormat(videoInfo));
		bInfo.put("userId", mTrack.getUserId());
		bInfo.put("isCDN", TrackUtil.getDimension(mTrack, "isCDN"));
		String playUrl;
		if(playerErrorMsg != null) {
			playUrl = playerErrorMsg.URL;
		}else {
			// The URL from the player error takes priority, and the track's URL is used only when
			// there is none; the fileId below is taken from whichever URL was chosen.
			playUrl = mTrack.mVVTrack.getUrl(videoInfo);
		}
		bInfo.put("URL", playUrl);
		bInfo.put("fileId", getNotEmptyString(PlayerLoadingMsg.getFileId(playUrl)));
		bInfo.put("IP", (IP!=null)?IP:cdnIP);
		String via = null,connInfo = null;
		if(playerErrorMsg != null) {
			via = getNotEmptyString(playerErrorMsg.via);
			connInfo = getNotEmptyString(playerErrorMsg.connList);
		}
		bInfo.put("via",via);
		bInfo.put("connList", connInfo);
		bInfo.put("isRtmpe", TrackUtil.getDrmType(videoInfo));
		bInfo.put("decodingType", TrackUtil.getDecodingType(mTrack));
		try {
			// The key is put with null first, so clientIP is always present even when the UPS data
			// is missing.
			bInfo.put("clientIP", null);
			if(videoInfo!=null && videoInfo.getVideoInfo()!=null&&videoInfo.getVideoInfo().getUps()!=null) {
				if(videoInfo.getVideoInfo().getUps().ups_client_netip != null){
					bInfo.put("clientIP", videoInfo.getVideoInfo().getUps().ups_client_netip);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

		if (!PlayerUtil.hasInternet(mContext)) {
			bInfo.put("brokenLink", "1");
		}else {
			bInfo.put("brokenLink", "0");
		}

		// playVideoInfo is read without a null check here, unlike videoInfo.
		bInfo.put("vvSource", playVideoInfo.getString("vvSource"));
		bInfo.put("videoCode", mTrack.getVideoCodec());
		bInfo.put("videoErrorCode", String.valueOf(error_code));
		bInfo.put("sourceIdentity", "示例");
		bInfo.put("streamType", TrackUtil.getStreamType(videoInfo));
		bInfo.put("netStatus", StaticsUtil.getNetStatus());
		bInfo.put("isVip", mTrack.isVip()?"1":"0");

		LinkedHashMap<String,Double> pInfo = new LinkedHashMap<String, Double>(); 
		pInfo.put("loading2backtime", loading2backtime);
		// Without a player error message both timings are reported as 0.
		pInfo.put("KTime", playerErrorMsg!=null?getDoubleValueForPlayErrInfo(playerErrorMsg.KTime):0);
		pInfo.put("CDNTime", playerErrorMsg!=null?getDoubleValueForPlayErrInfo(playerErrorMsg.CDNTime):0);
		pInfo.put("speedX", Double.valueOf(playVideoInfo.getDouble("speedX", 0)));
		pInfo.put("feedType", Double.valueOf(playVideoInfo.getDouble("feedMode", 0)));
		pInfo.put("impairmentCount", mTrack.mImpairmentTrack.getImpairmentFrequency());
		// Both maps are passed in before submission, so any entries this adds go out with the
		// report.
		Track.updateShuttleDecodingType(videoInfo, bInfo, pInfo, mTrack);
		VpmProxy.commitPlayErrInfoStatistics(bInfo, pInfo, isStartPlaying);
		TrackUtil.printlog(TAG, "error", bInfo, pInfo);

		TLogUtil.vpmLog(TAG+":baseInfo:" + bInfo.toString());
		
		TLogUtil.vpmLog(TAG+":statisticsInfo:" + pInfo.toString());

		// "playing" if the real video had started when the error was reported, otherwise
		// "beforePlay".
		String pointType = isStartPlaying ? "playing" : "beforePlay";
		mTrack.onMonitorPoint(pointType, bInfo, pInfo);
	}
	
	private String getNotEmptyString(String str) {
		return TextUtils.isEmpty(str)?null:str;
	}
	
	private double getDoubleValueForPlayErrInfo(String key) {
		return TrackUtil.getDoubleValueForPlayErrInfo(key);
	}

	public void onError(int type, int extra, PlayVideoInfo msg,SdkVideoInfo playItem) {

		if(playItem!=null) {
			// These types go out as "-996" for anything not played locally.
			if ((type == 1006
					|| type == 1005
					|| type == 2004
					|| type == 1111
					|| type == 1008
					|| type == 1010
					|| type == 1023
					|| type == 3001
					|| type == 3002)
					&& !"local".equals(playItem.getPlayType()))
			{
				onError(mContext, "-996", msg,playItem,new TrackVpmErrorInfo(extra));
			}else if ("local".equals(playItem.getPlayType())&&type == 1006 || type == 2004 || type == 1005
					||type==1009||type == 3001||type ==3002){
				onError(mContext, "-106", msg,playItem,new TrackVpmErrorInfo(extra));// 本地视频缓存错误
			}else if(type == 1002) {
				onError(mContext, "-996", msg,playItem,new TrackVpmErrorInfo(extra));
			}else if(type == 1) {
				onError(mContext, "-996", msg,playItem,new TrackVpmErrorInfo(extra));
			}else {
				// Every branch passes the same TrackVpmErrorInfo(extra); only the code string
				// differs. Nothing is reported when playItem is null.
				onError(mContext, "-996", msg,playItem,new TrackVpmErrorInfo(extra));
			}
		
  	   }
  }

	public void onError(Context context, String code,
			PlayVideoInfo playVideoInfo,SdkVideoInfo videoInfo,TrackVpmErrorInfo trackVpmErrorInfo) {

		// The code string only gates the call: an empty one returns early, and its value is not
		// read further here.
		if (TextUtils.isEmpty(code)) {
			return;
		}
		boolean isRealVideoStarted = mTrack.isRealVideoStarted;
		// Extra 29200 is reported directly and takes priority over any request error.
		if(trackVpmErrorInfo!=null&&trackVpmErrorInfo.error_extra==29200) {
			trackVpmError(isRealVideoStarted,29200,playVideoInfo,videoInfo);
		}else {
			// A request error is used only if converting its HTTP status and action gives a
			// non-zero code, e.g. status 101 gives 20101.
			if(trackVpmErrorInfo!=null&&trackVpmErrorInfo.mVideoRequestError!=null&&
					ErrorTrack.getVideoRequestErrorCode(trackVpmErrorInfo.mVideoRequestError.getHttpStatus(), trackVpmErrorInfo.mVideoRequestError.getErrorCode())!=0) {
				trackVpmError(isRealVideoStarted,ErrorTrack.getVideoRequestErrorCode(trackVpmErrorInfo.mVideoRequestError.getHttpStatus(), trackVpmErrorInfo.mVideoRequestError.getErrorCode()),playVideoInfo,videoInfo);
			}else if(trackVpmErrorInfo!=null&&trackVpmErrorInfo.error_extra>=10000) {
				// Player extras of 10000 or more count as error codes in their own right.
				trackVpmError(isRealVideoStarted,trackVpmErrorInfo.error_extra,playVideoInfo,videoInfo);
			}else {
				String error_msg = "未知";
				int errorCode = 0;
				if(trackVpmErrorInfo!=null&&trackVpmErrorInfo.mVideoRequestError !=null) {
					error_msg = ErrorCodeUtil.getErrorMsg(trackVpmErrorInfo.mVideoRequestError.getErrorCode());
				} else

				if(trackVpmErrorInfo!=null) {
					error_msg = ErrorCodeUtil.getErrorMsg(trackVpmErrorInfo.error_extra);
				}
				// This fallback always reports code 0 with the best message found, and
				// isVideoError(0) is false.
				commitPlayErrInfoStatistics(isRealVideoStarted, errorCode, error_msg,playVideoInfo,videoInfo);
			}
		}
	}

	public void onError(Context context, String code, PlayVideoInfo playVideoInfo,SdkVideoInfo videoInfo) {
		if (TextUtils.isEmpty(code)) {
			return;
		}
        boolean isRealVideoStarted = mTrack.isRealVideoStarted;
        // A non-numeric code makes Integer.valueOf throw NumberFormatException, which is not
        // caught here.
        int errorCode = Integer.valueOf(code);
		trackVpmError(isRealVideoStarted,errorCode,playVideoInfo,videoInfo);
	}

	protected void trackVpmError(boolean isRealVideoStarted,int error_code, PlayVideoInfo playVideoInfo,SdkVideoInfo videoInfo) {
		commitPlayErrInfoStatistics(isRealVideoStarted, error_code, ErrorCodeUtil.getErrorMsg(error_code),playVideoInfo,videoInfo);
	}
	public void onStartLoading() {
		// A monotonic clock, converted to milliseconds.
		playingLoadingStartTime = System.nanoTime() / (1000 * 1000);
	}
	
	public void calLoading2backTime() {
		// Measured only once per loading start and only before real playback begins; clearing the
		// start time stops a second call from overwriting the value. For example, a start at 5000
		// ms and a call at 7500 ms gives 2500.
		if (playingLoadingStartTime > 0 && !mTrack.isRealVideoStarted) {
			loading2backtime =  (System.nanoTime() / (1000 * 1000))- playingLoadingStartTime;
			playingLoadingStartTime = 0;
		}
	}
	
	

}
