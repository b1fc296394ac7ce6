package com.selvanix.music.uikit.lego;

/**
 * A row that is told when its view enters and leaves the window.
 */
public interface ILifecycleLegoViewHolder extends ILegoViewHolder {
    void onViewAttachedToWindow(ILegoViewHolder holder);

    void onViewDetachedFromWindow(ILegoViewHolder holder);
}
