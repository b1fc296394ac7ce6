package com.sl.whale.user.event;

/**
 * The current user now follows, or no longer follows, a user.
 */
public class FollowEvent {
    private final long userId;
    private final boolean followed;

    public FollowEvent(long userId, boolean followed) {
        this.userId = userId;
        this.followed = followed;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isFollowed() {
        return followed;
    }
}
