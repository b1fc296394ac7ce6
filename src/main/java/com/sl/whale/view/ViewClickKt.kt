/*
 * Throttles clicks on a view by keeping its state in view tags. setDelayedClickListener stores the
 * delay. Each click records its own timestamp and runs the block only when at least that delay has
 * passed since the previous click.
 */
package com.sl.whale.view

import android.view.View

import com.sl.whale.R

fun <T : View> T.setDelayedClickListener(delayTime: Long = 600L, block: (T) -> Unit) {
    this.setDelayTime(delayTime)
    this.setOnClickListener {
        if (this@setDelayedClickListener.isClickIntervalElapsed()) {
            @Suppress("UNCHECKED_CAST")
            block(it as T)
        }
    }
}

private fun <T : View> T.getLastClickTime(): Long {
    // With no tag yet this returns 0, so the first click is measured against the epoch and always
    // passes.
    return if (this.getTag(R.id.key_tag_last_time) != null) this.getTag(R.id.key_tag_last_time) as Long else 0L
}

private fun <T : View> T.setLastClickTime(timestamp: Long) {
    this.setTag(R.id.key_tag_last_time, timestamp)
}

private fun <T : View> T.getDelayTime(): Long {
    // With no stored delay this returns -1, which lets every click pass.
    return if (this.getTag(R.id.key_tag_delay_time) != null) this.getTag(R.id.key_tag_delay_time) as Long else -1L
}

private fun <T : View> T.setDelayTime(timestamp: Long) {
    this.setTag(R.id.key_tag_delay_time, timestamp)
}

// Records this click time and reports whether the delay since the previous click has passed
private fun <T : View> T.isClickIntervalElapsed(): Boolean {
    val currentTime = System.currentTimeMillis()

    val lastTime = this@isClickIntervalElapsed.getLastClickTime()

    val minInterval = this@isClickIntervalElapsed.getDelayTime()

    val isElapsed = (currentTime - lastTime) >= minInterval
    // The time is stored even for rejected clicks, so rapid tapping extends the lockout. With a
    // 600 ms delay, taps at 0, 500 and 1000 ms fire only the first, because each gap is 500 ms.
    this.setLastClickTime(currentTime)

    return isElapsed
}
