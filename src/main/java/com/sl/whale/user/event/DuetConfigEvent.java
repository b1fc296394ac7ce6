package com.sl.whale.user.event;

/**
 * The duet limit of a work (or, with work id 0, of all the user's works) changed: 0 lets others
 * sing with it, any other type bans that.
 */
public class DuetConfigEvent {
    private final long workId;
    private final int duetType;
    private final boolean duet;

    public DuetConfigEvent(long workId, int duetType, boolean duet) {
        this.workId = workId;
        this.duetType = duetType;
        this.duet = duet;
    }

    public long getWorkId() {
        return workId;
    }

    public int getDuetType() {
        return duetType;
    }

    public int getChorusBan() {
        return duetType;
    }

    public boolean isDuet() {
        return duet;
    }
}
