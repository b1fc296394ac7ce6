package com.sl.whale.audioengine;

import android.content.Context;

/**
 * Stand-in for the phone maker's karaoke service (hardware in-ear monitoring) on Vivo devices. It
 * can't be had off such a device, so it reports itself unsupported and its calls do nothing.
 */
public class VivoKaraokeService {

    private static VivoKaraokeService instance;

    public static synchronized VivoKaraokeService getInstance(Context context) {
        if (instance == null) {
            instance = new VivoKaraokeService();
        }
        return instance;
    }

    public boolean isSupported() {
        return false;
    }

    public void start() {
    }

    public void stop() {
    }

    public void setMode(int mode) {
    }
}
