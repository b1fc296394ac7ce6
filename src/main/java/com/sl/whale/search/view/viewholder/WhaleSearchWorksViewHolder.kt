package com.sl.whale.search.view.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.sl.whale.search.model.WhaleSearchWorksCellModel
import com.sl.whale.user.cell.viewholder.UserWorksItem
import com.selvanix.music.component.viewbinder.BaseLegoViewHolder
import com.selvanix.music.component.viewbinder.BaseViewItem
import com.selvanix.music.uikit.LegoViewHolder

/**
 * A row of up to three works found by a search.
 */
@LegoViewHolder(bean = WhaleSearchWorksCellModel::class)
class WhaleSearchWorksViewHolder : BaseLegoViewHolder() {

    private val itemList = ArrayList<BaseViewItem>()

    override fun initView(parent: ViewGroup?): View {
        val layout = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_userhome_works_cell, parent, false)
        itemList.add(layout.findViewById<UserWorksItem>(R.id.genre_left))
        itemList.add(layout.findViewById<UserWorksItem>(R.id.genre_mid))
        itemList.add(layout.findViewById<UserWorksItem>(R.id.genre_right))
        return layout
    }

    override fun getCellItemList(): MutableList<BaseViewItem> = itemList
}
