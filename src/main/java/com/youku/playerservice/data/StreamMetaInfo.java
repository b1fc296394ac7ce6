package com.youku.playerservice.data;

/**
 * What a caller shows of one stream before playing it: quality, HDR, codec, language, type, size.
 */
public class StreamMetaInfo {
    private final int mQuality;
    private final boolean mHdr;
    private final boolean mHfr;
    private final String mLanguage;
    private String mStreamType;
    private long mStreamSize;

    public StreamMetaInfo(int quality, boolean hdr, boolean hfr, String language) {
        mQuality = quality;
        mHdr = hdr;
        mHfr = hfr;
        mLanguage = language;
    }

    public StreamMetaInfo setStreamType(String streamType) {
        mStreamType = streamType;
        return this;
    }

    public StreamMetaInfo setStreamSize(long streamSize) {
        mStreamSize = streamSize;
        return this;
    }
}
