package com.sl.whale.ktv

import com.selvanix.music.util.logtrack.LogTracker

/**
 * Times a step of the karaoke flow on the calling thread: begin() marks its start, end(name) logs
 * how long it took.
 */
object KtvTracer {
    private val beginNanos = ThreadLocal<Long>()

    fun begin() {
        beginNanos.set(System.nanoTime())
    }

    fun end(name: String) {
        val begin = beginNanos.get() ?: return
        LogTracker.info("KtvTracer", "$name cost ${(System.nanoTime() - begin) / 1_000_000} ms")
    }
}
