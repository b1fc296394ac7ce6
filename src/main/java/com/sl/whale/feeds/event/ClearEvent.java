package com.sl.whale.feeds.event;

/**
 * The feed item with this key stopped playing and its row goes back to its cover.
 */
public class ClearEvent {
    private final String feedId;

    public ClearEvent(String feedId) {
        this.feedId = feedId;
    }

    public String getFeedId() {
        return feedId;
    }
}
