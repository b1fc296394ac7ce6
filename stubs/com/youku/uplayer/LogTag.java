package com.youku.uplayer;

/**
 * Stand-in for the native player SDK's log tags.
 */
public class LogTag {
    public static final String TAG_PLAYER = "YKPlayer.PlayFlow";
}
