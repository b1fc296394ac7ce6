package com.youku.player2.plugin.baseplayer.resize;

/**
 * Fits the video view to the video's aspect ratio.
 */
public interface Resizer {
    void setAspectRatio(float widthHeightRatio);

    /**
     * Lays the view out again; returns which side the video overflows, if any.
     */
    int resize();
}
