/*
 * Exposes one OboeRecorder as a single process-wide player and recorder service and tracks
 * progress with an integer state. init creates the recorder once and sets state 1; a data-source
 * or initMetaData call sets 2 and prepares, reaching 3 on success; start moves 3 or 5 to 4, pause
 * moves 4 to 5, and stop moves any of 2 to 6 to 7. The moves to 3, 4 and 5 happen only when the
 * native call returns 0, while seekToPosition sets 4 whenever a recorder exists. Methods that
 * reach the recorder check it for null first, so calls before init skip it and return defaults.
 */
package com.sl.whale.audioengine.audiorecorder;

import android.content.Context;

import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.recording.exception.AudioConfigurationException;
import com.sl.whale.audioengine.recording.service.MusicSourceFlag;
import com.sl.whale.audioengine.recording.service.PlayerService;
import com.sl.whale.audioengine.recording.service.RecorderService;

public class OboeRecorderServiceImpl implements PlayerService, RecorderService {


    /**
     * Private, so the only instance comes from getInstance.
     */
    private OboeRecorderServiceImpl() {

    }


    /**
     * Creates the recorder on the first call only; later calls keep it and leave the state
     * unchanged.
     */
    public void init(Context context) {
        if (oboeRecorder == null) {
            oboeRecorder = new OboeRecorder(context);
            setState(1);
        }
    }

    /**
     * INSTANCE is built when getInstance first touches this holder, through JVM class
     * initialization.
     */
    private static class InstanceHolder {
        private static final OboeRecorderServiceImpl INSTANCE = new OboeRecorderServiceImpl();
    }

    private OboeRecorder oboeRecorder;

    private void setState(int state) {
        this.state = state;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {

    }

    @Override
    public boolean setAudioDataSourceFromPosition(String instrumentPath, long startTimeMills, long endTimeMils) {
        AudioLogger.info("OboeService","ffthread setAudioDataSourceFromPosition path : " + instrumentPath + ", startTimeMillis : "
                + startTimeMills + ", endTimeMillis : " + endTimeMils);
        return setAudioDataSourceFromPosition(instrumentPath, "", startTimeMills, endTimeMils);
    }

    @Override
    public boolean setAudioDataSourceFromPosition(String instrumentPath, String originSongPath, long startTimeMills, long endTimeMils) {
        AudioLogger.info("OboeService","ffthread setAudioDataSourceFromPosition path : " + instrumentPath + ", originalSongPath : "
                + originSongPath + ", startTimeMillis : " + startTimeMills + ", endTimeMillis : " + endTimeMils + ", mState : " + state);
        // Set to 2 unconditionally, so the state != 3 check below always passes and prepare runs
        // on every call, even after an earlier call prepared.
        setState(2);
        if (oboeRecorder != null) {
            oboeRecorder.setAccompanyFilePath(instrumentPath, originSongPath);
        }
        // A stored non-zero audio API is reapplied before prepare, since setAudioApi may have run
        // before init created the recorder.
        if (oboeRecorder != null && audioApi != 0) {
            oboeRecorder.native_setAudioApi(audioApi);
        }
        if (state != 3) {
            if (oboeRecorder != null) {
                if(oboeRecorder.prepare(startTimeMills, endTimeMils) == 0){
                    state = 3;
                }
            }
        }
        // True only when this call's prepare returned 0; without a recorder the state stays 2 and
        // false is returned.
        return state == 3;
    }

    @Override
    public boolean setDuetAudioDataSourceFromPosition(String instrumentPath, String singPath, long startTimeMills, long endTimeMils, int duetStatus, int duetAudioMode) {
        AudioLogger.info("OboeService","setDuetAudioDataSourceFromPosition Do Nothing");
        return false;
    }

    @Override
    public int getAccompanySampleRate() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return state == 4;
    }

    /**
     * Seeks using start only, ignoring end, and sets state 4 so isPlaying and isStart report true.
     */
    @Override
    public long seekToPosition(long start, long end) {
        long seekToMills = 0;
        if (oboeRecorder != null) {
            seekToMills = oboeRecorder.native_seekToPlayPosition(start);
            setState(4);
        }
        return seekToMills;
    }

    @Override
    public void setMusicSourceFlag(MusicSourceFlag musicSourceFlag) {
        if (oboeRecorder != null) {
            // Sends the enum's ordinal, so reordering MusicSourceFlag constants changes the number
            // passed to native.
            oboeRecorder.setAccompanyMode(musicSourceFlag.ordinal());
        }
    }

    @Override
    public int getPlayerCurrentTimeMills() {
        int currentTimeMills = 0;
        if (oboeRecorder != null) {
            // Narrows the native long to int.
            currentTimeMills = (int) oboeRecorder.native_getCurrentPlayTimeMillis();
        }
        return currentTimeMills;
    }

    @Override
    public void setVolume(float leftDb, float rightDb) {
        if (oboeRecorder != null) {
            oboeRecorder.native_setAccVolume(leftDb, rightDb);
        }
    }

    @Override
    public void setEarphoneVolume(float volume) {
        if (oboeRecorder != null) {
            oboeRecorder.native_setEarphoneVolume(volume);
        }
    }

    /**
     * 0 counts as unset: the prepare paths forward only a non-zero value, while setAudioApi
     * forwards whatever it is given.
     */
    private int audioApi = 0;
    private int state = 0;

    @Override
    public void setAudioApi(int audioApi) {
        this.audioApi = audioApi;
        if (oboeRecorder != null) {
            oboeRecorder.native_setAudioApi(audioApi);
        }
    }

    /**
     * Same preparation as the data-source path, but with range 0 and -1 and no file path; nothing
     * here throws the declared exception.
     */
    @Override
    public void initMetaData() throws AudioConfigurationException {
        setState(2);
        if (oboeRecorder != null && audioApi != 0) {
            oboeRecorder.native_setAudioApi(audioApi);
        }
        if (state != 3) {
            if (oboeRecorder != null) {
                if (oboeRecorder.prepare(0, -1) == 0) {
                    state = 3;
                }
            }
        }
    }

    @Override
    public boolean initAudioRecorderProcessor() {
        return true;
    }

    @Override
    public boolean initDuetAudioRecorderProcessor() {
        return true;
    }

    @Override
    public void destroyAudioRecorderProcessor() {

    }

    @Override
    public double getRecordVolume() {
        double volume = 0;
        if (oboeRecorder != null) {
            // Truncates the decibel value toward zero, e.g. -12.7 becomes -12.0.
            volume = (int) oboeRecorder.getCurrentDb();
        }
        return volume;
    }

    @Override
    public double getVocalGain() {
        double vocalGain = 1;
        if (oboeRecorder != null) {
            vocalGain = oboeRecorder.native_getVocalGain();
        }
        return vocalGain;
    }

    @Override
    public void start() {
        AudioLogger.info("OboeService","start mState : " + state);
        // Starts only from the prepared (3) or paused (5) state; any other state ignores the call.
        if (state == 3 || state == 5) {
            startRecorder();
        }
    }

    private void startRecorder() {
        if (oboeRecorder != null) {
            if (oboeRecorder.start() == 0) {
                setState(4);
            }
        }
    }

    @Override
    public void pause() {
        if (state == 4) {
            pauseRecorder();
        }
    }

    private void pauseRecorder() {
        if (oboeRecorder != null) {
            if (oboeRecorder.pause() == 0) {
                setState(5);
            }
        }
    }

    @Override
    public void stop() {
        AudioLogger.info("OboeService","stop mState : " + state);
        // States 0, 1 and 7 are ignored; after a stop the state is 7, so start is refused until a
        // data-source or initMetaData call prepares again.
        if (state == 2 || state == 3 || state == 4 || state == 5 || state == 6) {
            stopRecorder();
        }
    }

    private void stopRecorder() {
        if (oboeRecorder != null) {
            // The state becomes 7 whatever the native side did, since native_stop returns nothing.
            oboeRecorder.stop();
            setState(7);
        }
    }

    @Override
    public int getSampleRate() {
        // 48000 is returned when no recorder exists.
        int sampleRate = 48000;
        if (oboeRecorder != null) {
            sampleRate = oboeRecorder.getSampleRate();
        }
        return sampleRate;
    }

    @Override
    public boolean isStart() {
        return state == 4;
    }

    @Override
    public void enableInEarMonitoring(boolean on) {
        AudioLogger.info("OboeService","enableInEarMonitoring on : " + on);
        if (oboeRecorder != null) {
            oboeRecorder.setAudioPreviewEnabled(on);
        }
    }

    @Override
    public void singByMe() {
        AudioLogger.info("OboeService","singByMe Do Nothing");
    }

    @Override
    public void singByOther() {
        AudioLogger.info("OboeService","singByOther Do Nothing");
    }

    @Override
    public void singByTogether() {
        AudioLogger.info("OboeService","singByTogether Do Nothing");
    }

    /**
     * Returns the one shared instance; init(Context) must be called on it before recorder calls
     * take effect.
     */
    public static OboeRecorderServiceImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

}
