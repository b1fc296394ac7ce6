/*
 * Holds the hook through which analytics events leave the proxy: a static UTReport set by the
 * host, plus helpers for common event parameters. Only UtEventSender.sendEvent uses the reporter;
 * it forwards the event when one is set and drops it otherwise. The other sender and statistics
 * methods take their arguments and do nothing, and UtStatus reports itself disabled with empty
 * default parameters.
 */
package com.calbetra.ottsdkwrapper;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.Config;
import com.ut.device.UTDevice;

import java.util.HashMap;
import java.util.Map;

public class UtWrapper {
    public interface UTReport {
        void sendCustomerEvent(String event, HashMap<String, String> map);
    }

    /**
     * Null until setReporter is called; shared by every sender.
     */
    public static UTReport reporter = null;

    /**
     * Single instance, created when the class loads, through which the parameter helpers are
     * reached.
     */
    public static final UtWrapper instance = new UtWrapper();

    /**
     * The values every event carries: the device id and whether a stream is playing.
     */
    public Map<String, String> getGlobalParams() {
        Map<String, String> map = new HashMap<String, String>();
        // The device id comes from UTDevice for the application context held in AppContext.
        map.put("utid", UTDevice.getUtdid(AppContext.context));
        map.put("isPlaying", String.valueOf(Config.isPlaying()));
        return map;
    }

    /**
     * Delegates to UtStatus, which returns a new empty map on each call, so callers may fill it
     * freely.
     */
    public Map<String, String> getDefaultParams() {
        return UtStatus.getDefaultParams();
    }
    public static class UtStatus {
        public static boolean isEnabled() {
            return false;
        }

        public static Map<String, String> getDefaultParams() {
            return new HashMap<String, String>();
        }


    }

    /**
     * Replaces any earlier reporter; passing null stops sendEvent from forwarding.
     */
    public static void setReporter(UtWrapper.UTReport r) {
        if (reporter != null) {
            reporter = null;
        }
        reporter = r;
    }

    public static class UtEventSender {
        public UtEventSender() {
        }

        /**
         * This method and sendTrackedEvent ignore their arguments and never reach the reporter.
         */
        public static void sendEventWithIds(String page, String event, String id, HashMap<String, String> params) {
        }

        public static void sendTrackedEvent(boolean tracked, String page, String event, HashMap<String, String> params) {
        }

        public static void sendEvent(String event, HashMap<String, String> params) {
            if (reporter != null) {
                reporter.sendCustomerEvent(event, params);
            }
        }
    }

    /**
     * Every method here accepts its statistics and records nothing.
     */
    public static class UtStatsStub {
        public UtStatsStub() {
        }

        public static void setCounter(String name, int count) {
        }

        public static void setLevel(int level) {
        }

        public static void recordPlayback(String event, String detail, long t0, long t1, long t2, long t3, int mode, long c0, long c1, long c2, long c3, long c4, long c5, int flag, long extra) {
        }

        public static void recordStats(String event, HashMap<String, String> params) {
        }
    }
}
