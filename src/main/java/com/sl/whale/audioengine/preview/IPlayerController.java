package com.sl.whale.audioengine.preview;

/**
 * Marker of a preview player controller.
 */
public interface IPlayerController {
}
