package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the VIP offer of a video-info answer, read from its JSON. */
public class VipPayInfo {
}
