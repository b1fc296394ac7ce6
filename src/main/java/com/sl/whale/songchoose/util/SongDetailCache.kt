package com.sl.whale.songchoose.util

import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.songchoose.db.persistence.WhaleOrderedSong
import com.selvanix.music.util.logtrack.LogTracker
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Keeps the songs whose detail was loaded for singing, that is the songs the user ordered: each
 * goes into the ordered songs (the newest on top), and the ordered list is told to load again.
 */
class SongDetailCache private constructor() {
    companion object {
        val instance: SongDetailCache by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SongDetailCache() }
    }

    fun save(detail: KTVSongDetailResp) {
        Observable.create(OrderedSongSaver(WhaleOrderedSong(detail.id, detail.title, detail.cover)))
            .subscribeOn(Schedulers.io())
            .subscribe(OrderChangedNotifier.instance, Consumer { LogTracker.e("SongDetailCache", it.toString()) })
    }
}
