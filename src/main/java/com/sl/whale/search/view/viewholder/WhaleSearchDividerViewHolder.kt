/*
 * Shows a blank divider row whose height comes from each bound WhaleDividerViewModel.
 */
package com.sl.whale.search.view.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.sl.whale.search.model.WhaleDividerViewModel
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

@LegoViewHolder(bean = WhaleDividerViewModel::class)
class WhaleSearchDividerViewHolder : ILegoViewHolder {
    private lateinit var mView: View
    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is WhaleDividerViewModel) {
            // The inner view's existing layout params are changed and set back, which asks for a
            // new layout with the new height. This needs initView to have run so that the view
            // already has params.
            val params = mView.layoutParams
            params.height = data.height
            mView.layoutParams = params
        }
    }

    override fun initView(parent: ViewGroup?): View {
        val tempView = LayoutInflater.from(parent?.context)
            .inflate(R.layout.whale_search_divider_layout, parent, false)
        // Only the inner view is kept for resizing, while the inflated root is what the list
        // shows.
        mView = tempView.findViewById(R.id.view)
        return tempView
    }
}
