package com.sl.whale.audioengine.recording.service;

/**
 * What the player lets the singer hear: the accompaniment, or the original song. The ordinal goes
 * to the native side.
 */
public enum MusicSourceFlag {
    accompany,
    original
}
