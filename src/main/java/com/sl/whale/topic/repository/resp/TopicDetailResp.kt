package com.sl.whale.topic.repository.resp

/**
 * A topic: its title, text, cover and how many works were sung in it.
 */
class TopicDetailResp {
    var id: Long = 0
    var title: String = ""
    var desc: String = ""
    var cover: String = ""
    var video_count: Long = 0
}
