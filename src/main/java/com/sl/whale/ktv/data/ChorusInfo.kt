/*
 * Chorus data read from JSON through Gson's SerializedName keys: the origin chorus id, its
 * participants and a lyric string.
 */
package com.sl.whale.ktv.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ChorusInfo : Serializable {
    @SerializedName("origin_chorus_id")
    var originChorusId: Long = 0L

    @SerializedName("participate_user_info")
    var participateUserInfo: ArrayList<ParticipateUserInfo> = arrayListOf()

    @SerializedName("lyric_trc")
    var lyricTrc: String = ""
}
