package com.sl.whale.feeds.event;

/**
 * A play event of a feed player (video or audio), posted on the app's event bus. Callers name its
 * fields in three ways; one field stands under each group of names: the session (the id the
 * player was prepared with: sessionId, startTime, playerId, videoId), the item (its feed key:
 * feedKey, feedId, id, eventId, set with setVideoId), the type (eventType, type), the position in
 * ms (position, time) and the progress in percent.
 */
public class FeedPlayEvent {

    private String eventType;
    private long sessionId;
    private String feedKey = "";
    private int position;
    private int progress;
    private int downMode;

    /** The event types: the player's constants, and the names that senders and receivers use. */
    public static class FeedEventType {
        public static final String REAL_START = "real_start";
        public static final String FIRST_FRAME = "first_frame";
        public static final String PROGRESS = "progress";
        public static final String PAUSE = "pause";
        public static final String COMPLETE = "complete";

        public static String typePlaying() {
            return REAL_START;
        }

        public static String hidePlay() {
            return REAL_START;
        }

        public static String secondFrame() {
            return FIRST_FRAME;
        }

        public static String typeProgress() {
            return PROGRESS;
        }

        public static String progress() {
            return PROGRESS;
        }

        public static String progressType() {
            return PROGRESS;
        }

        public static String play() {
            return PROGRESS;
        }

        public static String typePause() {
            return PAUSE;
        }

        public static String showPlay() {
            return PAUSE;
        }
    }

    public static String pauseType() {
        return FeedEventType.PAUSE;
    }

    public static String secondFrameType() {
        return FeedEventType.FIRST_FRAME;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String eventType() {
        return eventType;
    }

    public String getType() {
        return eventType;
    }

    public String type() {
        return eventType;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long sessionId() {
        return sessionId;
    }

    public long getStartTime() {
        return sessionId;
    }

    public void setStartTime(long startTime) {
        sessionId = startTime;
    }

    public long getPlayerId() {
        return sessionId;
    }

    public long getVideoId() {
        return sessionId;
    }

    public void setVideoId(String feedKey) {
        this.feedKey = feedKey;
    }

    public String getFeedKey() {
        return feedKey;
    }

    public void setFeedKey(String feedKey) {
        this.feedKey = feedKey;
    }

    public String getFeedId() {
        return feedKey;
    }

    public String feedId() {
        return feedKey;
    }

    public String getId() {
        return feedKey;
    }

    public String eventId() {
        return feedKey;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getTime() {
        return position;
    }

    public void setTime(int time) {
        position = time;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int progress() {
        return progress;
    }

    public int getDownMode() {
        return downMode;
    }

    public void setDownMode(int downMode) {
        this.downMode = downMode;
    }
}
