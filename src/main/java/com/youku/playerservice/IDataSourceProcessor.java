package com.youku.playerservice;

import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.SdkVideoInfo;

/**
 * Turns video info, and optionally one of its streams, into what the media player plays: a URL or
 * a generated playlist.
 */
public interface IDataSourceProcessor {
    String getUrl(SdkVideoInfo videoInfo);

    String getUrl(SdkVideoInfo videoInfo, BitStream stream);

    String getUrl(SdkVideoInfo videoInfo, BitStream stream, int segmentIndex);
}
