package com.sl.whale.feeds.event;

/**
 * The current user liked (fav) or unliked the work with this feed id.
 */
public class FeedFavChangedEvent {
    private final String feedId;
    private final boolean fav;

    public FeedFavChangedEvent(String feedId, boolean fav) {
        this.feedId = feedId;
        this.fav = fav;
    }

    public String getFeedId() {
        return feedId;
    }

    public boolean isFav() {
        return fav;
    }
}
