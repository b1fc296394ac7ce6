package com.sl.whale.shadow.audio;

import com.sl.whale.audioengine.preview.merger.NativeRealTimeEchoMerger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Robolectric shadow: the native take merger in Java. It mixes a take's stereo accompaniment PCM
 * with its mono vocal PCM (volumes, vocal offset; no voice effects), serves the mix for preview
 * and writes it whole to the output: MP3 through the served jump3r encoder when the output is
 * named .mp3, otherwise a wav file.
 */
@Implements(NativeRealTimeEchoMerger.class)
public class ShadowNativeRealTimeEchoMerger {

    private short[] accompany = new short[0];
    private short[] vocal = new short[0];
    private String outputPath;
    private int sampleRate;
    private int frame;
    private int vocalOffsetFrames;
    private float accompanyVolume = 1f;
    private float vocalVolume = 1f;
    private volatile int mergeProgress = 0;

    @Implementation
    protected int openFile(int handle, int startOffset, String accompanyFilePath, String audioFilePath, String resultFilePath,
                           int sampleRate, int encodeTimeMS, boolean enableAudioEffect, int[] karaokeDelay, int arrayLen) {
        try {
            byte[] acc = Files.readAllBytes(Paths.get(accompanyFilePath));
            byte[] voc = Files.readAllBytes(Paths.get(audioFilePath));
            accompany = PcmFiles.toShorts(acc, acc.length & ~1);
            vocal = PcmFiles.toShorts(voc, voc.length & ~1);
            outputPath = resultFilePath;
            this.sampleRate = sampleRate;
            frame = 0;
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    private int frames() {
        return Math.max(accompany.length / 2, vocal.length);
    }

    /** Mixes frames [from, from + count) into out as interleaved stereo. */
    private void mix(int from, int count, short[] out) {
        for (int i = 0; i < count; i++) {
            int f = from + i;
            int v = f - vocalOffsetFrames;
            double voice = v >= 0 && v < vocal.length ? vocal[v] * vocalVolume : 0;
            for (int c = 0; c < 2; c++) {
                int a = f * 2 + c;
                double music = a < accompany.length ? accompany[a] * accompanyVolume : 0;
                out[i * 2 + c] = PcmFiles.clip(music + voice);
            }
        }
    }

    @Implementation
    protected int seekTo(int handle, int offsetMS) {
        frame = (int) Math.min((long) offsetMS * sampleRate / 1000, frames());
        return (int) ((long) frame * 1000 / sampleRate);
    }

    @Implementation
    protected int readSamples(int handle, short[] samples, int sampleCount) {
        int count = Math.min(sampleCount / 2, frames() - frame);
        if (count <= 0) {
            return -1;
        }
        mix(frame, count, samples);
        frame += count;
        return count * 2;
    }

    @Implementation
    protected int getTotalTimeMills(int handle) {
        return sampleRate > 0 ? (int) ((long) frames() * 1000 / sampleRate) : 0;
    }

    @Implementation
    protected int getByteCountPerSecond(int handle) {
        return sampleRate * 4;
    }

    @Implementation
    protected void moveAudioTrack(int handle, float offsetMs) {
        vocalOffsetFrames = (int) (offsetMs * sampleRate / 1000);
    }

    @Implementation
    protected void setAudioVolume(int handle, float volume) {
        vocalVolume = volume;
    }

    @Implementation
    protected void setAccompanyVolume(int handle, float volume) {
        accompanyVolume = volume;
    }

    @Implementation
    protected int getMergeProgress(int handle) {
        return mergeProgress;
    }

    @Implementation
    protected void mergeMusic(int handle) {
        mergeProgress = 0;
        new Thread(this::writeMix, "ShadowMerger").start();
    }

    private void writeMix() {
        int total = frames();
        int chunk = Math.max(sampleRate, 1);
        short[] mixed = new short[chunk * 2];
        boolean mp3 = outputPath.toLowerCase().endsWith(".mp3");
        try (OutputStream out = mp3 ? new FileOutputStream(outputPath) : null) {
            PcmFiles.WavWriter wav = mp3 ? null : new PcmFiles.WavWriter(outputPath, sampleRate, 2);
            LameEncoder encoder = mp3 ? new LameEncoder(new AudioFormat(sampleRate, 16, 2, true, false),
                    128, LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false) : null;
            byte[] encoded = mp3 ? new byte[encoder.getMP3BufferSize()] : null;
            for (int at = 0; at < total; at += chunk) {
                int count = Math.min(chunk, total - at);
                mix(at, count, mixed);
                byte[] pcm = PcmFiles.toBytes(mixed, 0, count * 2);
                if (mp3) {
                    for (int off = 0; off < pcm.length; off += encoder.getPCMBufferSize()) {
                        int n = encoder.encodeBuffer(pcm, off, Math.min(encoder.getPCMBufferSize(), pcm.length - off), encoded);
                        out.write(encoded, 0, n);
                    }
                } else {
                    wav.write(pcm, pcm.length);
                }
                mergeProgress = (int) Math.min(99, (long) (at + count) * 100 / Math.max(total, 1));
            }
            if (mp3) {
                out.write(encoded, 0, encoder.encodeFinish(encoded));
                encoder.close();
            } else {
                wav.close();
            }
        } catch (IOException ignored) {
        }
        mergeProgress = 100;
    }

    @Implementation
    protected void closeFile(int handle) {
        accompany = new short[0];
        vocal = new short[0];
    }
}
