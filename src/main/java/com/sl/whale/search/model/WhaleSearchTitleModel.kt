package com.sl.whale.search.model

import com.sl.whale.search.view.viewholder.WhaleSearchTitleViewHolder
import com.selvanix.music.uikit.LegoBean

/**
 * The title of a section of the results; with showMore its "show all" opens url.
 */
@LegoBean(vhClass = WhaleSearchTitleViewHolder::class)
class WhaleSearchTitleModel(val title: String, val url: String, val showMore: Boolean, val marginTop: Int = 0)
