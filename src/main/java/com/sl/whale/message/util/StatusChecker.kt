package com.sl.whale.message.util

/**
 * Whether a message row can lead on to what it tells of: only messages the server sent (their ids
 * start at 1; a row made on the device keeps -1).
 */
object StatusChecker {
    @JvmStatic
    fun isCheckable(messageId: Int): Boolean = messageId > 0
}
