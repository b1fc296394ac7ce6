/*
 * Inflates one works cell and collects its three UserWorksItem views in left, middle, right order
 * so the base view holder can bind one item to each slot through getCellItemList.
 */
package com.sl.whale.user.cell.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.sl.whale.R
import com.sl.whale.user.cell.model.WhaleUserWorksCellModel
import com.selvanix.music.component.viewbinder.BaseLegoViewHolder
import com.selvanix.music.component.viewbinder.BaseViewItem
import com.selvanix.music.uikit.LegoViewHolder

@LegoViewHolder(bean = WhaleUserWorksCellModel::class)
class WhaleUserWorksCellViewHolder : BaseLegoViewHolder() {

    private val itemList:MutableList<BaseViewItem> = ArrayList()

    override fun initView(parent: ViewGroup?): View {
       val layout = LayoutInflater.from(parent?.context)
               .inflate(R.layout.whale_viewholder_userhome_works_cell, parent, false) as LinearLayout
        val left = layout.findViewById<UserWorksItem>(R.id.genre_left)
        val mid = layout.findViewById<UserWorksItem>(R.id.genre_mid)
        val right = layout.findViewById<UserWorksItem>(R.id.genre_right)
        // The add order fixes the slot index, so index 0 is the left view, 1 the middle one and 2
        // the right one.
        itemList.apply {
            add(left)
            add(mid)
            add(right)
        }
        return layout
    }

    override fun getCellItemList(): MutableList<BaseViewItem> {
        return  itemList
    }
}
