package com.selvanix.music.skin;

/**
 * A view that restyles itself when the skin changes.
 */
public interface ISkinConsumer {
    void applySkin();
}
