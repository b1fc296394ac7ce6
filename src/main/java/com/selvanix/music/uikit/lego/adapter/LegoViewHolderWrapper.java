package com.selvanix.music.uikit.lego.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvanix.music.uikit.lego.ILegoViewHolder;

/**
 * The RecyclerView holder around a Lego row.
 */
public class LegoViewHolderWrapper<T extends ILegoViewHolder> extends RecyclerView.ViewHolder {
    private final T mLegoViewHolder;

    public LegoViewHolderWrapper(View itemView, T legoViewHolder) {
        super(itemView);
        mLegoViewHolder = legoViewHolder;
    }

    public T getLegoViewHolder() {
        return mLegoViewHolder;
    }
}
