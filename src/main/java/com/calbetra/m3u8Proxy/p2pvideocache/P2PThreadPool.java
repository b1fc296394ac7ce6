/*
 * Holds two process-wide pools shared by the P2P cache code: a general executor for
 * fire-and-forget tasks and a scheduled executor for delayed Callables. Both are created together
 * on first use, sized from the CPU count. Threads come from PoolThreadFactory as MyThread
 * instances, which set an Android scheduling priority before running their task.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class P2PThreadPool {

    /**
     * Volatile so the unsynchronised null checks in execute and schedule see pools built under the
     * lock.
     */
    private static volatile ExecutorService executor;

    private static volatile ScheduledThreadPoolExecutor scheduledExecutor;


    /**
     * Synchronised and re-checks for null, so concurrent first calls build one pair. With 4 CPUs
     * the core size is 8 and the maximum 16; with 16 CPUs they are 16 and 20.
     */
    private static synchronized void ensureExecutors() {
        if (executor == null) {
            int threadNum = Runtime.getRuntime().availableProcessors();
            if (threadNum <= 0) {
                threadNum = 1;
            }
            //核心线程数至少为8，最大线程数为其两倍且不超过20，核心线程数不超过最大线程数
            int sCoreCount = Math.max(8, threadNum);
            int sMaxCount = Math.min(20, sCoreCount * 2);
            // Needed only above 20 CPUs: 24 CPUs give a core size of 24 and a maximum of 20, so
            // the core size is lowered to 20.
            if (sMaxCount < sCoreCount) sCoreCount = sMaxCount;

            executor = new ThreadPoolExecutor(
                    sCoreCount,
                    sMaxCount,
                    60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new P2PThreadPool.PoolThreadFactory(),
                    new ThreadPoolExecutor.DiscardPolicy());


            scheduledExecutor = new ScheduledThreadPoolExecutor(
                    sCoreCount,
                    new P2PThreadPool.PoolThreadFactory());
        }

    }

    /**
     * Failures, including rejection, are printed and swallowed; the caller gets no signal that the
     * task will not run.
     */
    public static void execute(Runnable task) {
        try {
            if (executor == null) {
                ensureExecutors();
            }

            executor.execute(task);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Unlike execute, exceptions here reach the caller.
     */
    public static <T> Future<T> schedule(Callable<T> task, long delay, TimeUnit timeUnit) {
        if (scheduledExecutor == null) {
            ensureExecutors();
        }
        return scheduledExecutor.schedule(task, delay, timeUnit);
    }

    /**
     * Sets the priority from inside run, because Android's setThreadPriority(int) applies to the
     * calling thread. The default of 10 equals THREAD_PRIORITY_BACKGROUND, and any failure is
     * ignored so the task still runs.
     */
    public static class MyThread extends Thread {

        private int mOSPriority = 10;

        public MyThread(ThreadGroup group, Runnable runnable, String prefix) {
            super(group, runnable, prefix);
        }

        public void setOSPriority(int prio) {
            mOSPriority = prio;
        }

        @Override
        public void run() {
            try {
                android.os.Process.setThreadPriority(mOSPriority);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * poolNumber belongs to each instance, so every factory uses the prefix "TP_S-1-t-"; threads
     * of both pools are named TP_S-1-t-1, TP_S-1-t-2 and so on, and names repeat across pools.
     */
    public static class PoolThreadFactory implements ThreadFactory {
        private final AtomicInteger poolNumber = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;

        public PoolThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();

            namePrefix = "TP_S-"
                    + poolNumber.getAndIncrement()
                    + "-t-";
        }


        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new P2PThreadPool.MyThread(group, r, namePrefix + threadNumber.getAndIncrement());
            // Forces non-daemon threads, so pool threads can keep the JVM alive.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            return thread;
        }
    }
}
