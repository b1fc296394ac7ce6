/*
 * Polls the download manager for task progress and turns it into bandwidth samples and progress
 * callbacks. start schedules a poll one second later and then every three seconds on a single
 * background thread. Each poll posts reportTasks to the given handler, so the per-task byte
 * baselines and the bandwidth meter are only touched on that handler's thread. stop shuts the
 * executor down and start builds a new one when needed, so the pair can be repeated. Task
 * lifecycle callbacks go to an optional listener and are then logged.
 */
package com.calbetra.mp4proxy;

import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;

import com.calbetra.m3u8Proxy.TaskExecutor;
import com.calbetra.mp4proxy.AliYkDownloadTracker.TaskStateListener;
import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.offline.DownloadManager;
import com.youku.shuttleproxy.mp4cache.upstream.DefaultBandwidthMeter;

import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadStatsReporter implements TaskStateListener {
    private ScheduledExecutorService executor;
    private DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * Last downloadedBytes seen per task id; each poll reports only the growth since this
     * baseline.
     */
    private SparseArray<Long> taskBytes = new SparseArray<>(10);
    private TaskStateListener listener;
    private Handler handler;
    private DownloadManager downloadManager;
    private boolean running;

    public DownloadStatsReporter(Handler handler, DownloadManager downloadManager) {
        executor = new ScheduledThreadPoolExecutor(1, new TaskExecutor.TaskThreadFactory());
        this.handler = handler;
        this.downloadManager = downloadManager;
        running = false;
    }

    public void start() {
        if (!running) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Checked on every tick so that a tick already under way when stop runs does
                    // not post a report.
                    boolean doCheck = handler != null && downloadManager != null;
                    doCheck = doCheck && running;
                    if (doCheck) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                reportTasks();
                            }
                        });
                    }
                }
            };
            // stop shuts the executor down for good, and scheduling on a shut-down executor is
            // rejected, so a restart needs a new one.
            if (executor.isShutdown()) {
                executor = new ScheduledThreadPoolExecutor(1, new TaskExecutor.TaskThreadFactory());
            }
            executor.scheduleWithFixedDelay(runnable, 1000, 3000, TimeUnit.MILLISECONDS);
            running = true;
        }
    }

    public void stop() {
        if (running) {
            executor.shutdown();
            running = false;
        }
    }

    public void setListener(TaskStateListener listener) {
        this.listener = listener;
    }

    private void reportTasks() {
        if (downloadManager == null) return;
        DownloadManager.TaskState[] taskStates = downloadManager.getAllTaskStates();
        String text = formatTaskSummary(taskStates);
        // An empty summary means the manager reported no tasks.
        if (!text.isEmpty()) {
            OttLog.error("KKAGE", text);
        }
        for (DownloadManager.TaskState taskState : taskStates) {
            if (taskState == null) continue;
            Long lastBytes = taskBytes.get(taskState.taskId);
            if (taskState.state == 1 /* started */) {
                long downloadedBytes = taskState.downloadedBytes;
                // The first poll that sees a started task stores its current count as the baseline
                // and opens a transfer on the meter; bytes downloaded before that poll are never
                // credited.
                if (lastBytes == null) {
                    taskBytes.append(taskState.taskId, downloadedBytes);
                    bandwidthMeter.onTransferStart(null, null, true);
                } else {
                    // Example: 1,000,000 bytes at the last poll and 1,600,000 now credit 600,000
                    // bytes to the meter and move the baseline to 1,600,000.
                    long newBytes = downloadedBytes - lastBytes;
                    taskBytes.put(taskState.taskId, downloadedBytes);                /* 记录传输数据的速度 */
                    if (newBytes > 0L) bandwidthMeter.onBytesTransferred(null, null, true, (int)newBytes);
                }
                onTaskDataChanged(taskState.action.uri, taskState.taskId, taskState.downloadedBytes, taskState.downloadPercentage);
            } else if (taskState.state == 2 /* completed */) {
                // A task seen as started on an earlier poll gets its final growth credited before
                // the meter's transfer is closed; a task that completed before any poll saw it has
                // no baseline and is skipped.
                if (lastBytes != null) {
                    /* 一个下载任务结束，没有来得及 onBytesTransferred */
                    long downloadedBytes = taskState.downloadedBytes;
                    long newBytes = downloadedBytes - lastBytes;
                    if (newBytes > 0L) {
                        bandwidthMeter.onBytesTransferred(null, null, true, (int)newBytes);
                        onTaskDataChanged(taskState.action.uri, taskState.taskId, taskState.downloadedBytes, taskState.downloadPercentage);
                    }
                    bandwidthMeter.onTransferEnd(null, null, true);
                }
            } else {
                // Any other state drops the baseline, so a task that starts again later begins
                // from a fresh one.
                taskBytes.delete(taskState.taskId);
            }
        }
    }

    @Override
    public void onTaskAdd(Uri uri, int taskId) {
        // Each callback forwards first and then logs; uri must be non-null for the log line.
        if (listener != null) listener.onTaskAdd(uri, taskId);
        OttLog.error("KKAGE", String.format(Locale.getDefault(), "onTaskAdd:[%d][%s]", taskId, uri.toString()));
    }

    @Override
    public void onTaskRemove(Uri uri, int taskId) {
         if (listener != null) listener.onTaskRemove(uri, taskId);
        OttLog.error("KKAGE", String.format(Locale.getDefault(), "onTaskRemove:[%d][%s]", taskId, uri.toString()));
   }

    @Override
    public void onTaskFailed(Uri uri, int taskId) {
        if (listener != null) listener.onTaskFailed(uri, taskId);
        OttLog.error("KKAGE", String.format(Locale.getDefault(), "onTaskFailed:[%d][%s]", taskId, uri.toString()));
    }

    @Override
    public void onTaskStarted(Uri uri, int taskId) {
        if (listener != null) listener.onTaskStarted(uri, taskId);
        OttLog.error("KKAGE", String.format(Locale.getDefault(), "onTaskStarted:[%d][%s]", taskId, uri.toString()));
    }

    @Override
    public void onTaskCompleted(Uri uri, int taskId) {
        if (listener != null) listener.onTaskCompleted(uri, taskId);
        OttLog.error("KKAGE", String.format(Locale.getDefault(), "onTaskCompleted:[%d][%s]", taskId, uri.toString()));
    }

    @Override
    public void onTaskDataChanged(Uri uri, int taskId, long length, float percentCompleted) {
        if (listener != null) listener.onTaskDataChanged(uri, taskId, length, percentCompleted);
        OttLog.error("KKAGE", String.format(Locale.getDefault(), "onTaskDataChanged [%d][%6d][%.2f]", taskId, length, percentCompleted));
    }

    private String formatTaskSummary(DownloadManager.TaskState[] tasks) {
        if (tasks == null || tasks.length == 0) return "";
        // Each state value indexes this five-slot array, so states must lie in 0 to 4.
        int[] stateCount = new int[5];
        for(DownloadManager.TaskState task : tasks) {
            stateCount[task.state]++;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.getDefault(), "Total task:[%d]", tasks.length));
        // Every state gets an entry, zero counts included: states 1, 1, 2 give Total task:[3]
        // followed by the counts 0, 2, 1, 0, 0 in index order.
        for(int i = 0; i < stateCount.length; ++i) {
            builder.append(String.format(Locale.getDefault(), "%s:[%d]",
                    DownloadManager.TaskState.getStateString(i), stateCount[i]));
        }
        return builder.append("\n").toString();
    }
}
