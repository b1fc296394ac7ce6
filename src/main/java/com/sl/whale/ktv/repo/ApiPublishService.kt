package com.sl.whale.ktv.repo

import com.sl.whale.api.BaseResp
import com.sl.whale.ktv.publish.pickbg.BgListResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiPublishService {

    /**
     * The song's background movies, the one of bkgId (when the song has it) first.
     */
    @FormUrlEncoded
    @POST("/v2/Song/GetBkgList")
    fun getBgList(@Field("song_id") songId: Long, @Field("bkg_id") bkgId: Long): Observable<BaseResp<BgListResp>>

    /**
     * Posts a work: its text, flags and topic title, with the ids that the uploads of its audio,
     * video and cover gave.
     */
    @FormUrlEncoded
    @POST("/v2/UserVideo/Publish")
    fun publish(@Field("song_id") songId: Long, @Field("name") name: String, @Field("is_private") isPrivate: Int,
                @Field("open_duet") openDuet: Int, @Field("topic") topic: String, @Field("audio") audio: String,
                @Field("video") video: String, @Field("cover") cover: String, @Field("duration") duration: Long,
                @Field("bkg_id") bkgId: Long): Observable<BaseResp<Any>>
}
