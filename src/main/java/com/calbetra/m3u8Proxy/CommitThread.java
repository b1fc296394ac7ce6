/*
 * Provides one process-wide background thread named "utcommit", created lazily on the first
 * getInstance() call through the holder class, and post() queues runnables that then run one at a
 * time, in posting order, on its looper.
 */
package com.calbetra.m3u8Proxy;

import android.os.Handler;
import android.os.HandlerThread;

public final class CommitThread {
    private static HandlerThread commitThread = null;
    private static Handler commitHandler = null;
    private CommitThread() {
        commitThread = new HandlerThread("utcommit");
        commitThread.start();
        commitHandler = new Handler(commitThread.getLooper());
    }

    public static CommitThread getInstance() {
        return InstanceHolder.instance;
    }

    public void post(Runnable r) {
        commitHandler.post(r);
    }

    private static class InstanceHolder {
        private static CommitThread instance = new CommitThread();
    }

}
