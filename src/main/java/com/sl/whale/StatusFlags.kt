package com.sl.whale

/**
 * Process-wide flags: whether the home screen is alive, and whether the splash is to close at once.
 */
object StatusFlags {
    @JvmStatic
    var homeAlive = false

    @JvmStatic
    var skipSplash = false
}
