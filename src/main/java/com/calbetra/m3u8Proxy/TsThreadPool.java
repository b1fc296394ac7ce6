/*
 * Lazily builds a shared executor for download tasks on the first execute() call, sizing it from
 * the processor count, and names its threads through TsThreadFactory. A scheduled executor with
 * the same core size is created alongside it.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.OttLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TsThreadPool {
    private static ExecutorService executor = null;
    private static ScheduledThreadPoolExecutor scheduledExecutor = null;

    private static synchronized void initPool() {
        if (executor == null) {
            int cores = Runtime.getRuntime().availableProcessors();
            OttLog.debug("TsThreadPool", "core maybe <0 which will cause crash in specific platform: " + cores);
            if (cores <= 0) {
                cores = 1;
            }
            // The core size is at least 8, and the maximum is twice that, capped at 20. 4
            // processors give 8 and 16; 12 give 12 and 20; 32 give 32 and 20, so the core is
            // lowered to 20 because ThreadPoolExecutor rejects a core size above the maximum.
            int defsize = Math.max(8, cores);
            int maxsize = Math.min(20, defsize * 2);
            if (maxsize < defsize) {
                defsize = maxsize;
            }
            OttLog.debug("TsThreadPool", "Start a ThreadPool with scale between " + defsize + " -> " + maxsize + "and core: " + cores);
            // Idle threads above the core size end after 60 seconds, and tasks the executor
            // refuses are dropped silently instead of throwing.
            executor = new ThreadPoolExecutor(defsize, maxsize, 60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new TsThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());
            scheduledExecutor = new ScheduledThreadPoolExecutor(defsize, new TsThreadFactory());
        }
    }

    public static void execute(Runnable command) {
        // This check is unsynchronized, but initPool is synchronized and checks again, so
        // concurrent first calls still create only one pool.
        if (executor == null) {
            initPool();
        }
        executor.execute(command);

    }

    public static class TsThreadFactory implements ThreadFactory {
        private final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public TsThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null)? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "TsDownload-" + poolNumber.getAndIncrement()+ "-t-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named with the prefix plus a counter starting at 1, and are forced
            // non-daemon because a new Thread otherwise inherits daemon status from the thread
            // that creates it.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement());
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            return t;
        }
    }
}
