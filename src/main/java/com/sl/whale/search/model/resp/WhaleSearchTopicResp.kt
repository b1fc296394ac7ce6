package com.sl.whale.search.model.resp

/**
 * A topic found by a search.
 */
class WhaleSearchTopicResp {
    var id: Long = 0
    var title: String = ""
    var desc: String = ""
    var cover: String = ""
}
