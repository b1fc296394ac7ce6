package com.youku.oneplayer.api;

/**
 * A service that works on the player of a player context for the other parts.
 */
public interface IPlayerService {
}
