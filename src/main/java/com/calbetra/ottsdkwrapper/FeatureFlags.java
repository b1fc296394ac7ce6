/*
 * Groups fixed feature answers for source, content, player and playback. Every method returns a
 * constant except isP2pOn, which reads DebugFlags.p2pOn on each call, so changes to that field
 * take effect at once.
 */
package com.calbetra.ottsdkwrapper;

import com.calbetra.m3u8Proxy.DebugFlags;

public class FeatureFlags {
    public static class SourceFlags {
        public static String getSourceTag() {
            return "";
        }
    }

    public static class ContentFlags {
        public static boolean isContentAllowed(String content) {
            return true;
        }
    }

    public static class PlayerFlags {
        public static int getPlayerMode() {
            return 0;
        }

        public static boolean isP2pOn() {
            return DebugFlags.p2pOn;
        }

        public static boolean isPlayerReady() {
            return true;
        }

        public static String getPlayerTag() {
            return "";
        }
    }

    /**
     * isFlagA and isFlagB always answer false, and isFlagC always answers true.
     */
    public static class PlaybackFlags {
        public static boolean isFlagA() {
            return false;
        }

        public static boolean isFlagB() {
            return false;
        }

        public static boolean isFlagC() {
            return true;
        }
    }

}
