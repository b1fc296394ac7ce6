package com.youku.shuttleproxy.mp4cache.offline;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;
import com.youku.shuttleproxy.mp4cache.upstream.cache.CacheDataSource;
import com.youku.shuttleproxy.mp4cache.util.Log;
import com.youku.shuttleproxy.mp4cache.util.PriorityTaskManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs download actions as tasks, at most maxSimultaneousDownloads at a time, each read through
 * the cache so that it fills it. A task yields to playback through the priority manager, retries
 * a failed download up to minRetryCount times, and reports its state to the listeners on the
 * thread that created the manager. Unfinished actions are kept in actionFile and run again when
 * the manager is created anew.
 */
public final class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final int BUFFER_SIZE = 64 * 1024;

    public interface Listener {
        void onTaskStateChanged(DownloadManager downloadManager, TaskState taskState);
    }

    public static final class TaskState {
        public static final int STATE_QUEUED = 0;
        public static final int STATE_STARTED = 1;
        public static final int STATE_COMPLETED = 2;
        public static final int STATE_CANCELED = 3;
        public static final int STATE_FAILED = 4;

        public final int taskId;
        public final DownloadAction action;
        public final int state;
        public final float downloadPercentage;
        public final long downloadedBytes;
        public final Throwable error;

        TaskState(int taskId, DownloadAction action, int state, float downloadPercentage,
                  long downloadedBytes, Throwable error) {
            this.taskId = taskId;
            this.action = action;
            this.state = state;
            this.downloadPercentage = downloadPercentage;
            this.downloadedBytes = downloadedBytes;
            this.error = error;
        }

        public static String getStateString(int state) {
            switch (state) {
                case STATE_QUEUED:
                    return "QUEUED";
                case STATE_STARTED:
                    return "STARTED";
                case STATE_COMPLETED:
                    return "COMPLETED";
                case STATE_CANCELED:
                    return "CANCELED";
                case STATE_FAILED:
                    return "FAILED";
                default:
                    throw new IllegalStateException();
            }
        }
    }

    private final DownloaderConstructorHelper helper;
    private final int minRetryCount;
    private final File actionFile;
    private final ExecutorService executor;
    private final Handler handler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayList<Task> tasks = new ArrayList<>();
    private int nextTaskId;

    public DownloadManager(DownloaderConstructorHelper helper, int maxSimultaneousDownloads,
                           int minRetryCount, File actionFile) {
        this.helper = helper;
        this.minRetryCount = minRetryCount;
        this.actionFile = actionFile;
        executor = Executors.newFixedThreadPool(maxSimultaneousDownloads);
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        for (DownloadAction action : loadActions()) {
            handleAction(action);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts a task for the action, or returns the id of the unfinished task that already
     * downloads the same URI.
     */
    public int handleAction(DownloadAction action) {
        Task task;
        synchronized (tasks) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                Task other = tasks.get(i);
                if (other.action.uri.equals(action.uri)) {
                    if (!other.isFinished()) {
                        return other.id;
                    }
                    tasks.remove(i);
                }
            }
            task = new Task(nextTaskId++, action);
            tasks.add(task);
            saveActions();
        }
        notifyState(task);
        executor.execute(task);
        return task.id;
    }

    public TaskState[] getAllTaskStates() {
        synchronized (tasks) {
            TaskState[] states = new TaskState[tasks.size()];
            for (int i = 0; i < states.length; i++) {
                states[i] = tasks.get(i).getState();
            }
            return states;
        }
    }

    private void notifyState(Task task) {
        final TaskState state = task.getState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onTaskStateChanged(DownloadManager.this, state);
                }
            }
        });
    }

    private ArrayList<DownloadAction> loadActions() {
        ArrayList<DownloadAction> actions = new ArrayList<>();
        if (actionFile == null || !actionFile.exists()) {
            return actions;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(actionFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t", 3);
                if (parts.length == 3) {
                    actions.add(new DownloadAction(Uri.parse(parts[2]),
                            parts[1].isEmpty() ? null : parts[1], Long.parseLong(parts[0])));
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Failed to load the actions: " + e);
        }
        return actions;
    }

    /**
     * Called with tasks locked.
     */
    private void saveActions() {
        if (actionFile == null) {
            return;
        }
        try (Writer writer = new FileWriter(actionFile)) {
            for (Task task : tasks) {
                if (!task.isFinished()) {
                    DownloadAction action = task.action;
                    writer.write(action.length + "\t" + (action.customCacheKey == null ? "" : action.customCacheKey)
                            + "\t" + action.uri + "\n");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to save the actions: " + e);
        }
    }

    private final class Task implements Runnable {
        final int id;
        final DownloadAction action;
        volatile int state = TaskState.STATE_QUEUED;
        volatile long downloadedBytes;
        volatile long contentLength = C.LENGTH_UNSET;
        volatile Throwable error;

        Task(int id, DownloadAction action) {
            this.id = id;
            this.action = action;
        }

        boolean isFinished() {
            return state != TaskState.STATE_QUEUED && state != TaskState.STATE_STARTED;
        }

        TaskState getState() {
            float percentage = contentLength > 0 ? downloadedBytes * 100f / contentLength : C.PERCENTAGE_UNSET;
            return new TaskState(id, action, state, percentage, downloadedBytes, error);
        }

        @Override
        public void run() {
            state = TaskState.STATE_STARTED;
            notifyState(this);
            PriorityTaskManager priorityTaskManager = helper.getPriorityTaskManager();
            priorityTaskManager.add(C.PRIORITY_DOWNLOAD);
            int errorCount = 0;
            try {
                while (true) {
                    try {
                        download(priorityTaskManager);
                        state = TaskState.STATE_COMPLETED;
                        break;
                    } catch (PriorityTaskManager.PriorityTooLowException e) {
                        priorityTaskManager.proceed(C.PRIORITY_DOWNLOAD);
                    } catch (IOException e) {
                        if (++errorCount > minRetryCount) {
                            error = e;
                            state = TaskState.STATE_FAILED;
                            break;
                        }
                        Thread.sleep(Math.min(errorCount * 1000L, 5000L));
                    }
                }
            } catch (InterruptedException e) {
                state = TaskState.STATE_CANCELED;
            } finally {
                priorityTaskManager.remove(C.PRIORITY_DOWNLOAD);
            }
            synchronized (tasks) {
                saveActions();
            }
            notifyState(this);
        }

        /**
         * Reads from where the last attempt stopped; what is cached already comes from the cache.
         */
        private void download(PriorityTaskManager priorityTaskManager) throws IOException {
            priorityTaskManager.proceedOrThrow(C.PRIORITY_DOWNLOAD);
            String key = action.customCacheKey != null ? action.customCacheKey : C.getMediaKey(action.uri.toString());
            long length = action.length == C.LENGTH_UNSET ? C.LENGTH_UNSET : action.length - downloadedBytes;
            CacheDataSource dataSource = helper.buildCacheDataSource();
            try {
                long opened = dataSource.open(new DataSpec(action.uri, downloadedBytes, length, key));
                if (opened != C.LENGTH_UNSET) {
                    contentLength = downloadedBytes + opened;
                }
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                    downloadedBytes += read;
                    priorityTaskManager.proceedOrThrow(C.PRIORITY_DOWNLOAD);
                }
                contentLength = downloadedBytes;
            } finally {
                dataSource.close();
            }
        }
    }
}
