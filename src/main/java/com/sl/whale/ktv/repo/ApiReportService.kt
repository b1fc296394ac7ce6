package com.sl.whale.ktv.repo

import com.sl.whale.api.BaseResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiReportService {

    /**
     * Reports a song for a reason, from the page named by refer.
     */
    @FormUrlEncoded
    @POST("/v2/Song/Report")
    fun reportSong(@Field("song_id") songId: String, @Field("reason") reason: String,
                   @Field("refer") refer: String): Observable<BaseResp<Any>>
}
