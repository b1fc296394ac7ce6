package com.sl.whale.songchoose.util

import com.sl.whale.ktv.repo.KTVSongDetailResp

/**
 * The details of the songs loaded for singing in this run of the app, by song id; a newer detail of
 * a song replaces the older.
 */
class SongDetailCache private constructor() {
    companion object {
        val instance: SongDetailCache by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SongDetailCache() }
    }

    private val details = HashMap<Long, KTVSongDetailResp>()

    @Synchronized
    fun save(detail: KTVSongDetailResp) {
        details[detail.id] = detail
    }
}
