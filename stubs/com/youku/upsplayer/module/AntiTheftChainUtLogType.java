package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the kinds of anti-leech log. */
public enum AntiTheftChainUtLogType {
    CKEYERROR,
    VODSTART
}
