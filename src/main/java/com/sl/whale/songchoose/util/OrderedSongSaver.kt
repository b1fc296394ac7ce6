/*
 * Observable source that writes one WhaleOrderedSong to the database when subscribed. Chaining
 * OrderChangedNotifier as the consumer broadcasts the change.
 */
package com.sl.whale.songchoose.util

import com.sl.whale.songchoose.db.persistence.WhaleDatabase
import com.sl.whale.songchoose.db.persistence.WhaleOrderedSong
import com.selvanix.music.util.AppContextHolder
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class OrderedSongSaver(private val  song: WhaleOrderedSong) : ObservableOnSubscribe<Long> {
    @Throws(Exception::class)
    override fun subscribe(it: ObservableEmitter<Long>) {
        WhaleDatabase.getInstance(
            AppContextHolder.getContext()
        ).orderedSongDao().getOrderedSongById(song.id)
        // Because the DAO insert uses REPLACE, saving a song that is already ordered overwrites
        // its row.
        WhaleDatabase.getInstance(
            AppContextHolder.getContext()
        ).orderedSongDao().insert(song)
        // Emits the constant 1, not the row id returned by insert, and never calls onComplete.
        it.onNext(1)
    }

}
