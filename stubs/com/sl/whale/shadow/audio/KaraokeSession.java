package com.sl.whale.shadow.audio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the JVM stand-in for the native audio engine: the state its pieces share, as the native
 * library keeps it. The music decoder plays the accompaniment (and the original or the duet
 * partner beside it) from its open position; the record processor hands in the microphone's mono
 * PCM; the recording consumer writes the vocal PCM as it comes and, on stop, the accompaniment PCM
 * of the same length (for a duet with the partner's parts in it) and the vocal as a wav file.
 * Vocal that comes while playback is paused is dropped; a seek back cuts the take to the new
 * position.
 */
public final class KaraokeSession {

    static final int SING_BY_ME = 0;
    static final int SING_BY_OTHER = 1;
    static final int SING_TOGETHER = 2;

    private static final Object lock = new Object();

    // playback
    private static short[] music;
    private static short[] second;
    private static boolean duet;
    private static boolean open;
    private static int rate = 44100;
    private static int startMs;
    private static int frame;
    private static int sourceFlag;
    private static float musicVolume = 1f;
    private static float secondVolume = 1f;
    private static boolean paused;
    private static final List<int[]> duetModes = new ArrayList<>();

    // recording
    private static RandomAccessFile vocalOut;
    private static String accompanyPcmPath;
    private static String vocalPcmPath;
    private static String vocalFilePath;
    private static long vocalFrames;
    private static int recordRate = 44100;
    private static float vocalDb = -96f;

    private KaraokeSession() {
    }

    /** Opens music (and a second track) at rate, stereo, from startMs to endMs (<= 0: the end). */
    static boolean open(String musicPath, String secondPath, boolean asDuet, int sampleRate, int start, int end) {
        try {
            short[] first = PcmFiles.convert(PcmFiles.read(musicPath), sampleRate, 2, start, end);
            short[] other = secondPath == null ? null
                    : PcmFiles.convert(PcmFiles.read(secondPath), sampleRate, 2, start, end);
            synchronized (lock) {
                music = first;
                second = other;
                duet = asDuet;
                rate = sampleRate;
                startMs = Math.max(start, 0);
                frame = 0;
                paused = false;
                open = true;
                duetModes.clear();
                duetModes.add(new int[]{0, SING_TOGETHER});
            }
            return true;
        } catch (IOException e) {
            synchronized (lock) {
                open = false;
            }
            return false;
        }
    }

    static void close() {
        synchronized (lock) {
            open = false;
        }
    }

    static float startSeconds() {
        synchronized (lock) {
            return startMs / 1000f;
        }
    }

    /** Fills data with the next stereo samples as the singer hears them; -1 at the end. */
    static int read(short[] data, int length) {
        synchronized (lock) {
            if (!open || music == null || frame * 2 >= music.length) {
                return -1;
            }
            paused = false;
            int frames = Math.min(length / 2, music.length / 2 - frame);
            for (int i = 0; i < frames * 2; i++) {
                int index = frame * 2 + i;
                double value;
                if (second == null) {
                    value = music[index] * musicVolume;
                } else if (duet) {
                    value = music[index] * musicVolume + (partnerSings(frame + i / 2) ? second[index] * secondVolume : 0);
                } else {
                    value = sourceFlag == 0 ? music[index] * musicVolume : second[index] * secondVolume;
                }
                data[i] = PcmFiles.clip(value);
            }
            frame += frames;
            return frames * 2;
        }
    }

    private static boolean partnerSings(int atFrame) {
        int mode = SING_TOGETHER;
        for (int[] change : duetModes) {
            if (change[0] <= atFrame) {
                mode = change[1];
            }
        }
        return mode != SING_BY_ME;
    }

    static void setVolume(float musicGain, float secondGain) {
        synchronized (lock) {
            musicVolume = musicGain;
            secondVolume = secondGain;
        }
    }

    static void setSourceFlag(int flag) {
        synchronized (lock) {
            sourceFlag = flag;
        }
    }

    static void singBy(int mode) {
        synchronized (lock) {
            duetModes.add(new int[]{frame, mode});
        }
    }

    static void pause() {
        synchronized (lock) {
            paused = true;
        }
    }

    /** Moves playback to positionSeconds and cuts the take back to it. */
    static void seek(float positionSeconds) {
        synchronized (lock) {
            long targetMs = (long) Math.max(0, positionSeconds * 1000 - startMs);
            frame = music == null ? 0 : (int) Math.min(targetMs * rate / 1000L, music.length / 2);
            duetModes.removeIf(change -> change[0] > frame);
            long vocalTarget = targetMs * recordRate / 1000L;
            if (vocalOut != null && vocalFrames > vocalTarget) {
                vocalFrames = vocalTarget;
                try {
                    vocalOut.setLength(vocalFrames * 2);
                    vocalOut.seek(vocalFrames * 2);
                } catch (IOException ignored) {
                }
            }
            paused = false;
        }
    }

    static int startRecording(String accompanyPcm, String vocalPcm, String vocalFile, int sampleRate) {
        synchronized (lock) {
            recordRate = sampleRate;
            try {
                vocalOut = new RandomAccessFile(vocalPcm, "rw");
                vocalOut.setLength(0);
            } catch (IOException e) {
                vocalOut = null;
                return -1;
            }
            accompanyPcmPath = accompanyPcm;
            vocalPcmPath = vocalPcm;
            vocalFilePath = vocalFile;
            vocalFrames = 0;
            return 0;
        }
    }

    static void pushVocal(short[] buffer, int length) {
        synchronized (lock) {
            vocalDb = PcmFiles.decibel(buffer, 0, length);
            if (vocalOut == null || paused) {
                return;
            }
            try {
                vocalOut.write(PcmFiles.toBytes(buffer, 0, length));
                vocalFrames += length;
            } catch (IOException ignored) {
            }
        }
    }

    static float vocalDecibel() {
        synchronized (lock) {
            return vocalDb;
        }
    }

    /** Closes the take and returns its length in milliseconds. */
    static int stopRecording() {
        synchronized (lock) {
            if (vocalOut == null) {
                return 0;
            }
            try {
                vocalOut.close();
                vocalOut = null;
                int frames = (int) (vocalFrames * rate / recordRate);
                short[] accompany = new short[frames * 2];
                for (int i = 0; music != null && i < accompany.length && i < music.length; i++) {
                    double value = music[i];
                    if (duet && second != null && partnerSings(i / 2)) {
                        value += second[i];
                    }
                    accompany[i] = PcmFiles.clip(value);
                }
                try (FileOutputStream out = new FileOutputStream(accompanyPcmPath)) {
                    out.write(PcmFiles.toBytes(accompany, 0, accompany.length));
                }
                byte[] vocal = java.nio.file.Files.readAllBytes(new java.io.File(vocalPcmPath).toPath());
                PcmFiles.WavWriter writer = new PcmFiles.WavWriter(vocalFilePath, recordRate, 1);
                writer.write(vocal, vocal.length);
                writer.close();
                return (int) (vocalFrames * 1000L / recordRate);
            } catch (IOException e) {
                return -1;
            }
        }
    }
}
