/*
 * Defines the quality codes used on the UPS side: plain resolutions 1 to 6, HDR variants 7 to 14,
 * PWHDR variants 15 to 22, Dolby at 30 and auto at 99. The same names carry other numbers in
 * VideoQuality: HD is 3 here but 1 there, and 99 means auto here but Dolby there. So a value must
 * be read with the interface it came from.
 */
package com.youku.playerservice.constants;

/**
 * Fields in an interface are implicitly public static final, so implementing it only brings these
 * names into scope.
 */
public interface UpsVideoQuality {
    /**
     * 3gp普清
     */
    public final static int VIDEO_QUALITY_3GPHD = 1;
    /**
     * 普清
     */
    public final static int VIDEO_QUALITY_SD = 2;
    /**
     * 超清
     */
    public final static int VIDEO_QUALITY_HD = 3;
    /**
     * 1080HD
     */
    public final static int VIDEO_QUALITY_HD2 = 4;
    /**
     * 2160HD
     */
    public final static int VIDEO_QUALITY_HD3 = 5;
    /**
     * 4k
     */
    public final static int VIDEO_QUALITY_4K = 6;
    /**
     * 普清HDR
     */
    public final static int VIDEO_QUALITY_SD_HDR = 7;
    /**
     * 超清HDR
     */
    public final static int VIDEO_QUALITY_HD_HDR = 8;
    /**
     * 1080PHDR
     */
    public final static int VIDEO_QUALITY_HD2_HDR = 9;
    /**
     * 1080PHDR - HFR
     */
    public final static int VIDEO_QUALITY_HD2_HDR_HFR = 10;
    /**
     * 2160PHDR
     */
    public final static int VIDEO_QUALITY_HD3_HDR = 11;
    /**
     * 2160PHDR - HFR
     */
    public final static int VIDEO_QUALITY_HD3_HDR_HFR = 12;
    /**
     * 4KHDR
     */
    public final static int VIDEO_QUALITY_4K_HDR = 13;
    /**
     * 4KHDR-HFR
     */
    public final static int VIDEO_QUALITY_4K_HDR_HFR = 14;
    /**
     * 普清PWHDR
     */
    public final static int VIDEO_QUALITY_SD_PWHDR = 15;
    /**
     * 超清PWHDR
     */
    public final static int VIDEO_QUALITY_HD_PWHDR = 16;
    /**
     * 1080P PWHDR
     */
    public final static int VIDEO_QUALITY_HD2_PWHDR = 17;
    /**
     * 1080P PWHDR - HFR
     */
    public final static int VIDEO_QUALITY_HD2_PWHDR_HFR = 18;
    /**
     * 2160P PWHDR
     */
    public final static int VIDEO_QUALITY_HD3_PWHDR = 19;
    /**
     * 2160P PWHDR - HFR
     */
    public final static int VIDEO_QUALITY_HD3_PWHDR_HFR = 20;
    /**
     * 4K PWHDR
     */
    public final static int VIDEO_QUALITY_4K_PWHDR = 21;
    /**
     * 4K PWHDR - HFR
     */
    public final static int VIDEO_QUALITY_4K_PWHDR_HFR = 22;
    /**
     * 原画，即杜比
     */
    public final static int VIDEO_QUALITY_DOLBY = 30;
    /**
     * ups对应的自动清晰度
     */
    public final static int VIDEO_QUALITY_AUTO = 99;

    /**
     * -1, like SD (2) and 4K (6), has the same value in VideoQuality; the other names are numbered
     * differently there.
     */
    public final static int VIDEO_QUALITY_UNKNOWN = -1;

}
