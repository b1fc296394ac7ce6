package com.youku.playerservice.statistics;

import android.util.Log;

import com.youku.playerservice.PlayVideoInfo;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.SdkVideoInfo;

import java.util.Map;

/**
 * The values reports take from a video view.
 */
public class TrackUtil {
    /**
     * "net" or "local".
     */
    public static String getPlayWay(Track track, SdkVideoInfo videoInfo) {
        return videoInfo != null ? videoInfo.getPlayType() : "net";
    }

    /**
     * The quality as a number, or the Dolby stream type for Dolby.
     */
    public static String getVideoFormat(int quality, String dolbyStreamType) {
        return quality == 99 && dolbyStreamType != null ? dolbyStreamType : String.valueOf(quality);
    }

    public static String getMediaType(PlayVideoInfo playVideoInfo) {
        return playVideoInfo != null && playVideoInfo.getRequestQuality() == 9 ? "audio" : "video";
    }

    public static String getDimension(Track track, String key) {
        return track.getDimension(key);
    }

    public static String getPsId(SdkVideoInfo videoInfo) {
        return videoInfo != null && videoInfo.antiTheaftBean != null ? videoInfo.antiTheaftBean.psid : null;
    }

    /**
     * "1" for DRM video.
     */
    public static String getDrmType(SdkVideoInfo videoInfo) {
        return videoInfo != null && videoInfo.isDRMVideo() ? "1" : "0";
    }

    public static String getStreamType(SdkVideoInfo videoInfo) {
        BitStream stream = videoInfo != null ? videoInfo.getCurrentBitStream() : null;
        return stream != null ? stream.getStreamType() : null;
    }

    public static String getDecodingType(Track track) {
        return track.getVideoCodec();
    }

    /**
     * The number in a value of the player's error text; 0 when it is none.
     */
    public static double getDoubleValueForPlayErrInfo(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void printlog(String tag, String name, Map<String, String> dimensions, Map<String, Double> measures) {
        Log.d(tag, name + " " + dimensions + " " + measures);
    }
}
