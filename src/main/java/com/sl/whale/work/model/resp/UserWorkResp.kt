package com.sl.whale.work.model.resp

import com.sl.whale.ktv.data.ChorusInfo
import com.sl.whale.ktv.data.DuetPart
import java.io.Serializable

/**
 * A work (a sung song, video or audio only) as the backend's lists give it.
 */
open class UserWorkResp : Serializable {
    var id: Long = 0
    var user_id: Long = 0
    var song_id: Long = 0
    var user_video_name: String = ""
    var song_title: String = ""
    var cover: String = ""
    var first_frame: String = ""
    var video_url: String = ""
    var audio_url: String = ""
    var duration: Long = 0
    var audio_only: Int = 0
    var isPrivate: Long = 0
    var isChorus: Int = 0
    var userSetIsChorusBan: Int = 0
    var user_name: String = ""
    var user_head_url: String = ""
    var topic: Topic? = null
    var thumbupCount: Long = 0
    var commentCount: Long = 0
    var playedCount: Long = 0
    var sharedCount: Long = 0
    var isThumbup: Boolean = false
    var isConcerned: Boolean = false
    var bkg_id: Long = 0
    var same_style_song_choose_type: Int = 0
    var same_style_song_begin_time: Long = 0
    var same_style_song_end_time: Long = 0
    var message: String = ""
    var beginTime: Long = 0
    var endTime: Long = 0
    var need_lyric: Int = 0
    var lyric_starttime: Long = 0
    var lyricTrc: String = ""
    var lyric_startline: Long = 0
    var bucket: String = ""
    var trace_id: String = ""
    var pixel_w: Int = 0
    var pixel_h: Int = 0
    var deleted: Long = 0
    var blocked: Int = 0
    var song_deleted: Int = 0
    var f0_shift_original: Int = 0
    var voice_length_sec: Long = 0
    var duet_part: ArrayList<DuetPart>? = null
    var duetAvailable: Boolean = false
    var chorusInfo: ChorusInfo? = null
    var duetAccAlignOffset: Int = 0

    class Topic : Serializable {
        var id: Long = 0
        var title: String = ""
        var type: Int = 0
    }
}
