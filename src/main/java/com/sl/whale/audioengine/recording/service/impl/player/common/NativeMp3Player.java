/*
 * Plays a song section through an AudioTrack while a background PlayerThread pulls 16-bit PCM from
 * the native MusicDecoder. The required order is: a prepare method (pick the decoder, read
 * metadata, open the file or files at an offset), then startPlayback (new AudioTrack and decode
 * thread), then play, which releases the thread waiting in awaitPlaybackReady. Pause and seek
 * reach the thread through volatile flags and a seek queue guarded by pauseLock. Reported
 * positions combine the track's head position with headBase and positionOffset.
 */
package com.sl.whale.audioengine.recording.service.impl.player.common;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import com.sl.whale.audioengine.AudioConfig;
import com.sl.whale.audioengine.AudioLogger;
import com.sl.whale.audioengine.recording.service.MusicSourceFlag;
import com.sl.whale.audioengine.recording.service.PlayerService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NativeMp3Player {

    /**
     * Length in shorts of each PlayerThread buffer. loadSourceWithMeta overwrites this static
     * default, so the value is shared by every instance.
     */
    protected static int bufferSize = 16384;
    private static int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    protected AudioTrack audioTrack;
    /**
     * Stays -1 until loadSourceWithMeta copies AudioConfig.sampleRate, so getSampleRate reports -1
     * before any source is loaded.
     */
    private int sampleRate = -1;
    private int streamType = -1;
    private PlayerService.OnCompletionListener completionListener = null;
    private int sourceDuration = 0;
    private MusicDecoder decoder;
    private Thread decodeThread;
    private volatile boolean stopped = false;
    protected volatile boolean playing = false;

    /**
     * Song time in milliseconds at which the current head count begins. It is set from the
     * decoder's open or seek result and added to every reported position.
     */
    private volatile int positionOffset = 0;
    /**
     * Head position treated as zero for position maths. PlayerThread moves it at each pause and
     * resume, so the silent frames written while paused are not counted.
     */
    private volatile long headBase = 0;


    /**
     * paused, pausedPosition and seekQueue are shared with PlayerThread; pauseLock orders the
     * updates made on caller threads.
     */
    private volatile boolean paused = false;
    private Object pauseLock = new Object();
    private volatile long pausedPosition = 0;

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setOnCompletionListener(PlayerService.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Single-file path: the long offsets are cast to int for the decoder. The opened start comes
     * back in seconds, e.g. 12.5 becomes positionOffset 12500.
     */
    public boolean prepareSource(String accompanyFilePath, long startOffsetTimeMills, long endOffsetTimeMillis) {
        decoder = AudioConfig.getInstance().getDecoder();
        boolean ok = loadSource(accompanyFilePath, null);
        if (ok) {

            float musicVolumePercent = AudioConfig.getInstance().getOriginalConfig().getPercent();

            float[] outParams = new float[1];
            decoder.openSingleFile(accompanyFilePath, musicVolumePercent, 2, sampleRate,
                    (int) startOffsetTimeMills, (int) endOffsetTimeMillis, outParams);
            positionOffset = (int) (outParams[0] * 1000);
        }
        return ok;
    }

    /**
     * Duet path opens both files at the vocal config volume and returns false, without opening
     * anything, when vocalFilePath is null or blank.
     */
    public boolean prepareDuetSource(String accompanyFilePath, String vocalFilePath,
                                     long startOffsetTimeMills, long endOffsetTimeMillis, int firstVoice, int secondVoice) {
        decoder = AudioConfig.getInstance().getDecoder();
        boolean ok = loadSourceWithMeta(accompanyFilePath, vocalFilePath, true, firstVoice, secondVoice);
        if (ok) {
            float musicVolumePercent = AudioConfig.getInstance().getVocalConfig().getPercent();
            float[] outParams = new float[1];
            if (vocalFilePath != null && vocalFilePath.trim().length() > 0) {
                decoder.openDuetFile(accompanyFilePath, vocalFilePath, musicVolumePercent, 2, sampleRate,
                        (int) startOffsetTimeMills, (int) endOffsetTimeMillis, outParams);
                positionOffset = (int) (outParams[0] * 1000);
            } else {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Opens accompaniment and vocal together when a vocal path is given, otherwise the
     * accompaniment alone; both use the original config volume.
     */
    public boolean prepareMixedSource(String accompanyFilePath, String vocalFilePath,
                                      long startOffsetTimeMills, long endOffsetTimeMillis) {
        decoder = AudioConfig.getInstance().getDecoder();
        boolean ok = loadSource(accompanyFilePath, vocalFilePath);
        if (ok) {
            float musicVolumePercent = AudioConfig.getInstance().getOriginalConfig().getPercent();

            float[] outParams = new float[1];
            if (vocalFilePath != null && vocalFilePath.trim().length() > 0) {
                decoder.openDuetFile(accompanyFilePath, vocalFilePath, musicVolumePercent, 2, sampleRate,
                        (int) startOffsetTimeMills, (int) endOffsetTimeMillis, outParams);
                positionOffset = (int) (outParams[0] * 1000);
            } else {
                decoder.openSingleFile(accompanyFilePath, musicVolumePercent, 2, sampleRate,
                        (int) startOffsetTimeMills, (int) endOffsetTimeMillis, outParams);
                positionOffset = (int) (outParams[0] * 1000);
            }
        }
        return ok;
    }

    private boolean loadSource(String accompanyFilePath, String vocalFilePath) {
        return loadSourceWithMeta(accompanyFilePath, vocalFilePath, false, 0, 0);
    }

    /**
     * Reads metadata into params, where element 2 becomes sourceDuration, then sizes buffers from
     * the global AudioConfig.sampleRate rather than a rate read from the file. Returns false for a
     * duet with no vocal path, or when that rate is not positive.
     */
    private boolean loadSourceWithMeta(String accompanyFilePath, String vocalFilePath,
                                       boolean duet, int firstVoice, int secondVoice) {
        int[] params = new int[]{0, 0, 0};
        if (vocalFilePath != null && vocalFilePath.trim().length() > 0) {
            if (duet) {
                decoder.getDuetMeta(accompanyFilePath, vocalFilePath, params, firstVoice, secondVoice);
            } else {
                decoder.getMusicMeta2(accompanyFilePath, vocalFilePath, params);
            }
        } else if (duet) {
            return false;
        } else {
            decoder.getMeta(accompanyFilePath, params);
        }
        // The track and the position maths both use this rate.
        sampleRate = AudioConfig.sampleRate;
        if (sampleRate > 0) {
            sourceDuration = params[2];
            int bufferSize = sampleRate * 2 * 16 / 8; // 16bit 1s
            AudioConfig audioConfig = AudioConfig.getInstance();

            float accompanyVolumePercent = audioConfig.getOriginalConfig().getPercent();
            float vocalVolumePercent = duet ? audioConfig.getVocalConfig().getPercent() :
                    accompanyVolumePercent;
            // Halving turns the byte count into shorts: at 44100 Hz, 44100*2*16/8 = 176400 bytes,
            // so each buffer holds 88200 shorts, one second of stereo audio.
            NativeMp3Player.bufferSize = bufferSize / 2;
            // Offsets go back to zero so a reused player counts from the new section; the calling
            // prepare method then sets positionOffset from the opened file.
            resetFlags();
            positionOffset = 0;
            headBase = 0;
            return true;
        }
        return false;
    }

    /**
     * Leaves playing false, so the new thread decodes one chunk and then waits in
     * awaitPlaybackReady until play is called.
     */
    public void startPlayback() {
        resetFlags();
        initAudioTrack();
        startDecodeThread();
    }

    private void resetFlags() {
        playing = false;
        stopped = false;
    }

    private void startDecodeThread() {
        decodeThread = new Thread(new PlayerThread(), "NativeMp3PlayerThread");
        decodeThread.start();
    }

    private void initAudioTrack() {
        // In MODE_STREAM each write blocks while the track's buffer is full, which paces
        // PlayerThread to playback speed.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat,
                bufferSize, AudioTrack.MODE_STREAM);
        AudioLogger.log("NativeMp3Player", "initAudioTrack bufferSize : " + bufferSize);
    }

    public void play() {
        // Locks the class object, the same lock awaitPlaybackReady reads under. playing is set
        // even when audioTrack.play throws, so a failed play still releases the decode thread.
        synchronized (NativeMp3Player.class) {
            try {
                if (audioTrack != null) {
                    audioTrack.play();
                }
            } catch (Exception e) {
            }
            playing = true;
        }
    }

    public void stop() {

        // A second stop returns at once.
        if (stopped) {
            return;
        }

        // playing is forced true so a decode thread waiting in awaitPlaybackReady can return and
        // see stopped; otherwise the join below could wait forever.
        playing = true;
        paused = false;
        stopped = true;
        if (audioTrack != null) {
            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                try {
                    // flush drops audio still queued in the track before it is stopped.
                    audioTrack.flush();
                    audioTrack.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            Log.i("NativeMp3Player", "join decodeMp3Thread....");
            if (decodeThread != null) {
                // The join has no timeout: the caller blocks until the thread finishes its current
                // read or write and its loop sees stopped.
                decodeThread.join();
                decodeThread = null;
            }
            Log.i("NativeMp3Player", " decodeMp3Thread ended....");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The track is released only after the join, so the decode thread cannot write to a
        // released track.
        releaseAudioTrack();

        releaseTrack();
    }

    /**
     * Only drops the references; it neither stops nor releases the track.
     */
    public void releaseTrack() {
        decodeThread = null;
        audioTrack = null;
    }

    private void releaseAudioTrack() {
        try {
            if (audioTrack != null) {
                if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    audioTrack.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spins with Thread.yield, not wait and notify, until play or stop sets playing.
     */
    private void awaitPlaybackReady() {
        while (true) {
            boolean ready;
            synchronized (NativeMp3Player.class) {
                ready = playing;
            }
            if (ready) {
                return;
            }
            Thread.yield();
        }
    }

    /**
     * Returns 0 to keep looping, including after a not-ready read. Returns -1 when the decoder
     * gives any other negative count, which ends PlayerThread and leads to completion.
     */
    public int decodeAndWrite(int[] nops, short[] samples) {

        // The decoder may set nops[0] to a count; that many zero samples are placed before this
        // chunk.
        nops[0] = 0;
        int nopsRead = decoder.readSamples2(samples, nops);
        if (nopsRead == -2) {
            // 解码数据暂未就绪，稍后再读
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0;
        }
        if (nopsRead < 0) {
            return -1;
        }

        // Decoded data is held here until play, so nothing reaches the track before playback
        // starts.
        awaitPlaybackReady();
        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                return 0;
            }
            // Restores full volume, because the pause branch of PlayerThread mutes the track with
            // setStereoVolume(0, 0).
            audioTrack.setStereoVolume(1, 1);
            if (nops[0] > 0) {
                // insertBytes counts shorts: with nops[0] = 100 and nopsRead = 4096, a 4196-short
                // array is written with its first 100 entries left zero.
                int insertBytes = nops[0] + nopsRead;
                short[] outPCMWithInternalSpace = new short[insertBytes];
                System.arraycopy(samples, 0, outPCMWithInternalSpace, nops[0], nopsRead);
                audioTrack.write(outPCMWithInternalSpace, 0, insertBytes);
            } else {
                audioTrack.write(samples, 0, nopsRead);
            }
        }
        return 0;
    }

    /**
     * Milliseconds are frames since headBase converted at sampleRate, plus positionOffset. For
     * example, head 132300 and headBase 44100 at 44100 Hz give 2000 + positionOffset. While paused
     * the frozen pausedPosition is returned, and any exception gives 0.
     */
    public int getPlaybackPosition() {
        try {
            if (audioTrack != null) {
                if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                    return 0;
                }
                if (paused) {
                    return (int) pausedPosition;
                }
                return (int) ((audioTrack.getPlaybackHeadPosition() - headBase) * 1.0f
                        * 1000 / sampleRate) + positionOffset;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Only the first call records a position. On its first paused pass, PlayerThread overwrites
     * pausedPosition with its own reading and moves headBase.
     */
    public void pause() {
        synchronized (pauseLock) {
            if (!paused) {
                pausedPosition = getPlaybackPosition();
                paused = true;
            }
        }
    }

    /**
     * Seeks only while paused and returns 0 otherwise. positionOffset first becomes max(start -
     * delay, 0), e.g. 30000 - 2000 = 28000, so positions read during the native seek are near the
     * target. queueSeek then replaces it with the decoder's answer, and that answer is returned in
     * milliseconds.
     */
    public long seekToPosition2(float seekToSentenceStarTimeMills, float delayTimeMills) {
        Log.i("NativeMp3Player", "seekToPosition() seekToSentenceStarTimeMills=" + seekToSentenceStarTimeMills
                + "  delayTimeMills=" + delayTimeMills);
        synchronized (pauseLock) {
            if (!paused) {
                return 0;
            }
            positionOffset = (int) Math.max(seekToSentenceStarTimeMills - delayTimeMills, 0);
            pausedPosition = positionOffset;
        }

        // Float division, so 30000 ms becomes 30.0 s.
        float seekToSentenceStarTimeSeconds = seekToSentenceStarTimeMills / 1000;
        float delayTimeSeconds = delayTimeMills / 1000;
        float seekedPosition = decoder.seekToPosition(seekToSentenceStarTimeSeconds, delayTimeSeconds);
        queueSeek(seekToSentenceStarTimeSeconds, seekedPosition);
        return (long) (seekedPosition * 1000);
    }

    /**
     * Queues {requested start in seconds, decoder position in seconds}; PlayerThread passes the
     * two to pushSeekMusicPacket in reverse order.
     */
    private void queueSeek(float seekedMill, float position) {
        synchronized (pauseLock) {
            positionOffset = (int) (position * 1000);
            pausedPosition = positionOffset;
            seekQueue.add(new float[]{seekedMill, position});
        }
    }

    /**
     * Filled by queueSeek on caller threads and drained by PlayerThread; ConcurrentLinkedQueue
     * allows this without extra locking.
     */
    private Queue<float[]> seekQueue = new ConcurrentLinkedQueue<>();

    /**
     * The volume, flag and sing-mode setters forward to the decoder and do nothing before a
     * prepare method has picked one.
     */
    public void setVolume(float accompanyVolume, float vocalVolume) {
        if (decoder != null) {
            decoder.setVolume2(accompanyVolume, vocalVolume);
        }
    }

    public void setMusicSourceFlag(MusicSourceFlag musicSourceFlag) {
        if (decoder != null) {
            decoder.setMusicSourceFlag2(musicSourceFlag);
        }
    }

    /**
     * stop also sets this flag true, so a true result does not mean audio is playing.
     */
    public boolean isPlaying() {
        return playing;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void singByMe() {
        if (decoder != null) {
            decoder.singByMe();
        }
    }

    public void singByOther() {
        if (decoder != null) {
            decoder.singByOther();
        }
    }

    public void singByTogether() {
        if (decoder != null) {
            decoder.singByTogether();
        }
    }

    /**
     * Decode loop on its own thread. It runs until stopped or until the decoder reports an end.
     * Only on a decoder end does it fire completionListener, from this thread.
     */
    class PlayerThread implements Runnable {

        private short[] samples;

        public void run() {
            try {
                samples = new short[NativeMp3Player.bufferSize];

                // slicing stays all zeros and is written as filler while paused.
                short[] slicing = new short[NativeMp3Player.bufferSize];

                // sucks is the one-element array that decodeAndWrite fills as nops.
                int[] sucks = new int[1];

                boolean lastPlayed = false;

                while (!stopped) {
                    // The local playing is true while paused. lastPlayed keeps its value from the
                    // previous pass, so the branches below catch the moment of pausing and of
                    // resuming.
                    boolean playing = paused;
                    if (!playing) {
                        // First pass after a pause: headBase is moved so the silent frames written
                        // while paused are left out of getPlaybackPosition.
                        if (lastPlayed) {
                            headBase = audioTrack.getPlaybackHeadPosition();
                        }
                        int status = decodeAndWrite(sucks, samples);

                        if (status < 0) {
                            break;
                        }
                    } else {
                        // 刚进入暂停时记下当前播放位置
                        if (!lastPlayed) {
                            // Same formula as getPlaybackPosition, e.g. 88200 frames at 44100 Hz
                            // adds 2000 ms to positionOffset.
                            long written = audioTrack.getPlaybackHeadPosition() - headBase;
                            pausedPosition = (int) (written * 1.0f * 1000 / sampleRate) + positionOffset;
                            headBase = audioTrack.getPlaybackHeadPosition();
                        }

                        boolean set = false;
                        // Every queued seek is pushed to the decoder; a pause packet is pushed
                        // only when no seek was queued.
                        while (!seekQueue.isEmpty()) {
                            float[] positionPair = seekQueue.poll();
                            if (decoder != null) {
                                float seekedPosition = positionPair[0];
                                float position = positionPair[1];
                                decoder.pushSeekMusicPacket(position, seekedPosition);
                                set = true;
                            }
                        }

                        if (!set) {
                            decoder.pushPauseMusicPacket();
                        }

                        // Waits for play as the decode path does, then writes a muted buffer of
                        // zeros to keep the track fed while paused.
                        awaitPlaybackReady();
                        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                            audioTrack.setStereoVolume(0, 0);
                            audioTrack.write(slicing, 0, slicing.length);
                        }
                        // A seek ends the pause by itself, so playback resumes without a separate
                        // call.
                        if (set) {
                            paused = false;
                        }
                    }
                    lastPlayed = playing;
                }
                // Reached after stop or a decoder end; only the decoder end fires completion,
                // because stop sets stopped before the loop exits.
                decoder.close();
                if (!stopped && completionListener != null) {
                    completionListener.onCompletion();
                }
            } catch (Error e) {
                e.printStackTrace();
            }
            samples = null;
        }
    }

}
