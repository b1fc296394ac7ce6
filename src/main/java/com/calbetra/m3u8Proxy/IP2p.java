package com.calbetra.m3u8Proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The P2P engine's peer manager, as the proxy uses it: load a stream's segments, publish cached
 * segments to peers and serve their requests. The defaults answer "no P2P data", so an engine that
 * has none lets the proxy fall back to HTTP.
 */
public interface IP2p {
    /**
     * A segment's bytes as the engine holds them.
     */
    interface ITsData {
        default int getIndex() {
            return getTsIndex();
        }

        default int getTsIndex() {
            return -1;
        }

        /**
         * The segment's size, waiting up to timeout ms for it to be known; -1 if still unknown.
         */
        default int getTsSize(int timeout) {
            return -1;
        }

        /**
         * Copies up to len bytes from offset into buf at pos, waiting up to timeout ms; the count
         * copied, or -1 at the end.
         */
        default int getData(byte[] buf, int pos, int len, int offset, int timeout) {
            return -1;
        }

        default String getDeviceId() {
            return "";
        }

        default boolean predicateLowSpeed(boolean live) {
            return false;
        }
    }

    /**
     * Asked by the engine for a segment a peer wants from this device.
     */
    interface IUploadCallback {
        default ITsData getTsData(int no, String key, String deviceId, int flag) {
            return null;
        }
    }

    interface IMonitorCallback {
    }

    interface IAppInfoCallback {
    }

    default void setUploadCallback(IUploadCallback callback) {
    }

    default void startLoad(String p2p, ArrayList<String> tsList, int threadMax, int preloadRate,
                           boolean isSupportHotBackup, boolean isSupportTimeoutHotBackup) {
    }

    default void startLoad(String p2p, ArrayList<String> tsList, int threadMax, int preloadRate,
                           boolean isSupportHotBackup, boolean isSupportTimeoutHotBackup,
                           boolean isSupportForLocalReportParser, boolean isSupportTsBackUp) {
    }

    default void publish() {
    }

    default void publish(List<HashMap<String, String>> tsUrlInfoList, HashMap<String, String> playInfo) {
    }

    default void unpublish() {
    }

    default void updateCacheTsList(ArrayList<String> tsList) {
    }

    default void updateLiveTsList(ArrayList<String> liveTsList, int liveStartIndex) {
    }

    default void seekTo(int from, int to) {
    }

    default void stopLoad() {
    }

    default void broadcastFinishedTs(ArrayList<Integer> finishList) {
    }

    default ITsData getTsData(int seq, String key) {
        return null;
    }

    default ITsData getTsData(int p2pIndex, String key, int realIndex) {
        return null;
    }

    default void stopRemoteCopy() {
    }
}
