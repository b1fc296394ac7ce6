package com.sl.whale.feeds.event;

/**
 * The work with this id was shared once more.
 */
public class ShareCountChangedEvent {
    private final long workId;

    public ShareCountChangedEvent(long workId) {
        this.workId = workId;
    }

    public long getWorkId() {
        return workId;
    }
}
