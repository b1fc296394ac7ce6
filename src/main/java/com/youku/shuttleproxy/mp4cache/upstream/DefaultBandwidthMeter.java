package com.youku.shuttleproxy.mp4cache.upstream;

import android.content.Context;
import android.os.SystemClock;

/**
 * Estimates the network bandwidth from the bytes and the time of the network transfers it is told
 * about. While transfers run, the bytes of each window of at least a second give a sample; the
 * estimate is the mean of the latest samples, weighted by their bytes.
 */
public class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
    private static final long MIN_SAMPLE_MS = 1000;
    private static final int MAX_SAMPLES = 8;

    private final long[] sampleBytes = new long[MAX_SAMPLES];
    private final long[] sampleBitrates = new long[MAX_SAMPLES];
    private int sampleCount;
    private int nextSample;
    private int streamCount;
    private long windowStartMs;
    private long windowBytes;
    private long bitrateEstimate;

    public DefaultBandwidthMeter() {
        this(0);
    }

    private DefaultBandwidthMeter(long initialBitrateEstimate) {
        bitrateEstimate = initialBitrateEstimate;
    }

    public static final class Builder {
        private long initialBitrateEstimate;

        public Builder(Context context) {
        }

        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter(initialBitrateEstimate);
        }
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public TransferListener getTransferListener() {
        return this;
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork) {
            return;
        }
        if (streamCount++ == 0) {
            windowStartMs = SystemClock.elapsedRealtime();
            windowBytes = 0;
        }
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (!isNetwork) {
            return;
        }
        windowBytes += bytesTransferred;
        if (SystemClock.elapsedRealtime() - windowStartMs >= MIN_SAMPLE_MS) {
            closeWindow();
        }
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork || streamCount == 0) {
            return;
        }
        closeWindow();
        streamCount--;
    }

    private void closeWindow() {
        long now = SystemClock.elapsedRealtime();
        long elapsedMs = now - windowStartMs;
        if (windowBytes > 0 && elapsedMs > 0) {
            sampleBytes[nextSample] = windowBytes;
            sampleBitrates[nextSample] = windowBytes * 8000 / elapsedMs;
            nextSample = (nextSample + 1) % MAX_SAMPLES;
            sampleCount = Math.min(sampleCount + 1, MAX_SAMPLES);
            long weightedSum = 0;
            long weights = 0;
            for (int i = 0; i < sampleCount; i++) {
                weightedSum += sampleBitrates[i] * sampleBytes[i] / 1024;
                weights += sampleBytes[i] / 1024;
            }
            bitrateEstimate = weights > 0 ? weightedSum / weights : sampleBitrates[(nextSample + MAX_SAMPLES - 1) % MAX_SAMPLES];
        }
        windowStartMs = now;
        windowBytes = 0;
    }
}
