package com.youku.playerservice.data;

import com.youku.playerservice.constants.VideoQuality;

/**
 * How close two qualities are: each quality has a weight, ten apart from one definition to the
 * next, with HDR, high frame rate and Dolby just above their base. Streams are matched by the
 * smallest weight gap, and only gaps below QUALITY_WEIGHT_MAX_GAP count.
 */
public class QualityWeight {
    public static final int QUALITY_WEIGHT_MAX_GAP = 1000;

    public final int quality;
    public final int weight;

    public QualityWeight(int quality, int weight) {
        this.quality = quality;
        this.weight = weight;
    }

    /**
     * An unknown quality, audio (9) and auto (3) weigh 0.
     */
    public static QualityWeight getQualityWeight(int quality) {
        int weight;
        switch (quality) {
            case VideoQuality.VIDEO_QUALITY_3GPHD:
                weight = 10;
                break;
            case VideoQuality.VIDEO_QUALITY_SD:
                weight = 20;
                break;
            case VideoQuality.VIDEO_QUALITY_SD_HDR:
                weight = 21;
                break;
            case VideoQuality.VIDEO_QUALITY_HD:
                weight = 30;
                break;
            case VideoQuality.VIDEO_QUALITY_HD_HDR:
                weight = 31;
                break;
            case VideoQuality.VIDEO_QUALITY_HD2:
                weight = 40;
                break;
            case VideoQuality.VIDEO_QUALITY_HD2_HDR:
            case VideoQuality.VIDEO_QUALITY_HD2_PWHDR:
                weight = 41;
                break;
            case VideoQuality.VIDEO_QUALITY_HD2_HDR_HFR:
            case VideoQuality.VIDEO_QUALITY_HD2_PWHDR_HFR:
                weight = 42;
                break;
            case VideoQuality.VIDEO_QUALITY_HD3:
                weight = 50;
                break;
            case VideoQuality.VIDEO_QUALITY_HD3_HDR:
            case VideoQuality.VIDEO_QUALITY_HD3_PWHDR:
                weight = 51;
                break;
            case VideoQuality.VIDEO_QUALITY_HD3_HDR_HFR:
            case VideoQuality.VIDEO_QUALITY_HD3_PWHDR_HFR:
                weight = 52;
                break;
            case VideoQuality.VIDEO_QUALITY_DOLBY:
                weight = 53;
                break;
            case VideoQuality.VIDEO_QUALITY_4K:
                weight = 60;
                break;
            case VideoQuality.VIDEO_QUALITY_4K_HDR:
            case VideoQuality.VIDEO_QUALITY_4K_PWHDR:
                weight = 61;
                break;
            case VideoQuality.VIDEO_QUALITY_4K_HDR_HFR:
            case VideoQuality.VIDEO_QUALITY_4K_PWHDR_HFR:
                weight = 62;
                break;
            default:
                weight = 0;
                break;
        }
        return new QualityWeight(quality, weight);
    }
}
