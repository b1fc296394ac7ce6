package com.sl.whale.audioengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

/**
 * What the device offers for recording: its output rate and burst size, the low-latency and pro
 * audio features, and a vendor karaoke (in-ear monitoring) service.
 */
public class AudioDeviceInfoDetector {

    private static AudioDeviceInfoDetector instance;

    private final Context context;
    private final AudioManager audioManager;

    private AudioDeviceInfoDetector(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AudioDeviceInfoDetector getInstance(Context context) {
        if (instance == null) {
            instance = new AudioDeviceInfoDetector(context);
        }
        return instance;
    }

    public boolean hasLowLatencyFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    public boolean hasProFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
    }

    public boolean isLowLatency() {
        return hasLowLatencyFeature();
    }

    public boolean isKaraokeEffectSupported() {
        return MiKaraokeService.getInstance(context).isSupported()
                || VivoKaraokeService.getInstance(context).isSupported();
    }

    public boolean isKtvRequired() {
        return isKaraokeEffectSupported();
    }

    public int getDefaultSampleRate() {
        return readProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, 44100);
    }

    public int getDefaultFramesPerBurst() {
        return readProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, 192);
    }

    public int getSampleRate() {
        return getDefaultSampleRate();
    }

    public int getFramesPerBuffer() {
        return getDefaultFramesPerBurst();
    }

    private int readProperty(String key, int fallback) {
        try {
            return Integer.parseInt(audioManager.getProperty(key));
        } catch (Exception e) {
            return fallback;
        }
    }
}
