package com.sl.whale.songchoose.model.resp

/**
 * One page of the hot or the recommended songs.
 */
class WhaleOrderSongResp {
    var song_list: ArrayList<WhaleSongResp>? = null
}
