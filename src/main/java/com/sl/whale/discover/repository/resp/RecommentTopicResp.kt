package com.sl.whale.discover.repository.resp

import com.sl.whale.work.model.resp.UserWorkResp

/**
 * A recommended topic with the latest works sung in it.
 */
class RecommentTopicResp {
    var id: Long = 0
    var topic_name: String = ""
    var video_list: List<UserWorkResp>? = null
}
