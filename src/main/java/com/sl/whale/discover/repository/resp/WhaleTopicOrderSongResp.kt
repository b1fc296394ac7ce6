package com.sl.whale.discover.repository.resp

import com.sl.whale.songchoose.model.resp.WhaleSongResp

/**
 * One page of the songs of a topic.
 */
class WhaleTopicOrderSongResp {
    var song_list: ArrayList<WhaleSongResp>? = null
}
