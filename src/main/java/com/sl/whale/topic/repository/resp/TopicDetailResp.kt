package com.sl.whale.topic.repository.resp

import com.selvanix.music.uikit.LegoBean
import com.sl.whale.topic.viewholder.TopicDetailViewHolder

/**
 * A topic: its title, text, cover and how many works were sung in it.
 */
@LegoBean(vhClass = TopicDetailViewHolder::class)
class TopicDetailResp {
    var id: Long = 0
    var title: String = ""
    var desc: String = ""
    var cover: String = ""
    var video_count: Long = 0
}
