package com.selvanix.music.download.download;

/**
 * One download: its id and the file it writes.
 */
public class DownloadTask {
    private final long id;
    private final String filePath;
    volatile boolean cancelled;

    public DownloadTask(long id, String filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    public long getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getPath() {
        return filePath;
    }
}
