package com.sl.whale.songchoose.db.persistence

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

@Dao
interface WhaleDraftDao {

    @Insert
    fun insert(whaleDraft: WhaleDraft): Long

    @Delete
    fun delete(whaleDraft: WhaleDraft): Int

    @Update
    fun update(whaleDraft: WhaleDraft): Int

    @Query("SELECT * FROM draft order by time desc limit :start , :limit")
    fun getDraftByPage(start: Int, limit: Int): List<WhaleDraft>

    @Query("select * from draft where id = :id")
    fun getDraftById(id: Long): WhaleDraft?

    @Query("SELECT * FROM draft order by time desc")
    fun getAll(): List<WhaleDraft>
}
