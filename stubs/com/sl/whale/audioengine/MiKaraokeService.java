package com.sl.whale.audioengine;

import android.content.Context;

/**
 * Stand-in for the phone maker's karaoke service (hardware in-ear monitoring) on Mi devices. It
 * can't be had off such a device, so it reports itself unsupported and its calls do nothing.
 */
public class MiKaraokeService {

    private static MiKaraokeService instance;

    public static synchronized MiKaraokeService getInstance(Context context) {
        if (instance == null) {
            instance = new MiKaraokeService();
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

    public void setEnabled(boolean enabled) {
    }
}
