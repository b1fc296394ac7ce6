package com.youku.playerservice;

/**
 * A listener kept by the player track for its reports.
 */
public interface OnPlayerTrackListener {
}
