package com.youku.shuttleproxy.mp4cache.util;

import java.util.Collections;
import java.util.PriorityQueue;

/**
 * Lets tasks of lower priority wait while one of higher priority runs: each task adds its
 * priority while it runs, and proceed blocks until no higher priority is present.
 */
public final class PriorityTaskManager {
    private final Object lock = new Object();
    private final PriorityQueue<Integer> queue = new PriorityQueue<>(10, Collections.reverseOrder());
    private int highestPriority = Integer.MIN_VALUE;

    public void add(int priority) {
        synchronized (lock) {
            queue.add(priority);
            highestPriority = Math.max(highestPriority, priority);
        }
    }

    public void proceed(int priority) throws InterruptedException {
        synchronized (lock) {
            while (highestPriority > priority) {
                lock.wait();
            }
        }
    }

    /**
     * Throws instead of waiting when a higher priority is present.
     */
    public void proceedOrThrow(int priority) throws PriorityTooLowException {
        synchronized (lock) {
            if (highestPriority > priority) {
                throw new PriorityTooLowException(priority, highestPriority);
            }
        }
    }

    public void remove(int priority) {
        synchronized (lock) {
            queue.remove(priority);
            highestPriority = queue.isEmpty() ? Integer.MIN_VALUE : queue.peek();
            lock.notifyAll();
        }
    }

    public static final class PriorityTooLowException extends java.io.IOException {
        PriorityTooLowException(int priority, int highestPriority) {
            super("Priority too low [priority=" + priority + ", highest=" + highestPriority + "]");
        }
    }
}
