package com.calbetra.m3u8Proxy;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The proxy's shared background executor: tasks run at once, or after a delay.
 */
public class TaskExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool(new TaskThreadFactory());
    private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2, new TaskThreadFactory());

    public static void execute(Runnable r) {
        executor.execute(r);
    }

    public static <V> ScheduledFuture<V> schedule(Callable<V> task, long delay, TimeUnit unit) {
        return scheduler.schedule(task, delay, unit);
    }

    public static class TaskThreadFactory implements ThreadFactory {
        private static final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ProxyTask-" + count.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    }
}
