package com.youku.playerservice;

import android.os.Build;
import android.os.Bundle;

import com.youku.playerservice.util.concurrent.Callable;

/**
 * The client's identity and abilities that every play request carries, built once per player.
 * The video-info service's host is a setting: whoever starts the player points it at the service.
 */
public class PlayerConfig {
    private int mPlatformId;
    private String mPid;
    private String mVerName;
    private String mUserAgent;
    private Callable<String> mDynamicProperties;
    private String mUpsDomainHost;
    private final Bundle mExtras = new Bundle();

    public PlayerConfig setPlatformId(int platformId) {
        mPlatformId = platformId;
        return this;
    }

    public PlayerConfig setPid(String pid) {
        mPid = pid;
        return this;
    }

    public PlayerConfig setVerName(String verName) {
        mVerName = verName;
        return this;
    }

    public PlayerConfig setUserAgent(String userAgent) {
        mUserAgent = userAgent;
        return this;
    }

    public PlayerConfig setDynamicProperties(Callable<String> dynamicProperties) {
        mDynamicProperties = dynamicProperties;
        return this;
    }

    public PlayerConfig setUpsDomainHost(String upsDomainHost) {
        mUpsDomainHost = upsDomainHost;
        return this;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public Callable<String> getDynamicProperties() {
        return mDynamicProperties;
    }

    public String getUpsDomainHost() {
        return mUpsDomainHost;
    }

    /**
     * Host and IP that override the domain's own resolution; none by default.
     */
    public String getUpsReqHost() {
        return null;
    }

    public String getUpsReqIP() {
        return null;
    }

    public int getUpsType() {
        return 0;
    }

    /**
     * 0 is the normal on-demand mode.
     */
    public int getPlayerMode() {
        return 0;
    }

    public String getCCode() {
        return null;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        return mVerName;
    }

    public String getMacAddress() {
        return null;
    }

    public String getDecodeAbility() {
        return null;
    }

    public String getDecodeResolution50FPS() {
        return null;
    }

    public boolean isSupportPWHdr() {
        return false;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
