package com.calbetra.mp4proxy;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.offline.DownloadAction;
import com.youku.shuttleproxy.mp4cache.offline.DownloadManager;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;

import java.io.File;

/**
 * Puts the MP4s that play into the disk cache through the download manager, and hands the states
 * of its tasks on to the statistics reporter, which polls their progress on handler.
 */
public class AliYkDownloadTracker implements DownloadManager.Listener {

    public interface TaskStateListener {
        void onTaskAdd(Uri uri, int taskId);

        void onTaskRemove(Uri uri, int taskId);

        void onTaskFailed(Uri uri, int taskId);

        void onTaskStarted(Uri uri, int taskId);

        void onTaskCompleted(Uri uri, int taskId);

        void onTaskDataChanged(Uri uri, int taskId, long length, float percentCompleted);
    }

    private final Handler handler;
    private DownloadStatsReporter statsReporter;

    /**
     * The downloads read through the manager's own cache source and keep their actions in the
     * manager's action file, so dataSourceFactory and actionFile are not needed here.
     */
    public AliYkDownloadTracker(Context context, DataSource.Factory dataSourceFactory, Handler handler, File actionFile) {
        this.handler = handler;
    }

    /**
     * Downloads the whole file behind url into the cache, unless it is cached already.
     */
    public void track(String url) {
        Mp4CacheManager manager = Mp4CacheManager.getInstance();
        String key = C.getMediaKey(url);
        long contentLength = manager.getContentLength(key);
        DownloadManager downloadManager = manager.getDownloadManager();
        if ((contentLength > 0 && manager.getCachedLength(key) >= contentLength) || downloadManager == null) {
            return;
        }
        downloadManager.handleAction(new DownloadAction(Uri.parse(url), key, C.LENGTH_UNSET));
    }

    @Override
    public void onTaskStateChanged(DownloadManager downloadManager, DownloadManager.TaskState taskState) {
        if (statsReporter == null) {
            statsReporter = new DownloadStatsReporter(handler, downloadManager);
            statsReporter.start();
        }
        Uri uri = taskState.action.uri;
        switch (taskState.state) {
            case DownloadManager.TaskState.STATE_QUEUED:
                statsReporter.onTaskAdd(uri, taskState.taskId);
                break;
            case DownloadManager.TaskState.STATE_STARTED:
                statsReporter.onTaskStarted(uri, taskState.taskId);
                break;
            case DownloadManager.TaskState.STATE_COMPLETED:
                statsReporter.onTaskCompleted(uri, taskState.taskId);
                break;
            case DownloadManager.TaskState.STATE_CANCELED:
                statsReporter.onTaskRemove(uri, taskState.taskId);
                break;
            default:
                statsReporter.onTaskFailed(uri, taskState.taskId);
                break;
        }
    }
}
