/*
 * Serializable Gson model of one background movie, annotated so the Lego list renders it with
 * BgViewHolder; fields default to 0 or empty strings, and the id is compared as text against play
 * event ids.
 */
package com.sl.whale.ktv.publish.pickbg

import com.google.gson.annotations.SerializedName
import com.selvanix.music.uikit.LegoBean

import java.io.Serializable

@LegoBean(vhClass = BgViewHolder::class)
class BkgMovieResp : Serializable {
    @SerializedName("bkg_id")
    var id: Long = 0
    @SerializedName("rec_flag")
    var rec_flag: Long = 0
    @SerializedName("video_cache_key")
    var video_cache_key: String = ""
    @SerializedName("video_url")
    var video_url: String = ""
    @SerializedName("first_frame")
    var first_frame: String = ""
    @SerializedName("cover_url")
    var cover_url: String = ""
    @SerializedName("uploader_name")
    var uploader_name: String = ""
}
