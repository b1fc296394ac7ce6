package com.selvanix.music.uikit.lego;

/**
 * A row that is told when the lifecycle bound to its adapter is destroyed.
 */
public interface IDestroyLegoViewHolder {
    void onDestroy(ILegoViewHolder holder);
}
