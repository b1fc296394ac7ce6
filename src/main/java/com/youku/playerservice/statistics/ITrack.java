package com.youku.playerservice.statistics;

/**
 * The statistics a player is given from outside.
 */
public interface ITrack {
}
