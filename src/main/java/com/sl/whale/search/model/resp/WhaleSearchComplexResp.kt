package com.sl.whale.search.model.resp

/**
 * The first results of each kind for a query, shown together on the complex tab.
 */
class WhaleSearchComplexResp {
    var song_list: ArrayList<WhaleSearchSongResp>? = null
    var user_list: ArrayList<WhaleSearchUserResp>? = null
    var video_list: ArrayList<WhaleSearchSoloResp>? = null
    var topic_list: ArrayList<WhaleSearchTopicResp>? = null
}
