package com.sl.whale.search.model.resp

import com.sl.whale.search.view.viewholder.WhaleAssociateViewHolder
import com.selvanix.music.uikit.LegoBean

/**
 * A suggestion for the text typed into the search box.
 */
@LegoBean(vhClass = WhaleAssociateViewHolder::class)
class WhaleAssociaiteItemResp {
    var keyword: String = ""
}
