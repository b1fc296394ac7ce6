/*
 * Java front end to a native Oboe-based recording and accompaniment engine: the static block loads
 * the native library, and the constructor creates the native instance and then pushes device
 * defaults into it. configureDevice reads the output sample rate and frames per buffer from
 * AudioManager, caps the rate at 48000 and forwards positive values; device features and output
 * latency are only logged, and a case-insensitive model blacklist turns off low-latency mode. The
 * other public methods forward straight to native calls, and OboeRecorderServiceImpl also calls
 * several native_ methods directly.
 */
package com.sl.whale.audioengine.audiorecorder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.NativeLibraryLoader;

import java.lang.reflect.Method;

public class OboeRecorder {

    private static final String TAG = OboeRecorder.class.getSimpleName();

    /**
     * 需要关闭Oboe低延时模式的设备
     */
    public static final String[] DEVICE_BLACKLIST = {
            "SM-G9500"
    };

    static {
        // Runs before any use of the class, so the native_ methods are bound before the
        // constructor calls them.
        NativeLibraryLoader.load();
    }

    /**
     * The logger is set up first, and native_create runs before configureDevice issues its native
     * setters.
     */
    public OboeRecorder(Context context) {
        AudioLogger.init(context);
        native_create();
        configureDevice(context);
    }

    private void configureDevice(Context context) {
        // The AudioManager properties read here exist only from API 17, so older devices leave the
        // native side's own defaults in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String sampleRateStr = am
                    .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            int defaultSampleRate;
            try {
                // A missing or non-numeric property, null included, makes parseInt throw
                // NumberFormatException, leaving 0, which the checks below treat as no value.
                defaultSampleRate = Integer.parseInt(sampleRateStr);
            } catch (NumberFormatException e) {
                defaultSampleRate = 0;
            }

            String framesPerBurstStr = am
                    .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            int framesPerBurst;
            try {
                framesPerBurst = Integer.parseInt(framesPerBurstStr);
            } catch (NumberFormatException e) {
                framesPerBurst = 0;
            }

            int outputLatency = 0;
            // Any reflection failure, including the method being absent, is swallowed and leaves
            // outputLatency at 0.
            try {
                // Hidden API, only used for logging
                Method method = am.getClass().getMethod(
                        "getOutputLatency", int.class);
                outputLatency = (Integer) method.invoke(am,
                        AudioManager.STREAM_MUSIC);

            } catch (Exception e) {

            }

            AudioLogger.info(TAG, "AudioManager getProperty defaultSampleRate = " + defaultSampleRate
                    + ", defaultFramesPerBurst = " + framesPerBurst + ", outputLatency = " + outputLatency);

            // Rates above 48000 are clamped, e.g. a reported 96000 becomes 48000, and a 0 from a
            // failed parse is never sent.
            if(defaultSampleRate > 48000){
                defaultSampleRate = 48000;
            }
            if (defaultSampleRate > 0) {
                native_setDefaultSampleRate(defaultSampleRate);
            }
            if (framesPerBurst > 0) {
                native_setDefaultFramesPerBurst(framesPerBurst);
            }
        }

        // These feature checks only feed the log line below; FEATURE_AUDIO_PRO exists from API 23,
        // hence the version guard.
        boolean hasAudioLowLatencyFeature =
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        boolean hasProFeature = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasProFeature =
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
        }

        AudioLogger.info(TAG, "Device feature hasAudioLowLatencyFeature = "
                + hasAudioLowLatencyFeature + ", hasProFeature = "
                + hasProFeature);

        // Only blacklisted models get an explicit call; others keep whatever low-latency setting
        // the native side holds.
        if (isBlacklistedDevice()) {
            AudioLogger.warn(TAG, "Found device in blacklist : " + Build.MODEL);
            native_enableLowLatencyMode(false);
        }
    }

    /**
     * Lowercases both sides so the match ignores case, and stops at the first hit.
     */
    private boolean isBlacklistedDevice() {
        boolean result = false;
        String currentModel = Build.MODEL;
        for (String blacklistedModel : DEVICE_BLACKLIST) {
            if (TextUtils.equals(blacklistedModel.toLowerCase(), currentModel.toLowerCase())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /*
     * 设置是否开启试听
     * */
    public void setAudioPreviewEnabled(boolean enable){
        native_enableAudioPreview(enable);
    }

    /**
     * Returns the native status code; OboeRecorderServiceImpl treats 0 as success for start, pause
     * and prepare.
     */
    public int start() {
        return native_start();
    }

    public int pause() {
        return native_pause();
    }

    public void stop() {
        native_stop();
    }

    /**
     * Passes the range straight to native; the service calls it either with a millisecond range or
     * with 0 and -1.
     */
    public int prepare(long start, long end) {
        return native_prepare(start, end);
    }

    public int getSampleRate() {
        return native_getSampleRate();
    }

    public void setAccompanyFilePath(String path, String originalSongPath) {
        native_setAccompanyFilePath(path, originalSongPath);
    }

    public void setAccompanyMode(int mode) {
        native_setAccompanyMode(mode);
    }

    public double getCurrentDb() {
        return native_getCurrentDb();
    }

    /**
     * Besides the wrappers above, the service calls native_seekToPlayPosition, native_setAudioApi,
     * native_getCurrentPlayTimeMillis, native_getVocalGain, native_setEarphoneVolume and
     * native_setAccVolume directly.
     */
    public native void native_create();
    public native void native_destroy();
    public native int native_prepare(long start,long end);

    // Start/Stop/Pause methods
    public native int native_start();
    public native void native_stop();
    public native int native_pause();

    public native void native_enableAudioPreview(boolean enable);

    /**
     * Static, so these are not tied to one instance; configureDevice calls them after
     * native_create.
     */
    public static native void native_setDefaultSampleRate(int sampleRate);
    public static native void native_setDefaultFramesPerBurst(int framesPerBurst);
    public native void native_enableLowLatencyMode(boolean enable);

    public native long native_seekToPlayPosition(long position);

    public native int native_getSampleRate();

    public native void native_setAccompanyFilePath(String path, String originalSongPath);

    public native void native_setAccompanyMode(int mode);

    public native void native_configRecordingFile(int sample_rate, int channel, int bit_rate, String dumpRecordingFilePath);

    public native int native_getDuration();

    public native double native_getCurrentDb();

    public native double native_getVocalGain();

    public native long native_getCurrentPlayTimeMillis();

    public native void native_setAudioApi(int audioApi);

    public native void native_setEarphoneVolume(float earphoneVolume);

    public native void native_setAccVolume(float left, float right);

    public native void disableEffect();

    public native void enableEffect();
}
