package com.sl.whale.user.event;

/**
 * A work is now public or private. {@link #getPrivacy()} is 0 for public, 1 for private, as the
 * backend counts it.
 */
public class UserPrivacyEvent {
    private final long workId;
    private final boolean isPublic;

    public UserPrivacyEvent(long workId, boolean isPublic) {
        this.workId = workId;
        this.isPublic = isPublic;
    }

    public long getWorkId() {
        return workId;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public int getPrivacy() {
        return isPublic ? 0 : 1;
    }
}
