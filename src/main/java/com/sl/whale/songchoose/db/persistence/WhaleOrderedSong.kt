package com.sl.whale.songchoose.db.persistence

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * A song the user ordered (opened to sing), by song id; ordering it again moves it to the top.
 */
@Entity(tableName = "orderedsong")
data class WhaleOrderedSong(
    @PrimaryKey
    var id: Long,
    var title: String,
    var cover: String,
    var time: Long = System.currentTimeMillis()
)
