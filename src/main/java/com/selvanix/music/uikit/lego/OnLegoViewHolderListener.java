package com.selvanix.music.uikit.lego;

/**
 * Called once for each row an adapter creates, after its view is made and before it is bound.
 */
public interface OnLegoViewHolderListener {
    void onCreate(ILegoViewHolder holder);
}
