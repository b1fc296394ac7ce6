package com.sl.whale.discover.repository.resp

import com.sl.whale.discover.viewholder.RecommendTopicViewHolder
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.uikit.LegoBean

/**
 * A recommended topic with the latest works sung in it.
 */
@LegoBean(vhClass = RecommendTopicViewHolder::class)
class RecommentTopicResp {
    var id: Long = 0
    var topic_name: String = ""
    var video_list: List<UserWorkResp>? = null
}
