package com.youku.playerservice;

import android.os.Bundle;

import com.youku.playerservice.data.request.UpsProxyInfo;

import java.util.Map;
import java.util.UUID;

/**
 * One play request: the video id, or a URL to play directly, and the options of the request.
 * Values that travel with the request but have no field of their own live in the extras bundle.
 */
public class PlayVideoInfo {
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * DRM kinds the client can play, as bits of getDrmType.
     */
    public enum DrmType {
        WIDEVINE(8);

        public final int value;

        DrmType(int value) {
            this.value = value;
        }
    }

    public String vid;
    public boolean isCache;
    public boolean panorama;
    public Map<String, String> adMap;
    public boolean mRequestTryBitStream;

    private String mUrl;
    private boolean mPlayDirectly;
    private int mRequestQuality = -1;
    private String mLanguageCode;
    private String mCCode;
    private int mDrmType = 7;
    private int mPoint = -1;
    private final Bundle mExtras = new Bundle();

    public PlayVideoInfo(String vid) {
        this.vid = vid;
    }

    public String getVid() {
        return vid;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean isPlayDirectly() {
        return mPlayDirectly;
    }

    public void setPlayDirectly(boolean playDirectly) {
        mPlayDirectly = playDirectly;
    }

    public boolean isCache() {
        return isCache;
    }

    public int getRequestQuality() {
        return mRequestQuality;
    }

    public void setRequestQuality(int requestQuality) {
        mRequestQuality = requestQuality;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public void setLanguageCode(String languageCode) {
        mLanguageCode = languageCode;
    }

    public String getCCode() {
        return mCCode;
    }

    public void setCCode(String cCode) {
        mCCode = cCode;
    }

    public int getDrmType() {
        return mDrmType;
    }

    public void addDrmType(DrmType drmType) {
        mDrmType |= drmType.value;
    }

    /**
     * Start point in milliseconds; -1 leaves it to the video info.
     */
    public int getPoint() {
        return mPoint;
    }

    public String getCkey() {
        return getString("ckey");
    }

    public String getPsid() {
        return getString("psid");
    }

    public String getDrmKey() {
        return getString("drmKey");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getShowId() {
        return getString("showId");
    }

    public String getPlaylistId() {
        return getString("playlistId");
    }

    public String getPassword() {
        return getString("password");
    }

    public String getSrc() {
        return getString("src");
    }

    public String getPlicSource() {
        return getString("plicSource");
    }

    public String getCensorValue() {
        return getString("censor");
    }

    public String getStream() {
        return getString("stream");
    }

    public int getPlayType() {
        return mExtras.getInt("playType");
    }

    public int getFileType() {
        return mExtras.getInt("fileType");
    }

    public int getVideoStage() {
        return mExtras.getInt("videoStage");
    }

    public int getVRType() {
        return mExtras.getInt("vrType");
    }

    public boolean isSkipHeadTail() {
        return getBoolean("skipHeadTail", false);
    }

    public boolean isNotRequest265() {
        return getBoolean("notRequest265", false);
    }

    public boolean isNoAdv() {
        return getBoolean("noAdv", false);
    }

    public UpsProxyInfo getUpsProxyInfo() {
        return null;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public void putString(String key, String value) {
        mExtras.putString(key, value);
    }

    public String getString(String key) {
        return mExtras.getString(key);
    }

    public void putDouble(String key, double value) {
        mExtras.putDouble(key, value);
    }

    public double getDouble(String key, double defaultValue) {
        return mExtras.getDouble(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mExtras.getBoolean(key, defaultValue);
    }

    @Override
    public String toString() {
        return "PlayVideoInfo{vid=" + vid + ", url=" + mUrl + ", playDirectly=" + mPlayDirectly
                + ", requestQuality=" + mRequestQuality + ", language=" + mLanguageCode + "}";
    }
}
