package com.sl.whale.search.model

import com.sl.whale.search.view.viewholder.WhaleSearchDividerViewHolder
import com.selvanix.music.uikit.LegoBean

/**
 * A blank row of the given height (px) between the sections of the results.
 */
@LegoBean(vhClass = WhaleSearchDividerViewHolder::class)
class WhaleDividerViewModel(val height: Int)
