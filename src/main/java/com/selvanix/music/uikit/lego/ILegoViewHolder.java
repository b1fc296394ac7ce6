package com.selvanix.music.uikit.lego;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list row: it makes its view once and is then bound to one item after another.
 */
public interface ILegoViewHolder {
    void bindData(Object data, int position, Bundle argument);

    View initView(ViewGroup parent);
}
