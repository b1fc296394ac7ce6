package com.calbetra.drm.irdeto;

/**
 * Receives the events of a DRM engine.
 */
public interface EventListener {
    void onEvent(int type, String msg1, String msg2, String msg3);
}
