package com.youku.oneplayer.api;

/**
 * A part of the player that a plugin creator builds for a player context.
 */
public interface IPlugin {
}
