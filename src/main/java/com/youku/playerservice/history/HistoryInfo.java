package com.youku.playerservice.history;

/**
 * Where a video stopped: its id, the file and local copy of its first slice, and the position.
 */
public class HistoryInfo {
    public String fileId;
    public String url;
    public String vid;
    public int startPosition;

    public HistoryInfo() {
    }

    public HistoryInfo(HistoryInfo other) {
        fileId = other.fileId;
        url = other.url;
        vid = other.vid;
        startPosition = other.startPosition;
    }
}
