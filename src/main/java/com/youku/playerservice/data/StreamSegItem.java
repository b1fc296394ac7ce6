package com.youku.playerservice.data;

/**
 * One segment of a stream: its file, size, length and addresses.
 */
public class StreamSegItem {
    private final String mFileId;
    private final long mSize;
    private final long mVideoLength;
    private final long mAudioLength;
    private final String mCDNUrl;
    private final String mRTMPUrl;
    private final int mAD;
    private String[] mBackupUrlList;

    public StreamSegItem(String fileId, long size, long totalMillisecondsVideo, long totalMillisecondsAudio,
                         String cdnUrl, String rtmpUrl, int ad) {
        mFileId = fileId;
        mSize = size;
        mVideoLength = totalMillisecondsVideo;
        mAudioLength = totalMillisecondsAudio;
        mCDNUrl = cdnUrl;
        mRTMPUrl = rtmpUrl;
        mAD = ad;
    }

    public void setCDNBackup(String[] backupUrls) {
        mBackupUrlList = backupUrls;
    }

    public String[] getBackupUrlList() {
        return mBackupUrlList;
    }

    /**
     * 1 marks an ad segment.
     */
    public int getAD() {
        return mAD;
    }

    public String getCDNUrl() {
        return mCDNUrl;
    }

    public String getRTMPUrl() {
        return mRTMPUrl;
    }

    public long getSize() {
        return mSize;
    }

    public long getVideoLength() {
        return mVideoLength;
    }
}
