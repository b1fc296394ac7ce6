package com.selvanix.music.uikit.lego.adapter;

import android.view.View;

import com.selvanix.music.uikit.lego.ILegoViewHolder;

/**
 * The holder that the Lego adapters create for each row.
 */
public class LegoRecyclerViewHolder extends LegoViewHolderWrapper<ILegoViewHolder> {
    public LegoRecyclerViewHolder(View itemView, ILegoViewHolder legoViewHolder) {
        super(itemView, legoViewHolder);
    }
}
