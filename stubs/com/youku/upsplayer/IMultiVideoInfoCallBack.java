package com.youku.upsplayer;

/**
 * Stand-in for the video-info client SDK: the answer of a request for several videos.
 */
public interface IMultiVideoInfoCallBack {
}
