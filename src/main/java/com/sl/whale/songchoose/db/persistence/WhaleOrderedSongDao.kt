/*
 * Room data-access interface for the orderedsong table, which holds ordered songs keyed by id and
 * sorted by time. It supports inserting, deleting, reading everything newest-first, reading one
 * row by id, and reading one page at a time with LIMIT offset, count.
 */
package com.sl.whale.songchoose.db.persistence

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface WhaleOrderedSongDao {

    /**
     * REPLACE means inserting a song whose id already exists overwrites that row instead of
     * failing, and the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(orderedSong: WhaleOrderedSong): Long

    @Delete
    fun delete(song: WhaleOrderedSong): Int

    @Query("SELECT * FROM orderedsong order by time desc")
    fun getAll(): List<WhaleOrderedSong>

    /**
     * The return type is nullable: null means no row has this id.
     */
    @Query("select * from orderedsong where id = :id")
    fun getOrderedSongById(id: Long): WhaleOrderedSong?

    @Query("SELECT * FROM orderedsong order by time desc limit :start , :size")
    fun getOrderedSongByPage(start:Int, size:Int): List<WhaleOrderedSong>

}
