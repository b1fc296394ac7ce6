/*
 * Supplies the list cell shown when the order-song list is empty: initView inflates a fixed layout
 * without attaching it to the parent, and bindData ignores its arguments, so every position looks
 * the same.
 */
package com.sl.whale.songchoose.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

@LegoViewHolder(id = WhaleOrderSongEmptyViewHolder.ID)
class WhaleOrderSongEmptyViewHolder : ILegoViewHolder {

    companion object {
        const val ID = "WhaleOrderSongEmptyViewHolder"
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
    }

    override fun initView(parent: ViewGroup?): View {
        return LayoutInflater.from(parent?.context)
                .inflate(R.layout.whale_viewholder_ordersong_empty_layout,parent,false)
    }

}
