/*
 * Defines the player-side quality codes, numbered apart from UpsVideoQuality; OnlineVideoRequest
 * converts the five base codes from 3GPHD to HD3 into UPS qxd strings. Each HDR code is its base
 * code plus 10: HD2 0 becomes 10 and 4K 6 becomes 16. The HFR form adds another 10, and the PWHDR
 * form adds 30 to the HDR code, so HD3_HDR 14 becomes HD3_PWHDR 44.
 */
package com.youku.playerservice.constants;

public interface VideoQuality {

    /**
     * 标清
     */
    public static final int VIDEO_QUALITY_SD = 2;
    /**
     * 流畅
     */
    public static final int VIDEO_QUALITY_3GPHD = 5;
    /**
     * 高清
     */
    public static final int VIDEO_QUALITY_HD2 = 0;
    /**
     * 超清
     */
    public static final int VIDEO_QUALITY_HD = 1;
    /**
     * HD
     */
    public static final int VIDEO_QUALITY_HD3 = 4;
    /**
     * 4K视频
     */
    public static final int VIDEO_QUALITY_4K = 6;
    /**
     * 音乐
     */
    public static final int VIDEO_QUALITY_SOUND = 9;

    /**
     * Auto is 3 here but 99 in UpsVideoQuality, and 99 is this interface's Dolby code.
     */
    public static final int VIDEO_QUALITY_AUTO = 3;

    /**
     * createQxdParam turns -1, like any code outside the five base ones, into an empty string.
     */
    public static final int VIDEO_QUALITY_UNKNOWN = -1;
    /**
     * 高清HDR
     */
    public static final int VIDEO_QUALITY_HD2_HDR = 10;
    /**
     * 1080PHDR - HFR
     */
    public static final int VIDEO_QUALITY_HD2_HDR_HFR = 20;
    /**
     * HDR
     */
    public static final int VIDEO_QUALITY_HD_HDR = 11;

    /**
     * 标清HDR
     */
    public static final int VIDEO_QUALITY_SD_HDR = 12;

    /**
     * 2160PHDR
     */
    public static final int VIDEO_QUALITY_HD3_HDR = 14;

    /**
     * 2160PHDR - HFR
     */
    public static final int VIDEO_QUALITY_HD3_HDR_HFR = 24;

    /**
     * 4KHDR
     */
    public static final int VIDEO_QUALITY_4K_HDR = 16;

    /**
     * 4KHDR - HFR
     */
    public static final int VIDEO_QUALITY_4K_HDR_HFR = 26;

    /**
     * 高清PWHDR
     */
    public final static int VIDEO_QUALITY_HD2_PWHDR = 40;

    /**
     * 1080P PWHDR - HFR
     */
    public final static int VIDEO_QUALITY_HD2_PWHDR_HFR = 50;

    /**
     * 2160P PWHDR
     */
    public final static int VIDEO_QUALITY_HD3_PWHDR = 44;

    /**
     * 2160P PWHDR - HFR
     */
    public final static int VIDEO_QUALITY_HD3_PWHDR_HFR = 54;

    /**
     * 4K PWHDR
     */
    public final static int VIDEO_QUALITY_4K_PWHDR = 46;

    /**
     * 4K PWHDR - HFR
     */
    public final static int VIDEO_QUALITY_4K_PWHDR_HFR = 56;

    /**
     * 原画，即杜比
     */
    public final static int VIDEO_QUALITY_DOLBY = 99;


}
