package com.youku.antitheftchain.interfaces;

import android.content.Context;

/**
 * Stand-in for the anti-leech SDK: what the key of a request is made from. The SDK that signs
 * requests with it can't be had, and the video-info stand-in server asks for no key, so the values
 * are not kept.
 */
public class AntiTheftChainParam {
    public void setVid(String vid) {
    }

    public void setServerEnv(int serverEnv) {
    }

    public void setContext(Context context) {
    }

    public void setClientTs(String clientTs) {
    }

    public void setAntiTheftChainClientType(AntiTheftChainClientType clientType) {
    }

    public void setCcode(String ccode) {
    }

    public void setClientIP(String clientIP) {
    }

    public void setUtid(String utid) {
    }
}
