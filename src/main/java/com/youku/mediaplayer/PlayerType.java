package com.youku.mediaplayer;

/**
 * The engines MediaPlayerCore can wrap.
 */
public enum PlayerType {
    YOUKU_PLAYER,
    ANDROID_PLAYER,
    IJK_PLAYER,
    EXO_PLAYER
}
