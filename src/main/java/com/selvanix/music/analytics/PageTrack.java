package com.selvanix.music.analytics;

import com.selvanix.music.util.logtrack.LogTracker;

/**
 * Page appear/disappear events, written to the log with the page's properties.
 */
public class PageTrack {
    public static void pageAppear(Object page) {
        track("pageAppear", page);
    }

    public static void pageDisappear(Object page) {
        track("pageDisappear", page);
    }

    private static void track(String event, Object page) {
        if (page == null) {
            return;
        }
        Object properties = page instanceof IPagePropertyHolder ? ((IPagePropertyHolder) page).getPageProperties() : null;
        LogTracker.log("PageTrack", event + " " + page.getClass().getSimpleName() + (properties != null ? " " + properties : ""));
    }
}
