package com.sl.whale.songchoose.model.resp

import com.sl.whale.ktv.publish.pickbg.BkgMovieResp
import java.io.Serializable
import com.selvanix.music.uikit.LegoBean
import com.sl.whale.songchoose.viewholder.WhaleOrderSongViewHolder

/**
 * A song of the song lists: hot, recommended, a topic's songs, ordered. showSingCount shows how
 * often it was sung; bkg_movie are its background movies, handed on to the sing page.
 */
@LegoBean(vhClass = WhaleOrderSongViewHolder::class)
open class WhaleSongResp : Serializable {
    var id: Long = 0
    var cover_url: String = ""
    var title: String = ""
    var artist: String = ""
    var showSingCount: Boolean = true
    var video_count: Long = 0
    var beautify_flag: Long = 0
    var bkg_movie: ArrayList<BkgMovieResp> = arrayListOf()
    var trace_id: String = ""
    var bucket: String = ""
}
