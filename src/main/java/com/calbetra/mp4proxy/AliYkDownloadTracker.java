package com.calbetra.mp4proxy;

import android.content.Context;
import android.os.Handler;

import com.youku.shuttleproxy.mp4cache.offline.DownloadManager;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Follows the MP4 download manager's tasks: keeps the last state of each.
 */
public class AliYkDownloadTracker implements DownloadManager.Listener {
    private final Map<Integer, DownloadManager.TaskState> states = new ConcurrentHashMap<>();

    public AliYkDownloadTracker(Context context, DataSource.Factory dataSourceFactory, Handler handler, File actionFile) {
    }

    @Override
    public void onTaskStateChanged(DownloadManager downloadManager, DownloadManager.TaskState taskState) {
        states.put(taskState.taskId, taskState);
    }
}
