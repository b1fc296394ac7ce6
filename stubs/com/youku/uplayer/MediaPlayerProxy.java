package com.youku.uplayer;

import android.content.Context;

import com.youku.mediaplayer.MediaPlayerCore;
import com.youku.mediaplayer.PlayerType;

/**
 * Stand-in for the native player SDK's player facade: the core over the chosen engine, plus the
 * engine's DRM and tone settings, which have no engine here and do nothing. The stand-in engine
 * (AliMediaPlayer) is always there, and the device decodes every definition.
 */
public class MediaPlayerProxy extends MediaPlayerCore {

    public MediaPlayerProxy(Context context, PlayerType playerType) {
        super(context, playerType);
    }

    public static boolean isUplayerSupported() {
        return true;
    }

    public static boolean isHD2Supported() {
        return true;
    }

    public static boolean isHD3Supported() {
        return true;
    }

    public void setCopyright_key_client(String key) {
    }

    public void setDrmLicenseUri(String uri) {
    }

    public void setFMp4InHls(int value) {
    }

    public void setTcConfigPath(String path) {
    }
}
