package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the clip before the video of a video-info answer, read from its JSON. */
public class PreVideoInfo {
}
