/*
 * Runs a recording session: a player service plays the accompaniment, a recorder service captures
 * the microphone, and a native RecordingConsumer writes the output files. An integer state field
 * gates each public call. configure goes from IDLE through CONFIGURING to PREPARED, startRecording
 * starts or resumes capture, pause and seek switch between PAUSED and STARTED, and stopRecording
 * moves to STOPPING, from which prepareRecording can run again. A 50 ms timer thread reports
 * position and volume and signals completion at the end time. The player's completion listener is
 * a second path, and the lock-guarded completed flag makes completion fire once.
 */
package com.sl.whale.audioengine.recording;

import android.content.Context;
import android.os.Handler;

import com.sl.whale.audioengine.AudioConfig;
import com.sl.whale.audioengine.AudioDeviceInfoDetector;
import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.MiKaraokeService;
import com.sl.whale.audioengine.NativeLibraryLoader;
import com.sl.whale.audioengine.VivoKaraokeService;
import com.sl.whale.audioengine.preview.merger.AudioInfo;
import com.sl.whale.audioengine.preview.merger.MergeMusicInfo;
import com.sl.whale.audioengine.recording.exception.InitPlayerFailException;
import com.sl.whale.audioengine.recording.exception.InitRecorderFailException;
import com.sl.whale.audioengine.recording.exception.RecordingStudioException;
import com.sl.whale.audioengine.recording.exception.StartRecordingException;
import com.sl.whale.audioengine.recording.service.MusicSourceFlag;
import com.sl.whale.audioengine.recording.service.PlayerService;
import com.sl.whale.audioengine.recording.service.RecorderService;
import com.sl.whale.audioengine.recording.service.factory.PlayerServiceFactory;
import com.sl.whale.audioengine.recording.service.factory.RecorderServiceFactory;

import java.util.Timer;
import java.util.TimerTask;

public class CommonRecordingStudio {

    public interface RecordingStatusCallback {
        void onRecording(RecordingInfo recordingInfo);
    }

    public class RecordingInfo {
        public int position;            //当前进度
        public int volumeLevel;        //当前音量
    }

    public interface RecordingListener {
        void onCompletion();

        void onError(int err);
    }

    private static final String[]           unsupportedModels        = {
            "DRA-AL00",
            "Redmi 6",
            "MP1709",
            "HMA-AL00",
            "LON-AL00",
            "PACM00",
            "PBCM30"

    };
    /**
     * The gate methods below test set membership, not numeric order. So COMPLETED (6) still counts
     * as startable, pausable and stoppable.
     */
    private static final int                STATE_IDLE               = 0;
    protected static final int              STATE_CONFIGURING        = 1;
    private static final int                STATE_CONFIGURED         = 2;
    private static final int                STATE_PREPARED           = 3;
    private static final int                STATE_STARTED            = 4;
    private static final int                STATE_PAUSED             = 5;
    protected static final int              STATE_COMPLETED          = 6;
    protected static final int              STATE_STOPPING           = 7;
    private static final int                STATE_RELEASED           = 8;

    private static final RecordingImplType  DEFAULT_IMPL_TYPE        = RecordingImplType.OBOE_OPENSLES;

    protected RecorderService               recorderService          = null;
    protected PlayerService                 playerService            = null;
    protected Context                       context                  = null;
    protected String                        accompanyPath;
    protected String                        originalSongPath;
    protected String                        accompanyPcmPath;
    protected String                        vocalPcmPath;
    protected String                        vocalFilePath;
    protected MusicSourceFlag               musicSourceFlag          = MusicSourceFlag.accompany;
    protected boolean                       inEarMonitoring          = false;
    protected RecordingStatusCallback       statusCallback;
    protected RecordingListener             listener;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the studio must be built on
     * a thread that has one, and the posted onError callbacks run on that thread.
     */
    protected Handler                       handler                  = new Handler();
    protected long                          startOffsetMills         = 0;
    /**
     * -1 means no end limit. The timer only checks for completion when this value is positive.
     */
    protected long                          endTimeMills             = -1;
    /**
     * Read and written by both the timer thread and the player completion callback, always under
     * the instance lock. It is reset on each successful prepare.
     */
    protected boolean                       completed                = false;
    protected RecordingImplType             recordingImplType;
    protected AudioDeviceInfoDetector       audioDeviceDetector;
    protected RecordingConsumer             recordingConsumer;
    /**
     * Result of the last recordingConsumer.stopRecord call. stopRecording returns it unchanged
     * when called from a state that cannot stop, and startCapture resets it to 0.
     */
    protected int                           stopResult               = 0;
    private int                             state                    = STATE_IDLE;
    private Timer                           timer;
    /**
     * Stays 1.0 until stopRecording copies the recorder's gain into it.
     */
    private double                          vocalGain                = 1.0f;
    /**
     * Set when pausing. seekPlayback passes it to the player as the position to seek from.
     */
    private long                            pausePosition            = 0;
    private TimerTask                       callbackTask             = null;
    /**
     * A single instance reused on every timer tick. A callback that keeps the reference sees it
     * overwritten 50 ms later.
     */
    private RecordingInfo                   recordingInfo            = new RecordingInfo();

    static {
        NativeLibraryLoader.load();
    }

    public double getVocalGain(){
        return this.vocalGain;
    }

    public RecordingImplType getActualRecordingImplType() {
        return recordingImplType;
    }

    /**
     * When isKtvOpen is set and the detector reports KTV as required, the vendor service is
     * stopped and then started again. Low-latency impl types overwrite the global AudioConfig
     * sample rate and frames per buffer with the device values, which affects all code that reads
     * AudioConfig.
     */
    public CommonRecordingStudio(Context context, RecordingImplType recordingImplType, boolean isKtvOpen) {
        audioDeviceDetector = AudioDeviceInfoDetector.getInstance(context);
        this.recordingImplType = recordingImplType;

        if (isKtvOpen) {
            if (audioDeviceDetector.isKtvRequired()) {
                closeKTVService(context);
                enableKTVService(context);
            }

        }

        if (this.recordingImplType.isLowLatencySupported()) {
            AudioConfig.sampleRate = audioDeviceDetector.getSampleRate();
            AudioConfig.framesPerBuffer = audioDeviceDetector.getFramesPerBuffer();
        }
        AudioLogger.info("CommonRecordingStudio", "mRecordingImplType : " + this.recordingImplType);
        AudioLogger.info("CommonRecordingStudio", "mAudioDeviceInfoDetector : " + audioDeviceDetector);
    }

    /**
     * Tries the Mi service first and uses the Vivo one only when Mi is unsupported. It returns
     * whether either was started, and the constructor ignores that result.
     */
    private boolean enableKTVService(Context context) {
        boolean isEnable = false;
        if (MiKaraokeService.getInstance(context).isSupported()) {
            isEnable = true;
            AudioLogger.info("CommonRecordingStudio", "mi audio_karaoke_support : true");
            MiKaraokeService.getInstance(context).start();
            MiKaraokeService.getInstance(context).setEnabled(true);
        } else if (VivoKaraokeService.getInstance(context).isSupported()) {
            isEnable = true;
            AudioLogger.info("CommonRecordingStudio", "vivo audio_karaoke_support: true");
            VivoKaraokeService.getInstance(context).start();
            VivoKaraokeService.getInstance(context).setMode(1);
        }
        return isEnable;
    }

    /**
     * Checks vendors in the same order as enableKTVService, so it stops the same service that
     * would be started.
     */
    private void closeKTVService(Context context) {
        if (MiKaraokeService.getInstance(context).isSupported()) {
            AudioLogger.info("CommonRecordingStudio", "closeKTVService mi");
            MiKaraokeService.getInstance(context).stop();
        } else if (VivoKaraokeService.getInstance(context).isSupported()) {
            AudioLogger.info("CommonRecordingStudio", "closeKTVService vivo");
            VivoKaraokeService.getInstance(context).stop();
        }
    }

    public void setRecordingListener(RecordingListener listener) {
        this.listener = listener;
    }

    public boolean isLowLatencySupported() {
        return recordingImplType.isLowLatencySupported();
    }

    /**
     * Stores the paths and timing, then runs initRecording and prepareRecording back to back.
     * Prepare failures are not thrown from here. They arrive later as listener.onError(-2) on the
     * handler's thread.
     */
    public void configure(Context context, String accompanyPath,  String backAccompanyPath,String accompanyPcmPath, String vocalPcmPath, String vocalFilePath, RecordingStatusCallback callback, long startOffsetTimeMills, long durationInTimeMills) throws RecordingStudioException {
        AudioLogger.info("CommonRecordingStudio", "ffthread accompanyPath : " + accompanyPath + ", originalSongPath : " + backAccompanyPath + ", accompanyPcmPath : " + accompanyPcmPath + ", vocalPcmPath : " + vocalPcmPath + ", vocalFilePath : " + vocalFilePath + ", startOffsetTimeMills : " + startOffsetTimeMills + ", durationInTimeMills : " + durationInTimeMills);
        this.context = context;
        this.accompanyPath = accompanyPath;
        this.originalSongPath = backAccompanyPath;
        this.accompanyPcmPath = accompanyPcmPath;
        this.vocalPcmPath = vocalPcmPath;
        this.vocalFilePath = vocalFilePath;
        this.statusCallback = callback;
        this.startOffsetMills = startOffsetTimeMills;
        // A duration <= 0 sets endTimeMills to -1. Example: offset 10000 and duration 30000 give
        // an end of 40000 ms.
        if (durationInTimeMills > 0) {
            this.endTimeMills = startOffsetTimeMills + durationInTimeMills;
        } else {
            this.endTimeMills = -1;
        }
        initRecording();
        prepareRecording();
    }

    /**
     * Creates services only from IDLE. On a later configure made from STOPPING, the existing
     * services are kept and the state stays STOPPING, which prepareRecording also accepts. The
     * player always uses ANDROID_PLATFORM, whatever recordingImplType was chosen.
     */
    private void initRecording() {
        AudioLogger.info("CommonRecordingStudio", "ffthread initRecording, mState : " + state);
        if (isIdleState(state)) {
            playerService = PlayerServiceFactory.getInstance().createPlayerService(context, RecordingImplType.ANDROID_PLATFORM);
            recorderService = RecorderServiceFactory.getInstance().createRecorderService(context, recordingImplType);
            setState(STATE_CONFIGURING);
        }
    }

    /**
     * Runs only from CONFIGURING (first setup) or STOPPING (re-prepare after a stop). Both setup
     * steps are attempted even if the first one fails. On any failure the state stays CONFIGURED,
     * so startRecording rejects it and the listener receives -2.
     */
    public void prepareRecording() {
        AudioLogger.info("CommonRecordingStudio", "ffthread prepareRecording, mState : " + state);
        if (!isPreparedState(state)) {
            AudioLogger.error("CommonRecordingStudio", "ffthread invalid state for prepare, mState : " + state);
            return;
        }
        setState(STATE_CONFIGURED);
        boolean isConfigSuccess = true;
        try {
            initRecorderProcessor();
        } catch (RecordingStudioException e) {
            e.printStackTrace();
            isConfigSuccess = false;
        }

        try {
            setPlayerDataSource(startOffsetMills, endTimeMills);
        } catch (Exception e) {
            e.printStackTrace();
            isConfigSuccess = false;
        }

        if (isConfigSuccess) {
            setState(STATE_PREPARED);
        }

        // On success a new RecordingConsumer replaces any earlier one, and completed is cleared so
        // this recording can complete again.
        if (state == STATE_PREPARED) {
            recordingConsumer = new RecordingConsumer();
            completed = false;
            startPreviewMerge();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(-2);
                    }
                }
            });
        }
    }

    /**
     * Publishes the accompaniment path and vocal PCM path, with a null output path, as the global
     * MergeMusicInfo. It also overwrites AudioConfig.sampleRate with the recorder's rate, or with
     * 48000 when the rate is unknown.
     */
    private void startPreviewMerge() {
        int sampleRate = getSampleRate();
        AudioConfig.sampleRate = sampleRate;

        AudioInfo audioInfo = new AudioInfo(1, sampleRate, 0, 0, 1.0f, 1.0f, 1.0f, "", 0);
        MergeMusicInfo mergeMusicInfo = new MergeMusicInfo(accompanyPath, vocalPcmPath, null, sampleRate, audioInfo);
        AudioConfig.getInstance().setMergeMusicInfo(mergeMusicInfo);
    }

    /**
     * initMetaData runs before the processor is created. In-ear monitoring is applied again
     * afterwards, so a value set through setInEarMonitoring before configure, or during an earlier
     * recording, still applies to the new processor.
     */
    protected void initRecorderProcessor() throws RecordingStudioException {
        recorderService.initMetaData();
        if (!recorderService.initAudioRecorderProcessor()) {
            throw new InitRecorderFailException();
        }
        recorderService.enableInEarMonitoring(inEarMonitoring);
    }

    /**
     * The two-source overload is used only when originalSongPath has non-whitespace text. For
     * example, null or "  " goes to the accompaniment-only call. The music source flag and the
     * listener are set only after the data source succeeds.
     */
    protected void setPlayerDataSource(long startMills, long endMills) throws RecordingStudioException {
        boolean success = false;
        if (originalSongPath != null && originalSongPath.trim().length() > 0) {
            success = playerService.setAudioDataSourceFromPosition(accompanyPath, originalSongPath, startMills, endMills);
        } else {
            success = playerService.setAudioDataSourceFromPosition(accompanyPath, startMills, endMills);
        }
        if (!success) {
            throw new InitPlayerFailException();
        }

        playerService.setMusicSourceFlag(musicSourceFlag);
        // Registered again on every prepare, so a re-prepared session is still tied to this
        // studio's completed flag and listener.
        playerService.setOnCompletionListener(new PlayerService.OnCompletionListener() {
            @Override
            public void onCompletion() {
                // Shared with the timer task. completed is cleared on each successful prepare, so
                // onCompletion fires at most once per recording from either path.
                boolean firstCompletion;
                synchronized (CommonRecordingStudio.this) {
                    firstCompletion = !completed;
                    completed = true;
                }
                if (firstCompletion && listener != null) {
                    listener.onCompletion();
                }
            }
        });
    }

    public void setAccompanyMode(MusicSourceFlag mode) {
        AudioLogger.info("CommonRecordingStudio", "ffthread setAccompanyMode mode : " + mode.ordinal());
        musicSourceFlag = mode;
        if (playerService != null) {
            playerService.setMusicSourceFlag(mode);
        }
    }

    /**
     * Falls back to 48000 when there is no recorder service or it reports 0.
     */
    public int getSampleRate() {
        int sampleRate = 0;
        if (recorderService != null) {
            sampleRate = recorderService.getSampleRate();
        }
        if (sampleRate == 0) {
            sampleRate = 48000;
        }
        return sampleRate;
    }

    /**
     * Resumes from PAUSED. From PREPARED or COMPLETED it starts a fresh capture, which starts the
     * consumer again. If startCapture throws, the state is left unchanged.
     */
    public void startRecording() throws RecordingStudioException {
        AudioLogger.info("CommonRecordingStudio", "ffthread startRecording mState : " + state);
        if (!isStartableState(state)) {
            AudioLogger.error("CommonRecordingStudio", "ffthread invalid state for start, mState : " + state);
            return;
        }
        if (state == STATE_PAUSED) {
            resumeCapture();
        } else {
            startCapture();
        }
        setState(STATE_STARTED);
    }

    /**
     * The player starts before the recorder, and any exception from either becomes
     * StartRecordingException. The sample rate is passed as both the rate and the frameBuffer
     * argument. Timers start only once the consumer has been started.
     */
    private void startCapture() throws RecordingStudioException {
        stopResult = 0;
        try {
            playerService.start();
            recorderService.start();
        } catch (Exception e) {
            throw new StartRecordingException();
        }
        int sampleRate = getSampleRate();
        recordingConsumer.startRecord(accompanyPcmPath, vocalPcmPath, vocalFilePath, sampleRate, sampleRate);
        startTimers();
    }

    /**
     * Does not touch the consumer or the timers, because pauseRecording never stops them. Position
     * and volume reports keep running through a pause.
     */
    private void resumeCapture() throws RecordingStudioException {
        try {
            playerService.start();
            recorderService.start();
        } catch (Exception e) {
            throw new StartRecordingException();
        }
    }

    /**
     * Public and not gated by state. It destroys the recorder processor, so initRecorderProcessor
     * on the next prepare must recreate it before recording can start again.
     */
    public void stopCapture() {
        if (recorderService != null) {
            recorderService.stop();
            recorderService.destroyAudioRecorderProcessor();
        }
        if (playerService != null) {
            playerService.stop();
        }
    }

    /**
     * Allowed from PREPARED, STARTED and COMPLETED. Only the player is paused here. If
     * playerService is null the state does not change.
     */
    public void pauseRecording() {
        if (!isPausableState(state)) {
            AudioLogger.error("CommonRecordingStudio", "ffthread invalid state for pause, mState : " + state);
            return;
        }
        if (playerService != null) {
            playerService.pause();
            pausePosition = playerService.getPlayerCurrentTimeMills();
            AudioLogger.info("CommonRecordingStudio", "ffthread mPausePosition : " + pausePosition);

            setState(STATE_PAUSED);
        }
    }

    /**
     * Seeks from the saved pause position to the given position and sets STARTED with no state
     * check. A following startRecording is then rejected, and the running timers continue.
     */
    public void seekPlayback(long position) {
        if (playerService != null) {
            playerService.seekToPosition(pausePosition, position);
            setState(STATE_STARTED);
        }
    }

    /**
     * From a state that cannot stop, it returns the previous stopResult with no side effects.
     * Otherwise it stops the services, then the consumer, then the timers. It reads the vocal gain
     * after the recorder processor has been destroyed. STOPPING is set under the lock that the
     * timer's completion check also holds.
     */
    public int stopRecording() {
        AudioLogger.info("CommonRecordingStudio", "ffthread stopRecord, mState : " + state);

        if (!isStoppableState(state)) {
            return stopResult;
        }
        stopCapture();
        if (recordingConsumer != null) {
            stopResult = recordingConsumer.stopRecord();
        }
        cancelTimers();
        vocalGain = recorderService.getVocalGain();
        AudioLogger.info("CommonRecordingStudio", "mVocalGain : " + vocalGain);
        synchronized (this) {
            setState(STATE_STOPPING);
        }
        return stopResult;
    }

    public int getPlayerPosition() {
        int playerPosition = 0;
        if (playerService != null) {
            playerPosition = playerService.getPlayerCurrentTimeMills();
        }
        return playerPosition;
    }

    public void setInEarMonitoring(boolean enable) {
        AudioLogger.info("CommonRecordingStudio", "ffthread enableInEarMonitoring enable : " + enable);
        inEarMonitoring = enable;
        if (recorderService != null) {
            recorderService.enableInEarMonitoring(enable);
        }
    }

    public void setEarphoneVolume(float volume) {
        if (recorderService != null) {
            recorderService.setEarphoneVolume(volume);
        }
    }

    public void setPlayerVolume(float leftVolume, float rightVolume) {
        if (playerService != null) {
            playerService.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Maps decibels to a level with ceil((db + 30) / 0.3). For example, -15 dB gives 50, 0 dB
     * gives 100, and -30 dB gives 0. Levels below 0 clamp to 0 and there is no upper clamp. The
     * level is also 0 whenever the player position is 0.
     */
    public int getRecordVolumeLevel() {
        double db = 0.0;
        if (recorderService != null) {
            db = recorderService.getRecordVolume();
        }
        int volume = (int) Math.ceil((db + 30) / 0.3f);
        if (volume < 0 || getPlayerPosition() == 0) {
            volume = 0;
        }
        return volume;
    }

    /**
     * Both references are cleared, so the next startTimers creates a new Timer and task.
     */
    private void cancelTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (callbackTask != null) {
            callbackTask.cancel();
            callbackTask = null;
        }
    }

    /**
     * The timer == null guard stops a second capture start from adding another timer thread.
     * schedule with delay 0 and period 50 runs at once, then repeats with a fixed delay of 50 ms.
     */
    private void startTimers() {
        if (timer == null) {
            timer = new Timer();

            callbackTask = new CallbackTimerTask();
            timer.schedule(callbackTask, 0, 50);
        }
    }

    /**
     * Runs on the Timer's own thread, not the handler's thread. statusCallback.onRecording and any
     * listener.onCompletion from here are called on that thread.
     */
    class CallbackTimerTask extends TimerTask {

        @Override
        public void run() {
            if (statusCallback != null) {
                int playerPosition = 0;
                playerPosition = getPlayerPosition();
                recordingInfo.position = playerPosition;
                recordingInfo.volumeLevel = getRecordVolumeLevel();

                statusCallback.onRecording(recordingInfo);
                boolean reachedEnd = false;
                synchronized (CommonRecordingStudio.this) {
                    // Example: with endTimeMills 40000, position 40010 and state STARTED or
                    // PAUSED, this completes once. With endTimeMills -1 it never completes here.
                    // Setting completed also blocks the player completion path from firing again.
                    if (endTimeMills > 0 && playerPosition >= endTimeMills && !completed && isStoppableState(state)) {
                        completed = true;
                        setState(STATE_COMPLETED);
                        reachedEnd = true;
                    }
                }
                if (reachedEnd && listener != null) {
                    listener.onCompletion();
                }
            }
        }
    }

    private void setState(int state) {
        this.state = state;
    }

    private boolean isIdleState(int state) {
        return state == STATE_IDLE;
    }

    /**
     * True for the two states that prepareRecording may start from: first configuration and after
     * a stop.
     */
    private boolean isPreparedState(int state) {
        return state == STATE_CONFIGURING || state == STATE_STOPPING;
    }

    /**
     * Allows only PREPARED, PAUSED and COMPLETED.
     */
    private boolean isStartableState(int state) {
        boolean result = (state != STATE_IDLE &&
                state != STATE_CONFIGURING &&
                state != STATE_CONFIGURED &&
                state != STATE_STARTED &&
                state != STATE_STOPPING &&
                state != STATE_RELEASED);
        return result;
    }

    /**
     * Allows only PREPARED, STARTED and COMPLETED.
     */
    private boolean isPausableState(int state) {
        boolean result = (state != STATE_IDLE &&
                state != STATE_CONFIGURING &&
                state != STATE_CONFIGURED &&
                state != STATE_PAUSED &&
                state != STATE_STOPPING &&
                state != STATE_RELEASED);
        return result;
    }

    /**
     * Allows CONFIGURED, PREPARED, STARTED, PAUSED and COMPLETED.
     */
    private boolean isStoppableState(int state) {
        boolean result = (state != STATE_IDLE &&
                state != STATE_CONFIGURING &&
                state != STATE_STOPPING &&
                state != STATE_RELEASED);
        return result;
    }

    /**
     * Returns the raw state code, one of the STATE_ constants 0 to 8.
     */
    public int getPlayState() {
        return state;
    }
}
