package com.youku.kubus;

/**
 * Stand-in for the player event bus SDK: POSTING delivers on the posting thread, MAIN on the main
 * thread.
 */
public enum ThreadMode {
    POSTING,
    MAIN
}
