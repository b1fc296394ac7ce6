package com.selvanix.music.download.download;

/**
 * Progress and outcome of a download. onFinishedInBackground runs on the download thread,
 * the other two on the main thread.
 */
public interface DownloadListener {
    void onProgress(DownloadTask task, int progress, int total);

    void onFinishedInBackground(DownloadTask task, Throwable e, long fileSize, boolean success);

    void onDownloadFinished(DownloadTask task, Throwable e, long fileSize, boolean success);
}
