package com.youku.shuttleproxy.mp4cache.upstream;

/**
 * Estimates the bandwidth from the transfers it is told about.
 */
public interface BandwidthMeter {
    /**
     * The estimate in bits per second.
     */
    long getBitrateEstimate();

    TransferListener getTransferListener();
}
