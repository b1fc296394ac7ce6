package com.sl.whale.songchoose

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, 20 ms of its clock at a time, until check holds (about seven seconds at most). */
internal fun waitFor(check: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (check()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
