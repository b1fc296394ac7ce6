/*
 * Declares a single no-argument callback, removeCover, for implementers to handle.
 */
package com.youku.playerservice;

public interface RemoveCoverListener {
    public void removeCover();
}
