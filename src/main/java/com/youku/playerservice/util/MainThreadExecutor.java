package com.youku.playerservice.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread: execute queues it; executeAtOnce runs it now when already there,
 * else ahead of everything queued.
 */
public class MainThreadExecutor {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void execute(Runnable runnable) {
        MAIN.post(runnable);
    }

    public void executeAtOnce(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.postAtFrontOfQueue(runnable);
        }
    }
}
