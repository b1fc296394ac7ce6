package com.youku.playerservice.util;

import com.youku.playerservice.constants.VideoQuality;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.SdkVideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the definitions a video offers, one per quality, in stream order.
 */
public class DefinitionInfo {
    public static List<String> getDefinitions(SdkVideoInfo videoInfo) {
        List<String> names = new ArrayList<String>();
        if (videoInfo == null || ListUtils.isEmpty(videoInfo.getBitStreamList())) {
            return names;
        }
        for (BitStream stream : videoInfo.getBitStreamList()) {
            String name = getName(stream.getQualityType());
            if (name != null && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    private static String getName(int quality) {
        switch (quality) {
            case VideoQuality.VIDEO_QUALITY_3GPHD:
                return "极速";
            case VideoQuality.VIDEO_QUALITY_SD:
                return "标清";
            case VideoQuality.VIDEO_QUALITY_HD:
                return "高清";
            case VideoQuality.VIDEO_QUALITY_HD2:
                return "超清";
            case VideoQuality.VIDEO_QUALITY_HD3:
                return "1080P";
            case VideoQuality.VIDEO_QUALITY_4K:
                return "4K";
            case VideoQuality.VIDEO_QUALITY_AUTO:
                return "自动";
            case VideoQuality.VIDEO_QUALITY_SOUND:
                return "音频";
            case VideoQuality.VIDEO_QUALITY_DOLBY:
                return "杜比";
            default:
                return null;
        }
    }
}
