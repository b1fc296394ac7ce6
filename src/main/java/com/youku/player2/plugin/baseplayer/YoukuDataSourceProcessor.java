/*
 * Builds the address handed to the player for a video. Play types 1 and 4 get generated M3U8
 * playlist text for a bit stream, type 2 gets the direct URL, and any other type gets null. The
 * playlist is a fixed header followed by a body, and buildM3u8Body chooses its form: the server's
 * master text wrapped in markers, one entry pointing at the server's m3u8 URL, or one entry per
 * stream segment. All three body builders take the start time from getStartTime and end with
 * #EXT-X-ENDLIST.
 */
package com.youku.player2.plugin.baseplayer;

import android.net.Uri;
import android.text.TextUtils;

import com.youku.playerservice.IDataSourceProcessor;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.data.StreamSegItem;

import java.util.List;

/**
 * 视频信息处理类,主要用于视频地址和M3U8文件处理
 */
public class YoukuDataSourceProcessor implements IDataSourceProcessor {

    private final static String TAG = "YoukuDataSourceProcessor";

    @Override
    public String getUrl(SdkVideoInfo sdkVideoInfo) {
        // A null bit stream makes the two-argument form fall back to the current bit stream.
        return getUrl(sdkVideoInfo, null);
    }

    @Override
    public String getUrl(SdkVideoInfo sdkVideoInfo, BitStream bitStream) {
        String videoUrl = null;
        // If the current bit stream is also null, play types 1 and 4 return null.
        if (bitStream == null) {
            //使用当前清晰度
            bitStream = sdkVideoInfo.getCurrentBitStream();
        }

        switch (sdkVideoInfo.getPlayVideoType()) {
            case 1:
            case 4:
                if (bitStream != null) {
                    videoUrl = getM3u8(sdkVideoInfo, bitStream);
                }
                break;
            case 2:
                videoUrl = sdkVideoInfo.getDirectUrl();
                break;
            default:
                break;
        }
        return videoUrl;
    }

    @Override
    public String getUrl(SdkVideoInfo sdkVideoInfo, BitStream bitStream, int flag) {
        // The flag is ignored.
        return getUrl(sdkVideoInfo, bitStream);
    }

    public String getM3u8(SdkVideoInfo sdkVideoInfo, BitStream bitStream) {
        // Header and body share this buffer, and the header must be written first.
        StringBuffer buffer = new StringBuffer();
        // build header
        buildM3u8Header(buffer, bitStream.getLength());
        // build body
        buildM3u8Body(sdkVideoInfo, buffer, bitStream, false);

        return buffer.toString();
    }

    /**
     * build M3U8 Header Information
     */
    private void buildM3u8Header(StringBuffer buffer, long length) {
        // TARGETDURATION gets the raw length, while the body builders divide it by 1000 for
        // EXTINF. A length of 90000 gives "#EXT-X-TARGETDURATION:90000" here and "#EXTINF:90.0" in
        // the body.
        buffer.append("#PLSEXTM3U\n").append("#EXT-X-TARGETDURATION:").append(length).append("\n").append("#EXT-X-VERSION:2\n").append("#EXT-X-DISCONTINUITY\n");
    }

    /**
     * build M3U8 Body Information
     */
    private void buildM3u8Body(SdkVideoInfo sdkVideoInfo, StringBuffer buffer, BitStream bitStream, boolean isQuery) {
        //判断是否支持分段合成
        if (supportHls(sdkVideoInfo, bitStream)) {
            int quality = bitStream.getQualityType();
            String m3u8Text = bitStream.getM3u8Text();
            String m3u8Url = bitStream.getM3u8Url();

            // quality type 3 with a non-empty m3u8 text
            if (quality == 3 && !TextUtils.isEmpty(m3u8Text)) {
                // Quality 3 with non-empty text takes priority over any m3u8 URL.
                buildVideoMasterText(sdkVideoInfo, buffer, bitStream, isQuery);
            }
            // m3u8Url is null, so we create m3u8 ourself
            else if (m3u8Url == null) {
                //客户端分段式
                buildVideoSegItem(sdkVideoInfo, buffer, bitStream);
            } else {
                //sm=1 时使用整段式地址
                Uri m3u8Uri = Uri.parse(m3u8Url);
                // Only sm equal to "1" selects the single-entry form. For example, ...?sm=1 goes
                // to buildVideoM3u8Url, while a missing sm or sm=0 builds the playlist from
                // segments.
                if ("1".equals(m3u8Uri.getQueryParameter("sm"))) {
                    buildVideoM3u8Url(sdkVideoInfo, buffer, bitStream, isQuery);
                } else {
                    //客户端分段式
                    buildVideoSegItem(sdkVideoInfo, buffer, bitStream);
                }
            }
        } else {
            //客户端分段式
            buildVideoSegItem(sdkVideoInfo, buffer, bitStream);
        }
    }

    /**
     * 整段式处理，直接使用返回的 m3u8 地址
     * <p>
     * 地址中参数 sm=1 时使用整段式
     */
    private void buildVideoM3u8Url(SdkVideoInfo sdkVideoInfo, StringBuffer buffer, BitStream bitStream, boolean isQuari) {
        // Float division keeps fractions, so a length of 125500 gives 125.5.
        float times = (float) bitStream.getLength() / 1000;
        buffer.append("#EXTINF:").append(times);
        int startTime = 0;
        startTime = getStartTime(sdkVideoInfo);

        // When isQuari is true, 11000 ms is added to the start time.
        if (isQuari) {
            //起始时间加 11 秒
            startTime += 11 * 1000;
        }
        // This produces one line such as "#EXTINF:125.5 START_TIME 30000 HD 2", followed by the
        // m3u8 URL on its own line.
        buffer.append(" START_TIME ").append(startTime);
        buffer.append(" HD ").append(bitStream.getQualityType());
        buffer.append("\n");
        buffer.append(bitStream.getM3u8Url());
        buffer.append("\n");
        buffer.append("#EXT-X-ENDLIST\n");
    }

    /**
     * 将服务端返回的 master m3u8 文本包在 #EXT-RAW-MASTER-START / #EXT-RAW-MASTER-END 之间交给播放器
     */
    private void buildVideoMasterText(SdkVideoInfo sdkVideoInfo, StringBuffer buffer, BitStream bitStream, boolean isQuari) {
        // This writes the same EXTINF line as buildVideoM3u8Url, then the raw master text between
        // the two marker lines instead of a URL.
        float times = (float) bitStream.getLength() / 1000;
        buffer.append("#EXTINF:").append(times);
        int startTime = 0;
        startTime = getStartTime(sdkVideoInfo);

        if (isQuari) {
            //起始时间加 11 秒
            startTime += 11 * 1000;
        }
        buffer.append(" START_TIME ").append(startTime);
        buffer.append(" HD ").append(bitStream.getQualityType());
        buffer.append("\n");
        buffer.append("#EXT-RAW-MASTER-START").append("\n");
        buffer.append(bitStream.getM3u8Text()).append("\n");
        buffer.append("#EXT-RAW-MASTER-END").append("\n");
        buffer.append("#EXT-X-ENDLIST\n");
    }

    /**
     * 客户端分段式，按分段列表直接创建M3U8内容
     */
    private void buildVideoSegItem(SdkVideoInfo sdkVideoInfo, StringBuffer buffer, BitStream bitStream) {
        List<StreamSegItem> segItems = bitStream.getStreamSegList();
        String content = null;
        String videoUrl = null;
        // A null segment list writes no entries, only the end tag.
        for (int i = 0; (segItems != null && i < segItems.size()); i++) {
            StreamSegItem segItem = segItems.get(i);
            buffer.append("#EXTINF:").append(segItem.getVideoLength());
            if (sdkVideoInfo.isRTMP()) {
                // For RTMP, the demand type and the segment size are appended to the segment's
                // RTMP URL.
                videoUrl = segItem.getRTMPUrl() + "&yk_demand_type=rtmpe&fileSize=" + segItem.getSize();
            } else {
                videoUrl = segItem.getCDNUrl();
            }
            // Only the first segment line carries START_TIME and HD. HD comes from bitStream, as in
            // the other body builders.
            if (i == 0) {
                // Only the first entry carries START_TIME and HD.
                buffer.append(" START_TIME ").append(getStartTime(sdkVideoInfo));
                buffer.append(" HD ").append(bitStream.getQualityType());
            }

            int drmSkipCnt = sdkVideoInfo.getDrmSkipCnt();
            // Segments from index drmSkipCnt onward are marked, except ads (getAD 1), and none are
            // marked when the count is -1. With a count of 2 and three non-ad segments, only index
            // 2 is marked.
            if (i >= drmSkipCnt && drmSkipCnt != -1 && segItem.getAD() != 1
                    ) {
                buffer.append(" DRM_ENCRYPT ");
            }
            buffer.append("\n").append(videoUrl);
            // 追加备用地址
            content = sdkVideoInfo.getBackup(segItem.getBackupUrlList());
            // Backup addresses go on the same line as the main URL, after a semicolon.
            if (!TextUtils.isEmpty(content))
                buffer.append(";").append(content);

            buffer.append("\n");
        }
        buffer.append("#EXT-X-ENDLIST\n");
    }

    /**
     * 判断是否支持分段合成，RTMP、DRM 及清晰度 99 都不行
     */
    private boolean supportHls(SdkVideoInfo sdkVideoInfo, BitStream bitStream) {
        // Returns true only when the video is neither RTMP nor business DRM and the quality is not
        // 99.
        if (!sdkVideoInfo.isRTMP() && !sdkVideoInfo.isBusinessfDrm() && bitStream.getQualityType() != 99) {
            return true;
        }
        return false;
    }

    /**
     * 获取起始时间
     */
    private int getStartTime(SdkVideoInfo sdkVideoInfo) {
        int startTime = 0;
        // Progress must exceed 1000 to be used, so exactly 1000 falls through to the head time.
        // The result is 0 when neither case applies.
        if (sdkVideoInfo.getProgress() > 1000) {
            startTime = sdkVideoInfo.getProgress();
        } else if (sdkVideoInfo.isSkipHeadTail() && sdkVideoInfo.hasHead() && sdkVideoInfo.getHeaderTime() > 0) {
            startTime = sdkVideoInfo.getHeaderTime();
        }
        return startTime;
    }
}
