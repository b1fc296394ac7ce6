package com.sl.whale.search.model.resp

import com.sl.whale.search.view.viewholder.WhaleSearchSongViewHolder
import com.sl.whale.songchoose.model.resp.WhaleSongResp
import com.selvanix.music.uikit.LegoBean

/**
 * A song found by a search.
 */
@LegoBean(vhClass = WhaleSearchSongViewHolder::class)
class WhaleSearchSongResp : WhaleSongResp()
