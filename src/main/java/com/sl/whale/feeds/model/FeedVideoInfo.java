package com.sl.whale.feeds.model;

import com.youku.playerservice.PlayVideoInfo;

/**
 * A play request for a feed item: the player SDK's request with the item it plays, its cover and
 * the last position the player reported.
 */
public class FeedVideoInfo extends PlayVideoInfo {
    public FeedItem feedItem;
    public String coverImageUrl;
    public int position;

    public FeedVideoInfo(String vid) {
        super(vid);
    }

    /** Where playback of the item starts, in ms. */
    public long getStartTime() {
        return feedItem == null ? 0 : feedItem.getStartPosition();
    }
}
