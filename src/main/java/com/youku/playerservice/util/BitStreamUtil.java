/*
 * Chooses and converts video streams for playback. getRealVideoQuality picks a BitStream from the
 * SdkVideoInfo stream list: an exact match for the requested quality type and audio language,
 * otherwise the nearest type by QualityWeight, retried without the language filter when nothing
 * fits. An auto request (-1 or 3) with no matching stream is first turned into a concrete quality
 * by getAutoRealQualityFromServer, which uses the controller's stream_mode, decoder support and
 * screen height. buildMasterBitStream turns Master entries into type-3 BitStreams, and the two
 * change...Quality methods translate quality codes between ups and client numbering. getFirstSlice
 * returns a flag string chosen from config switches, player state, HLS support and playback
 * history.
 */
package com.youku.playerservice.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.youku.player.util.Logger;
import com.youku.player.util.OrangeConfigProxy;
import com.youku.playerservice.Player;
import com.youku.playerservice.PlayerConfig;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.MediaMap;
import com.youku.playerservice.data.QualityWeight;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.playerservice.history.HistoryInfo;
import com.youku.playerservice.history.HistoryManager;
import com.youku.uplayer.MediaPlayerProxy;
import com.youku.upsplayer.module.FirstSlice;
import com.youku.upsplayer.module.Master;
import com.youku.upsplayer.module.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitStreamUtil {

    public static final String TAG = "BitStreamUtil";

    /**
     * 获取真实的segs
     *
     * @param context
     * @param quality
     * @param audioLang
     * @param mSdkVideoInfo
     * @param mPlayerConfig
     * @return
     */
    public static BitStream getRealVideoQuality(Context context, int quality, String audioLang, SdkVideoInfo mSdkVideoInfo,
                                                PlayerConfig mPlayerConfig) {
        BitStream resultVideoSegment = null;
        String vid = mSdkVideoInfo.getVid();
        List<BitStream> videoQualityList = mSdkVideoInfo.getBitStreamList();
        // videoInfo
        VideoInfo upsVideoInfo = mSdkVideoInfo.getVideoInfo();
        // An empty list is only logged; the loops below then find nothing and the method returns
        // null.
        if (videoQualityList == null || videoQualityList.size() == 0) {
            Logger.e(TAG, "getBitStreamByQuality null, qualityType:" + quality
                    + " langCode:" + audioLang);
            TLogUtil.playLog("BitStreamList is null：" + vid);
        }

        // 如果是自动档
        if (quality == -1 || quality == 3) {
            // The first stream whose type equals the requested auto value wins; with a language
            // given the language must match as well, with null any language is taken.
            for (BitStream videoSegment : videoQualityList) {
                if (videoSegment.getQualityType() == quality) {
                    if (audioLang != null) {
                        if (audioLang.equals(videoSegment.getAudioLang())) {
                            resultVideoSegment = videoSegment;
                            break;
                        }
                    } else {
                        resultVideoSegment = videoSegment;
                        break;
                    }
                }
            }
            if (resultVideoSegment != null) {
                return resultVideoSegment;
            }
            // 没有找到自动档码流时，按服务器下发的清晰度继续查找
            quality = getAutoRealQualityFromServer(context, upsVideoInfo);
        }

        // weight holds the smallest gap found so far; starting at QUALITY_WEIGHT_MAX_GAP means a
        // stream is accepted only if its gap is within that bound.
        int weight = QualityWeight.QUALITY_WEIGHT_MAX_GAP;
        for (BitStream videoSegment : videoQualityList) {
            // VR (type 9) is only ever matched exactly and never approximated by weight, while
            // every other request skips type-9 streams.
            if (quality == 9) {
                // VR只取音轨匹配的第一个VR码流
                if (videoSegment.getQualityType() == quality
                        && (audioLang == null || audioLang.equals(videoSegment.getAudioLang()))) {
                    resultVideoSegment = videoSegment;
                    break;
                }
            } else {
                if (quality != 9) {
                    if (videoSegment.getQualityType() == 9) {//跳过vr
                        continue;
                    }
                }

                // 是否需要该音轨
                if (audioLang == null || audioLang.equals(videoSegment.getAudioLang())) {
                    // An exact match sets weight to 0, so afterwards only streams with a zero gap
                    // can replace it.
                    if (videoSegment.getQualityType() == quality) {
                        // Among streams of the same type the one with the larger getmVrType is
                        // kept; on a tie the earlier stream stays.
                        if (resultVideoSegment != null && resultVideoSegment.getQualityType() == videoSegment.getQualityType()) {//相同档位保留vrType较大的
                            if (videoSegment.getmVrType() <= resultVideoSegment.getmVrType()) {
                                continue;
                            }
                        }
                        resultVideoSegment = videoSegment;
                        weight = 0;
                    } else {
                        int item_weight = Math
                                .abs(QualityWeight.getQualityWeight(videoSegment
                                        .getQualityType()).weight
                                        - QualityWeight.getQualityWeight(quality)
                                        .weight);
                        // Because of <=, a later stream with an equal gap replaces the current one
                        // unless the same-type vrType rule keeps it. Example: requested weight 50
                        // and streams with weights 40 then 60 both have gap 10, so the 60 stream
                        // ends up chosen.
                        if (item_weight <= weight) {
                            if (resultVideoSegment != null && resultVideoSegment.getQualityType() == videoSegment.getQualityType()) {//相同档位保留vrType较大的
                                if (videoSegment.getmVrType() <= resultVideoSegment.getmVrType()) {
                                    continue;
                                }
                            }
                            resultVideoSegment = videoSegment;
                            weight = item_weight;
                        }
                    }
                }
            }
        }//end for

        // Second pass for a non-VR request that found nothing: the same weight and vrType rules
        // apply, but the audio language is ignored, so a stream in another language is returned
        // rather than null.
        if (resultVideoSegment == null && quality != 9) {
            Logger.e(TAG, "can not find bitStream!");
            TLogUtil.playLog("can not find bitStream vid:" + vid + " qualityType:" + quality
                    + " langCode:" + audioLang + ", find other bitstream!");

            weight = QualityWeight.QUALITY_WEIGHT_MAX_GAP;
            for (BitStream videoSegment : videoQualityList) {
                if (quality == 9 && videoSegment.getQualityType() == quality) {
                    resultVideoSegment = videoSegment;
                    break;
                }
                if (quality != 9) {
                    if (videoSegment.getQualityType() == 9) {//跳过vr
                        continue;
                    }
                }

                // 不再区分音轨
                if (videoSegment.getQualityType() == quality) {
                    if (resultVideoSegment != null && resultVideoSegment.getQualityType() == videoSegment.getQualityType()) {//相同档位保留vrType较大的
                        if (videoSegment.getmVrType() <= resultVideoSegment.getmVrType()) {
                            continue;
                        }
                    }
                    resultVideoSegment = videoSegment;
                    weight = 0;
                } else {
                    int item_weight = Math
                            .abs(QualityWeight.getQualityWeight(videoSegment
                                    .getQualityType()).weight
                                    - QualityWeight.getQualityWeight(quality)
                                    .weight);
                    if (item_weight <= weight) {
                        if (resultVideoSegment != null && resultVideoSegment.getQualityType() == videoSegment.getQualityType()) {//相同档位保留vrType较大的
                            if (videoSegment.getmVrType() <= resultVideoSegment.getmVrType()) {
                                continue;
                            }
                        }
                        resultVideoSegment = videoSegment;
                        weight = item_weight;
                    }
                }
            }//end for
        }

        return resultVideoSegment;
    }

    /**
     * Counts only streams of type 5, 2, 1 or 0 and skips every other type; a null list gives 0.
     */
    public static int getNonVipVideoStreamCount(List<BitStream> bitStreams) {
        int count = 0;
        if (bitStreams == null) {
            Logger.e(TAG, "getVideoStreamCount() - bitStreams is null");
        } else {
            for (BitStream bs : bitStreams) {
                int type = bs.getQualityType();
                if (type != 5 &&
                        type != 2 &&
                        type != 1 &&
                        type != 0) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    // 获取自动档对应的真实清晰度
    public static int getAutoRealQualityFromServer(Context context, VideoInfo upsVideoInfo) {
        // The default 2 is returned when the info or its controller is missing, or when
        // stream_mode is outside 1 to 5.
        int nReturn = 2;
        if (upsVideoInfo != null && upsVideoInfo.getController() != null) {
            switch (upsVideoInfo.getController().stream_mode) {
                case 5:
                    nReturn = 5;
                    break;
                case 4:
                    // stream_mode 4 gives 4 only when MediaPlayerProxy reports HD3 support,
                    // otherwise 0, which the checks below may lower further.
                    if (MediaPlayerProxy.isHD3Supported()) {
                        nReturn = 4;
                    } else {
                        nReturn = 0;
                    }
                    break;
                case 3:
                    nReturn = 0;
                    break;
                case 2:
                    nReturn = 1;
                    break;
                case 1:
                    nReturn = 2;
                    break;
                default:
                    nReturn = 2;
                    break;
            }
        }

        // 如果当前清晰度是超清，但是不支持播放H264下载的超清，默认给高清
        if (nReturn == 0 && !MediaPlayerProxy.isHD2Supported()) {
            nReturn = 1;
        }

        // 基线分辨率大于当前手机分辨率高度时逐级降档
        int height = PlayerUtil.getScreentResolutionHeight(context);
        if (nReturn == 0 && getMinVideoResolution(0) > height) {
            nReturn = 1;
        }

        if (nReturn == 1 && getMinVideoResolution(1) > height) {
            nReturn = 2;
        }

        return nReturn;
    }

    /**
     * Height threshold for the checks in getAutoRealQualityFromServer; types 2, 3, 5 and any
     * unlisted type share the default.
     */
    public static int getMinVideoResolution(int qualityType) {
        int resolution = 0;
        switch (qualityType) {
            case 0:
                resolution = 648;
                break;
            case 1:
                resolution = 486;
                break;
            case 4:
                resolution = 972;
                break;
            case 2:
            case 3:
            case 5:
            default:
                resolution = 432;
                break;
        }
        return resolution;
    }

    /**
     * 根据音轨返回自动档(master)的码流
     *
     * @param audioLang
     * @param mSdkVideoInfo
     * @return
     */
    public static BitStream getMasterVideoQuality(String audioLang, SdkVideoInfo mSdkVideoInfo) {
        // Returns null without master data, with an empty list, or when no type-3 stream matches
        // the language; a null audioLang takes the first type-3 stream in list order.
        if (mSdkVideoInfo == null || !mSdkVideoInfo.hasMaster()) {
            return null;
        }
        List<BitStream> videoQualityList = mSdkVideoInfo.getBitStreamList();
        if (videoQualityList == null || videoQualityList.size() == 0) {
            return null;
        }
        for (BitStream videoSegment : videoQualityList) {
            // 只返回MASTER m3u8
            if (videoSegment.getQualityType() == 3) {
                if (audioLang != null) {
                    if (audioLang.equals(videoSegment.getAudioLang())) {
                        return videoSegment;
                    }
                } else {
                    return videoSegment;
                }
            }
        }
        return null;
    }

    /**
     * 将ups返回的数据组装为masterlist返回的数据一样组织
     *
     * @param masters
     * @param lstSteamSegs_h265
     * @param lstSteamSegs
     */
    public static void buildMasterBitStream(Master[] masters, List<BitStream> lstSteamSegs_h265, List<BitStream> lstSteamSegs) {
        // An h264 entry becomes a type-3 stream added to lstSteamSegs. When h265 is supported and
        // present, a separate h265 stream goes to lstSteamSegs_h265; otherwise the h264 stream
        // object, if any, is added to that list too. videoSegment is reset on each pass, so a
        // master with neither entry adds nothing and never reuses the previous master's stream.
        for (Master masterData : masters) {
            BitStream videoSegment = null;
            if (!TextUtils.isEmpty(masterData.h264)) {
                videoSegment = new BitStream(masterData.logo, 0, 3,
                        "auto", "standard", false, 0, 0L, false, false, false);
                videoSegment.setAudioLang(masterData.language);
                videoSegment.setM3u8Text(masterData.h264);

                videoSegment.setHlsSubtitle(masterData.subtitle);

                videoSegment.setStreamSegList(new ArrayList<>());
                lstSteamSegs.add(videoSegment);
                TLogUtil.playLog("ups parse master ：auto format=3 h265=false");
            }

            if (MediaMap.supporth265() && !TextUtils.isEmpty(masterData.h265)) {
                videoSegment = new BitStream(masterData.logo, 0, 3,
                        "auto", "standard", true, 0, 0L, false, false, false);
                videoSegment.setAudioLang(masterData.language);
                videoSegment.setM3u8Text(masterData.h265);

                videoSegment.setHlsSubtitle(masterData.subtitle);

                videoSegment.setStreamSegList(new ArrayList<>());
                lstSteamSegs_h265.add(videoSegment);
                TLogUtil.playLog("ups parse master ：auto format=3 h265=true");
            } else {
                if (videoSegment != null) {
                    lstSteamSegs_h265.add(videoSegment);//没有内容的时候，退化，幂等
                    TLogUtil.playLog("ups parse master ：auto format=3 h265=false");
                }
            }
        }
    }

    /**
     * 将ups码流档位转换为客户端的码流档位
     *
     * @param upsQuality
     * @return
     */
    public static int changeUpsQualityToClientQuality(int upsQuality) {
        // Unknown codes return -1. Example: ups 4 gives client 0, and ups 99 gives client 3.
        int serverQuality = -1;
        switch (upsQuality) {
            case 1:
                serverQuality = 5;
                break;
            case 2:
                serverQuality = 2;
                break;
            case 3:
                serverQuality = 1;
                break;
            case 4:
                serverQuality = 0;
                break;
            case 5:
                serverQuality = 4;
                break;
            case 6:
                serverQuality = 6;
                break;
            case 7:
                serverQuality = 12;
                break;
            case 8:
                serverQuality = 11;
                break;
            case 9:
                serverQuality = 10;
                break;
            case 10:
                serverQuality = 20;
                break;
            case 17:
                serverQuality = 40;
                break;
            case 11:
                serverQuality = 14;
                break;
            case 18:
                serverQuality = 50;
                break;
            case 30:
                serverQuality = 99;
                break;

            case 12:
                serverQuality = 24;
                break;
            case 19:
                serverQuality = 44;
                break;
            case 13:
                serverQuality = 16;
                break;
            case 20:
                serverQuality = 54;
                break;
            case 14:
                serverQuality = 26;
                break;
            case 21:
                serverQuality = 46;
                break;

            case 22:
                serverQuality = 56;
                break;
            case 99:
                serverQuality = 3;
                break;
        }

        return serverQuality;
    }

    /**
     * 将客户端的码流档位转换为ups上的码流档位
     *
     * @param serverQuality
     * @return
     */
    public static int changeClientQualityToUpsQuality(int serverQuality) {
        // Each of the 22 listed codes round-trips through changeUpsQualityToClientQuality; for
        // example client 0 gives ups 4, client 3 gives ups 99, and unknown codes return -1.
        int upsQuality = -1;
        switch (serverQuality) {
            case 1:
                upsQuality = 3;
                break;
            case 5:
                upsQuality = 1;
                break;
            case 10:
                upsQuality = 9;
                break;
            case 2:
                upsQuality = 2;
                break;
            case 0:
                upsQuality = 4;
                break;
            case 4:
                upsQuality = 5;
                break;
            case 6:
                upsQuality = 6;
                break;
            case 12:
                upsQuality = 7;
                break;
            case 11:
                upsQuality = 8;
                break;
            case 20:
                upsQuality = 10;
                break;
            case 14:
                upsQuality = 11;
                break;
            case 24:
                upsQuality = 12;
                break;
            case 16:
                upsQuality = 13;
                break;
            case 26:
                upsQuality = 14;
                break;
            case 40:
                upsQuality = 17;
                break;
            case 44:
                upsQuality = 19;
                break;
            case 46:
                upsQuality = 21;
                break;
            case 50:
                upsQuality = 18;
                break;
            case 54:
                upsQuality = 20;
                break;
            case 56:
                upsQuality = 22;
                break;
            case 99:
                upsQuality = 30;
                break;
            case 3:
                upsQuality = 99;//master操作
                break;
        }

        return upsQuality;
    }

    public static String getFirstSlice(Player mediaPlayer, SdkVideoInfo mSdkVideoInfo) {
        // The result is "0" unless a slice applies: "1" for the first slice, "2" for the opening
        // slice when the head is skipped, "3" from getHistory. Each guard below returns "0" early,
        // and an exception thrown before a flag is set also leaves "0", since the catch is empty.
        String useFlag = "0";
        try {
            if (!OrangeConfigProxy.getInstance().getConfig("youku_player_config", "enable_first_slice", "true").equals("true")) {
                return useFlag;
            }
            // 原生feed不使用第一段缓存
            if (mediaPlayer.isFeedsMode()) {
                return useFlag;
            }

            // Videos shorter than 15 * 1000 never use a slice.
            if (mSdkVideoInfo.getDuration() < 15 * 1000) {
                return useFlag;
            }

            if (mSdkVideoInfo.getCurrentQuality() == 9) {
                return useFlag;
            }
            // Only proceeds when the player config extras carry playerSource "1".
            if (!"1".equals(mediaPlayer.getPlayerConfig().getExtras().getString("playerSource"))) {
                return useFlag;
            }
            // 只有开启HLS的才使用第一段
            if (!supportHls(mSdkVideoInfo, mSdkVideoInfo.getCurrentBitStream())) {
                return useFlag;
            }
            // 非开头，检查播放历史
            if (mSdkVideoInfo.getProgress() > 10 * 1000) {
                return getHistory(mSdkVideoInfo);
            }

            FirstSlice[] firstSlice = mSdkVideoInfo.getVideoInfo().getFirstSlice();
            if (firstSlice == null || firstSlice.length < 1) {
                return useFlag;
            }

            // When skipping the head is on and a head exists, the opening slice for the current
            // audio language is used; it gives "2" only if its duration is positive and its
            // opening slice is non-empty, otherwise "0" with the search stopped.
            if (mSdkVideoInfo.isSkipHeadTail() && mSdkVideoInfo.hasHead() && mSdkVideoInfo.getHeaderTime() > 0) {
                // Orange开关，默认开启
                if (OrangeConfigProxy.getInstance().getConfig("youku_player_config", "enable_skiptail_slice", "true").equals("true")) {
                    for (FirstSlice slice : firstSlice) {
                        if (mSdkVideoInfo.getCurrentBitStream().getAudioLang().equals(slice.langCode)) {
                            if (slice.openingSliceDur > 0) {//有片头，才用片头slice
                                useFlag = TextUtils.isEmpty(slice.openingSlice) ? "0" : "2";
                                break;
                            }
                        }
                    }
                } else {
                    return useFlag;
                }
            } else {
                // Without head skipping, the first slice matching the current audio language with
                // a non-empty firstSlice gives "1".
                for (FirstSlice slice : firstSlice) {
                    if (mSdkVideoInfo.getCurrentBitStream().getAudioLang().equals(slice.langCode) &&
                            !TextUtils.isEmpty(slice.firstSlice)) {
                        useFlag = "1";
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return useFlag;
    }

    /**
     * Returns "3" only when a history entry exists for vid_audioLang, its fileId still appears in
     * a current stream URL's last path segment, its local file exists and its start position is
     * within 30000 of the current progress; otherwise "0".
     */
    private static String getHistory(SdkVideoInfo mSdkVideoInfo) {
        String useFlag = "0";
        try {
            // 受Orange开关控制
            if (!OrangeConfigProxy.getInstance().getConfig("youku_player_config", "enable_history_first_slice", "true").equals("true")) {
                return useFlag;
            }
            // 自动档(master)不使用起播点缓存
            if (mSdkVideoInfo.getCurrentQuality() == 3) {
                return useFlag;
            }

            // Example: vid "abc" with audio language "default" gives the key "abc_default".
            String key = mSdkVideoInfo.getVid() + "_" + mSdkVideoInfo.getCurrentBitStream().getAudioLang();
            HistoryInfo historyInfo = HistoryManager.getInstance(null).getHistoryInfo(key);

            if (historyInfo == null) {
                return useFlag;
            }

            // Treated as transcoded until some stream's last path segment contains the recorded
            // fileId; an empty fileId returns "0" straight away.
            boolean hasTranscoded = true;
            if (!TextUtils.isEmpty(historyInfo.fileId)) {
                for (Iterator<BitStream> it = mSdkVideoInfo.getBitStreamList().iterator(); it.hasNext(); ) {
                    BitStream segment = it.next();
                    String orgFileId = Uri.parse(segment.getM3u8Url()).getLastPathSegment();
                    if (orgFileId.contains(historyInfo.fileId)) {
                        hasTranscoded = false;
                        break;
                    }
                }
            } else {
                return useFlag;
            }

            if (hasTranscoded) {
                TLogUtil.playLog("video has been trans coded, do not use history slice !");
                return useFlag;
            }

            // 文件不存在
            if (historyInfo.url == null || !new File(historyInfo.url).exists()) {
                return useFlag;
            }

            // 和开始播放的进度相同，才使用历史记录起播点
            if (Math.abs(mSdkVideoInfo.getProgress() - historyInfo.startPosition) < 30000) {
                useFlag = "3";
            }
        } catch (Exception e) {
        }
        return useFlag;
    }

    /**
     * 是否开启HLS
     *
     * @param videoInfo
     * @param videoSegment
     * @return
     */
    private static boolean supportHls(SdkVideoInfo videoInfo, BitStream videoSegment) {
        // RTMP and business-DRM videos never use HLS; self-DRM depends only on
        // OrangeUtil.enableTsDrm(); otherwise only quality 99 needs its own switch and every other
        // type is allowed.
        if (videoInfo.isRTMP() || videoInfo.isBusinessfDrm()) {
            return false;
        } else {
            if (videoInfo.isSelfDrm()) {
                if (OrangeUtil.enableTsDrm()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // 99档位需要Dolby开关开启
                if (videoSegment.getQualityType() == 99) {
                    if (OrangeUtil.enableTsDolby()) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return true;
            }
        }
    }
}
