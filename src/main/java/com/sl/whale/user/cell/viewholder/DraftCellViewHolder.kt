/*
 * Inflates a three-slot row layout and keeps its left, middle and right UserWorksItem views as the
 * cell's item list, so one long-click listener can be applied to all three. Binding itself is left
 * entirely to the base class.
 */
package com.sl.whale.user.cell.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.sl.whale.R
import com.sl.whale.user.cell.model.WhaleDraftCellModel
import com.selvanix.music.component.viewbinder.BaseLegoViewHolder
import com.selvanix.music.component.viewbinder.BaseViewItem
import com.selvanix.music.uikit.LegoViewHolder

@LegoViewHolder(bean = WhaleDraftCellModel::class)
class DraftCellViewHolder : BaseLegoViewHolder() {

    /**
     * Filled by initView in left, mid, right order; initView must run before
     * setOnLongClickListener or getCellItemList can see any items.
     */
    private val itemList = ArrayList<BaseViewItem>()

    override fun initView(parent: ViewGroup?): View {
        val rootItem = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_userhome_works_cell, parent, false)

        // The cast assumes the layout's root view is a LinearLayout, otherwise it throws
        // ClassCastException.
        val lineLayout: LinearLayout = rootItem as LinearLayout

        val left: UserWorksItem = lineLayout.findViewById<UserWorksItem>(R.id.genre_left) as UserWorksItem
        val mid: UserWorksItem = lineLayout.findViewById<UserWorksItem>(R.id.genre_mid) as UserWorksItem
        val right: UserWorksItem = lineLayout.findViewById<UserWorksItem>(R.id.genre_right) as UserWorksItem

        itemList.add(left)
        itemList.add(mid)
        itemList.add(right)

        return rootItem
    }

    fun setOnLongClickListener(li: View.OnLongClickListener) {
        itemList.forEach { it.setOnLongClickListener(li) }
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        super.bindData(data, position, argument)
    }

    override fun getCellItemList(): MutableList<BaseViewItem> = itemList
}
