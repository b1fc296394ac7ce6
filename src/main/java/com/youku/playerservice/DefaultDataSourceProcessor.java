/*
 * Turns a video's stream data into a source string for the player, either a direct URL or an
 * M3U8-style playlist built in memory. The getUrl overloads all lead to the two-argument form,
 * which ignores the stream argument and branches on the video's play type. The playlist writer
 * emits header tags and then one entry per segment. Each entry has an EXTINF line with the segment
 * length, a start-time and quality marker on the first segment, and a DRM marker where required,
 * followed by the primary URL and an optional backup URL joined by a semicolon.
 */
package com.youku.playerservice;

import android.text.TextUtils;

import com.youku.player.util.Logger;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.PayInfo;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.data.StreamSegItem;
import com.youku.playerservice.player.BaseMediaPlayer;

import java.util.List;

@Deprecated
public class DefaultDataSourceProcessor implements IDataSourceProcessor {

    private static final String TAG = DefaultDataSourceProcessor.class.getSimpleName();

    /**
     * Player handed to the playlist builder for type 1 and type 3 videos.
     */
    private BaseMediaPlayer mPlayer;

    public DefaultDataSourceProcessor(BaseMediaPlayer player) {
        mPlayer = player;
    }

    @Override
    public String getUrl(SdkVideoInfo videoInfo) {
        return getUrl(videoInfo, null);
    }

    @Override
    public String getUrl(SdkVideoInfo videoInfo, BitStream stream, int segmentIndex) {
        // The segment index is ignored, so any index gives the same whole-video result.
        return getUrl(videoInfo, stream);
    }

    @Override
    public String getUrl(SdkVideoInfo videoInfo, BitStream stream) {

        String url = null;
        // Type 1 uses the current bit stream's segments and length, type 3 uses the video's own
        // segment list and total milliseconds, and type 2 returns the direct URL; any other type
        // leaves the result null.
        switch (videoInfo.getPlayVideoType()) {
            case 1:
                url = getM3u8(mPlayer, videoInfo, videoInfo.getCurrentBitStream().getStreamSegList(), videoInfo.getCurrentBitStream().getLength());
                break;
            case 3:
                url = getM3u8(mPlayer, videoInfo, videoInfo.getStreamSegList(), videoInfo.getSegsTotalVideoMilliSeconds());
                break;
            case 2:
                url = videoInfo.getDirectUrl();
                break;

        }
        return url;
    }

    /**
     * True only when pay info exists, paid equals 1 and a trail value is present; when pay info is
     * missing, the debug log prints 0 and non.
     */
    private static boolean checkIfTrailVideo(SdkVideoInfo video) {
        final PayInfo payInfo = video != null ? video.getPayInfo() : null;
        if (Logger.DEBUG) {
            Logger.d(TAG, "checkIfTrailVideo() - pay:" + (payInfo != null ? payInfo.paid : 0) + " trail:" + (payInfo != null ? payInfo.trail : "non"));
        }
        return (payInfo != null && payInfo.paid == 1 && payInfo.trail != null);
    }

    /**
     * Same playlist, built without a player.
     */
    public static String getM3u8(SdkVideoInfo videoInfo, List<StreamSegItem> segList, long segsTotalVideoMilliSeconds) {
        return getM3u8(null, videoInfo, segList, segsTotalVideoMilliSeconds);
    }

    public static String getM3u8(BaseMediaPlayer player, SdkVideoInfo videoInfo, List<StreamSegItem> segList, long segsTotalVideoMilliSeconds) {
        Logger.d(TAG, "getM3u8()");
        StringBuffer sb = new StringBuffer();
        sb.append("#PLSEXTM3U\n");
        // The target-duration tag carries the total milliseconds value exactly as passed in.
        sb.append("#EXT-X-TARGETDURATION:").append(segsTotalVideoMilliSeconds);
        sb.append("\n#EXT-X-VERSION:2\n");
        sb.append("#EXT-X-DISCONTINUITY\n");
        // A null segment list yields a playlist holding only the header tags and the end tag.
        for (int i = 0; segList != null && i < segList.size(); i++) {// 分段
            StreamSegItem streamSegItem = segList.get(i);

            sb.append("#EXTINF:").append(streamSegItem.getVideoLength());
            // RTMP videos append the demand type and file size to the RTMP URL, e.g. size 2048
            // adds &yk_demand_type=rtmpe&fileSize=2048; other videos use the CDN URL as is.
            String mulitSegUrl = videoInfo.isRTMP() ? (streamSegItem.getRTMPUrl()
                    + "&yk_demand_type=rtmpe&fileSize=" + streamSegItem.getSize()) : streamSegItem.getCDNUrl();
            if (i == 0) {// 第一段才打时间戳
                // Saved progress above 1000 takes precedence over a skipped head; e.g. progress
                // 500 with head skipping on, a head present and header time 90000 writes
                // START_TIME 90000.
                if (videoInfo.getProgress() > 1000) {
                    int realPlayTime = videoInfo.getProgress();
                    sb.append(" START_TIME ").append(realPlayTime);
                } else if (videoInfo.isSkipHeadTail() && videoInfo.hasHead() && videoInfo.getHeaderTime() > 0) {
                    int headerTime = videoInfo.getHeaderTime();
                    sb.append(" START_TIME ").append(headerTime);
                }
                // 增加当前码流类型
                sb.append(" HD ").append(videoInfo.getCurrentQuality());
            }
            // 打第二路CDN
            final String backUpCDN = videoInfo.getBackup(streamSegItem.getBackupUrlList());

            final int drmSkipCnt = videoInfo.getDrmSkipCnt();
            // With a skip count of 2, segments 0 and 1 get no marker and segments 2 onward do,
            // unless they are ads.
            if (i >= drmSkipCnt && drmSkipCnt != -1) {
                // 前几个视频不DRM || drmSkipNo=-1表示所有视频都不加密
                if (streamSegItem.getAD() != 1) {
                    // 不为广告加DRM
                    // 1 代表广告
                    sb.append(" DRM_ENCRYPT ");
                }
            }
            sb.append("\n");
            sb.append(mulitSegUrl);
            if (!TextUtils.isEmpty(backUpCDN)) {
                sb.append(";").append(backUpCDN);
            }

            sb.append("\n");
        }
        // The end-list tag closes the playlist, and the full text is logged before being returned.
        sb.append("#EXT-X-ENDLIST\n");
        Logger.d(TAG, "构建m3u8列表stream type:" + videoInfo.getCurrentQuality() + " vid:" + videoInfo.getVid());
        Logger.d(TAG, sb.toString());
        return sb.toString();
    }
}
