package com.youku.playerservice.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One stream of a video: its quality, codec and language, its length, and where it is played
 * from (an m3u8 address, m3u8 text, or a list of segments).
 */
public class BitStream {
    private final String mLogo;
    private final int mVrType;
    private final int mQualityType;
    private final String mStreamType;
    private final String mMediaType;
    private final boolean mH265;
    private final int mLength;
    private final long mSize;
    private final boolean mHdr;
    private final boolean mHfr;
    private final boolean mPWHdr;
    private int mWidth;
    private int mHeight;
    private String mM3u8Url;
    private String mM3u8Text;
    private String mAudioLang;
    private String mSubtitleLang;
    private String mHlsSubtitle;
    private String mHlsLogo;
    private String mDrmLicenseUri;
    private String mDrmKey;
    private String mDrmType;
    private List<StreamSegItem> mStreamSegList = new ArrayList<StreamSegItem>();

    public BitStream(String logo, int vrType, int qualityType, String streamType, String mediaType, boolean h265,
                     int length, long size, boolean hdr, boolean hfr, boolean pwhdr) {
        mLogo = logo;
        mVrType = vrType;
        mQualityType = qualityType;
        mStreamType = streamType;
        mMediaType = mediaType;
        mH265 = h265;
        mLength = length;
        mSize = size;
        mHdr = hdr;
        mHfr = hfr;
        mPWHdr = pwhdr;
    }

    public int getQualityType() {
        return mQualityType;
    }

    public String getStreamType() {
        return mStreamType;
    }

    public int getmVrType() {
        return mVrType;
    }

    /**
     * Milliseconds.
     */
    public int getLength() {
        return mLength;
    }

    public boolean isH265() {
        return mH265;
    }

    public boolean isHdr() {
        return mHdr;
    }

    public boolean isHfr() {
        return mHfr;
    }

    public boolean isPWHdr() {
        return mPWHdr;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public String getM3u8Url() {
        return mM3u8Url;
    }

    public void setM3u8Url(String m3u8Url) {
        mM3u8Url = m3u8Url;
    }

    public String getM3u8Text() {
        return mM3u8Text;
    }

    public void setM3u8Text(String m3u8Text) {
        mM3u8Text = m3u8Text;
    }

    public String getAudioLang() {
        return mAudioLang;
    }

    public void setAudioLang(String audioLang) {
        mAudioLang = audioLang;
    }

    public String getSubtitleLang() {
        return mSubtitleLang;
    }

    public void setSubtitleLang(String subtitleLang) {
        mSubtitleLang = subtitleLang;
    }

    public String getHlsSubtitle() {
        return mHlsSubtitle;
    }

    public void setHlsSubtitle(String hlsSubtitle) {
        mHlsSubtitle = hlsSubtitle;
    }

    public void setHlsLogo(String hlsLogo) {
        mHlsLogo = hlsLogo;
    }

    public void setDrmLicenseUri(String drmLicenseUri) {
        mDrmLicenseUri = drmLicenseUri;
    }

    public void setDrmKey(String drmKey) {
        mDrmKey = drmKey;
    }

    public void setDrmType(String drmType) {
        mDrmType = drmType;
    }

    public List<StreamSegItem> getStreamSegList() {
        return mStreamSegList;
    }

    public void setStreamSegList(List<StreamSegItem> streamSegList) {
        mStreamSegList = streamSegList;
    }

    @Override
    public String toString() {
        return "BitStream{quality=" + mQualityType + ", type=" + mStreamType + ", lang=" + mAudioLang + ", m3u8=" + mM3u8Url + "}";
    }
}
