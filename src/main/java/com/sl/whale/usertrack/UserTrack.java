package com.sl.whale.usertrack;

import android.util.Pair;

import com.selvanix.music.util.logtrack.LogTracker;

import java.util.Map;

/**
 * The app's user-behaviour tracking: clicks, exposures and events of a page, each with its
 * properties. No analytics service is reachable from this build, so every record goes to the log
 * under the tag "UserTrack".
 */
public class UserTrack {

    /** The audio device report goes out once per run. */
    public static boolean audioDeviceInfoReported = false;

    private static void send(String kind, String page, String name, Map<?, ?> properties) {
        LogTracker.info("UserTrack", kind + " " + page + "/" + name + (properties == null ? "" : " " + properties));
    }

    public static void track(String page, String name, Map<?, ?> properties) {
        send("event", page, name, properties);
    }

    public static void track(String eventId, String page, String name, Map<String, ?> properties, String arg) {
        send("event " + eventId, page, name + arg, properties);
    }

    public static void trackEvent(String page, String name, Map<String, ?> properties) {
        send("event", page, name, properties);
    }

    public static void trackEvent(String eventId, String page, String name, Map<String, ?> properties, String arg) {
        send("event " + eventId, page, name + arg, properties);
    }

    public static void commitEvent(String eventId, String page, String name, Map<String, ?> properties, String arg) {
        send("event " + eventId, page, name + arg, properties);
    }

    public static void commitEvent(String page, String name, Map<String, ?> properties) {
        send("event", page, name, properties);
    }

    public static void trackClick(String page, String name, Map<String, ?> properties) {
        send("click", page, name, properties);
    }

    public static void pageClick(String page, String name, Map<String, ?> properties) {
        send("click", page, name, properties);
    }

    public static void commitClick(String page, String name, Map<String, ?> properties) {
        send("click", page, name, properties);
    }

    public static void click(String page, String name, Map<String, ?> properties) {
        send("click", page, name, properties);
    }

    public static void trackNodeClick(Pair<String, String> node, Map<String, ?> properties, String page) {
        send("click", page, node.first + "." + node.second, properties);
    }

    public static void commitExposure(String page, String name, Map<String, ?> properties) {
        send("exposure", page, name, properties);
    }

    public static void trackExposure(String page, String name, Map<String, ?> properties) {
        send("exposure", page, name, properties);
    }

    static void page(String kind, Pair<String, String> pageName) {
        send(kind, pageName.first, pageName.second, null);
    }
}
