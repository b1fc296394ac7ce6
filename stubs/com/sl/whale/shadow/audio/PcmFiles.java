package com.sl.whale.shadow.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Part of the JVM stand-in for the native audio engine: reads mp3 (with the pure-Java JLayer
 * decoder) and wav files into 16-bit PCM, converts rate and channels, writes wav files and
 * measures loudness.
 */
public final class PcmFiles {

    /** Interleaved 16-bit samples with their rate and channel count. */
    public static final class Pcm {
        public final short[] data;
        public final int rate;
        public final int channels;

        Pcm(short[] data, int rate, int channels) {
            this.data = data;
            this.rate = rate;
            this.channels = channels;
        }

        public long durationMs() {
            return data.length / channels * 1000L / rate;
        }
    }

    private PcmFiles() {
    }

    public static Pcm read(String path) throws IOException {
        byte[] head = new byte[4];
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(head);
        }
        return "RIFF".equals(new String(head, "US-ASCII")) ? readWav(path) : readMp3(path);
    }

    private static Pcm readWav(String path) throws IOException {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat format = source.getFormat();
            AudioFormat pcm16 = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
            byte[] bytes = readAll(AudioSystem.getAudioInputStream(pcm16, source));
            short[] data = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);
            return new Pcm(data, (int) format.getSampleRate(), format.getChannels());
        } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
    }

    private static Pcm readMp3(String path) throws IOException {
        Bitstream bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(path)));
        Decoder decoder = new Decoder();
        short[] out = new short[65536];
        int size = 0;
        int rate = 0;
        int channels = 0;
        try {
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                rate = frame.getSampleFrequency();
                channels = frame.getChannelCount();
                int length = frame.getBufferLength();
                if (size + length > out.length) {
                    short[] grown = new short[Math.max(out.length * 2, size + length)];
                    System.arraycopy(out, 0, grown, 0, size);
                    out = grown;
                }
                System.arraycopy(frame.getBuffer(), 0, out, size, length);
                size += length;
                bitstream.closeFrame();
            }
        } catch (Exception e) {
            throw new IOException("cannot decode " + path, e);
        } finally {
            try {
                bitstream.close();
            } catch (Exception ignored) {
            }
        }
        if (rate == 0) {
            throw new IOException("no mp3 frames in " + path);
        }
        short[] data = new short[size];
        System.arraycopy(out, 0, data, 0, size);
        return new Pcm(data, rate, channels);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The span [startMs, endMs) of pcm (endMs <= 0: to its end) at the given rate and channel
     * count, interpolated linearly.
     */
    public static short[] convert(Pcm pcm, int rate, int channels, long startMs, long endMs) {
        long sourceFrames = pcm.data.length / pcm.channels;
        long totalMs = sourceFrames * 1000L / pcm.rate;
        long end = endMs > 0 ? Math.min(endMs, totalMs) : totalMs;
        long start = Math.max(0, Math.min(startMs, end));
        int frames = (int) ((end - start) * rate / 1000L);
        short[] out = new short[frames * channels];
        double step = (double) pcm.rate / rate;
        double position = start * pcm.rate / 1000.0;
        for (int i = 0; i < frames; i++, position += step) {
            int index = (int) position;
            double fraction = position - index;
            for (int c = 0; c < channels; c++) {
                int sourceChannel = Math.min(c, pcm.channels - 1);
                double a = sample(pcm, index, sourceChannel, channels);
                double b = sample(pcm, index + 1, sourceChannel, channels);
                out[i * channels + c] = (short) Math.round(a + (b - a) * fraction);
            }
        }
        return out;
    }

    /** One channel's sample of a frame; a mono target averages the source channels. */
    private static double sample(Pcm pcm, int frame, int channel, int targetChannels) {
        int frames = pcm.data.length / pcm.channels;
        if (frame >= frames) {
            frame = frames - 1;
        }
        if (frame < 0) {
            return 0;
        }
        if (targetChannels == 1 && pcm.channels > 1) {
            double sum = 0;
            for (int c = 0; c < pcm.channels; c++) {
                sum += pcm.data[frame * pcm.channels + c];
            }
            return sum / pcm.channels;
        }
        return pcm.data[frame * pcm.channels + channel];
    }

    public static short clip(double value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }

    /** Loudness of the samples in dB below full scale; silence reads -96. */
    public static float decibel(short[] samples, int offset, int length) {
        double sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double rms = length > 0 ? Math.sqrt(sum / length) : 0;
        return rms < 1 ? -96f : (float) (20 * Math.log10(rms / 32768.0));
    }

    public static short[] toShorts(byte[] bytes, int length) {
        short[] samples = new short[length / 2];
        ByteBuffer.wrap(bytes, 0, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    public static byte[] toBytes(short[] samples, int offset, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples, offset, length);
        return buffer.array();
    }

    public static void writeWav(String path, short[] samples, int rate, int channels) throws IOException {
        WavWriter writer = new WavWriter(path, rate, channels);
        writer.write(toBytes(samples, 0, samples.length), samples.length * 2);
        writer.close();
    }

    /** A wav file written as data comes; close fills in the sizes. */
    public static final class WavWriter {
        private final RandomAccessFile file;
        private final int rate;
        private final int channels;
        private long dataBytes;

        public WavWriter(String path, int rate, int channels) throws IOException {
            File parent = new File(path).getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            this.file = new RandomAccessFile(path, "rw");
            this.rate = rate;
            this.channels = channels;
            file.setLength(0);
            file.write(header());
        }

        public void write(byte[] data, int length) throws IOException {
            file.write(data, 0, length);
            dataBytes += length;
        }

        public void close() throws IOException {
            file.seek(0);
            file.write(header());
            file.close();
        }

        private byte[] header() {
            ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes());
            b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
            b.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
            b.put("data".getBytes()).putInt((int) dataBytes);
            return b.array();
        }
    }
}
