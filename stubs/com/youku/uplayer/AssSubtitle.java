package com.youku.uplayer;

/**
 * Stand-in for the native player SDK's subtitle frame; the stand-in engine renders no subtitles.
 */
public class AssSubtitle {
}
