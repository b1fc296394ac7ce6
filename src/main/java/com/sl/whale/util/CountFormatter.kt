package com.sl.whale.util

import android.content.Context

/**
 * Counts as the app shows them ("12", "1.2万") read back as numbers, and the screen's size.
 */
object CountFormatter {

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** "1.2万" is 12000, "3亿" 300000000; text that is no count is 0. */
    fun parseCount(count: String?): Long {
        val text = count?.trim() ?: return 0
        val unit = when {
            text.endsWith("万") -> 10_000L
            text.endsWith("亿") -> 100_000_000L
            else -> 1L
        }
        val number = (if (unit == 1L) text else text.dropLast(1)).toDoubleOrNull() ?: return 0
        return (number * unit).toLong()
    }
}
