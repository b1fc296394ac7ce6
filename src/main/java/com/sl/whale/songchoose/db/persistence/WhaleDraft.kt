package com.sl.whale.songchoose.db.persistence

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * A saved take that can be edited and published later: the song, the recording's files and the
 * effect settings. Columns as schema version 6 (WhaleDatabase's migrations) has them.
 */
@Entity(tableName = "draft")
data class WhaleDraft(
    @PrimaryKey
    var id: Long,
    var songId: Long,
    var songCover: String,
    var songName: String,
    var mHeadSet: Boolean,
    var mSingMode: Int,
    var mPureVoiceTime: Long,
    var mPureVoiceBeginTime: Long,
    var mPureVoiceEndTime: Long,
    var mMergedFilePath: String,
    var mAccompanyPath: String,
    var mOriginPath: String,
    var mLyricPath: String,
    var mAccompanyPcmPath: String,
    var mVocalPcmPath: String,
    var mVocalEncodePath: String,
    var mRecorderSampleRate: Int,
    var effectType: Int,
    var accompanyVolume: Float,
    var vocalVolume: Float,
    var vocalOffset: Long,
    @ColumnInfo(name = "trace_id")
    var traceID: String,
    var bucket: String,
    var refer: String,
    var time: Long = System.currentTimeMillis(),
    var bgId: Long = 0,
    var vocalGain: Float = 1.0f,
    var bgMoviePath: String = "",
    var recordMode: String = "",
    var duetPitchLevel: Int = 0,
    var materialObjPath: String = ""
)
