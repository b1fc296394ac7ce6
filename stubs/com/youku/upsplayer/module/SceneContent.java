package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the scene section of a video-info answer, read from its JSON. */
public class SceneContent {
}
