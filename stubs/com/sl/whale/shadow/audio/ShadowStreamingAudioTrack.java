package com.sl.whale.shadow.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric shadow: Robolectric's AudioTrack, plus what a streaming device track does: it takes
 * short writes as well as byte writes, a write blocks while the track holds more than 100 ms that
 * it has not played, and the playback head moves with the clock from play() on, as far as data was
 * written.
 */
@Implements(AudioTrack.class)
public class ShadowStreamingAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack realTrack;
    private long framesWritten;
    private long playStartNanos = -1;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        int written = native_write_byte(PcmFiles.toBytes(audioData, offsetInShorts, sizeInShorts), 0,
                sizeInShorts * 2, AudioFormat.ENCODING_PCM_16BIT, isBlocking);
        return written > 0 ? written / 2 : written;
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format,
                                    boolean isBlocking) {
        long capacity = rate() / 10;
        while (isBlocking && playStartNanos >= 0 && framesWritten - playedFrames() > capacity) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (this) {
            framesWritten += sizeInBytes / frameBytes();
        }
        return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        synchronized (this) {
            return (int) Math.min(framesWritten, playedFrames());
        }
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        if (playStartNanos < 0) {
            playStartNanos = System.nanoTime();
        }
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        synchronized (this) {
            framesWritten = 0;
            playStartNanos = playStartNanos < 0 ? -1 : System.nanoTime();
        }
    }

    private long playedFrames() {
        return playStartNanos < 0 ? 0 : (System.nanoTime() - playStartNanos) * rate() / 1_000_000_000L;
    }

    private int rate() {
        return Math.max(realTrack.getSampleRate(), 1);
    }

    private int frameBytes() {
        return Math.max(realTrack.getChannelCount(), 1) * 2;
    }
}
