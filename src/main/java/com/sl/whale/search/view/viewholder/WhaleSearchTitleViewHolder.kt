package com.sl.whale.search.view.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.search.model.WhaleSearchTitleModel
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

/**
 * The title of a section of the search results, with its "show all".
 */
@LegoViewHolder(bean = WhaleSearchTitleModel::class)
class WhaleSearchTitleViewHolder : ILegoViewHolder {
    private lateinit var mView: View
    private lateinit var mTitle: TextView
    private lateinit var mMore: TextView

    override fun initView(parent: ViewGroup?): View {
        mView = LayoutInflater.from(parent?.context).inflate(R.layout.whale_search_title_layout, parent, false)
        mTitle = mView.findViewById(R.id.title1)
        mMore = mView.findViewById(R.id.button)
        return mView
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is WhaleSearchTitleModel) {
            mTitle.text = data.title
            mView.setPadding(mView.paddingLeft, data.marginTop, mView.paddingRight, mView.paddingBottom)
            mMore.visibility = if (data.showMore) View.VISIBLE else View.GONE
            mMore.setOnClickListener { NavigatorBuilder.from(data.url).navigate() }
        }
    }
}
