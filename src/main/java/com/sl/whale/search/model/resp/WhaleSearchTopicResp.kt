package com.sl.whale.search.model.resp

import com.sl.whale.search.view.viewholder.WhaleSearchTopicViewHolder
import com.selvanix.music.uikit.LegoBean

/**
 * A topic found by a search.
 */
@LegoBean(vhClass = WhaleSearchTopicViewHolder::class)
class WhaleSearchTopicResp {
    var id: Long = 0
    var title: String = ""
    var desc: String = ""
    var cover: String = ""
}
