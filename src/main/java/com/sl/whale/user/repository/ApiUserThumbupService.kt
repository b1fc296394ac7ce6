package com.sl.whale.user.repository

import com.sl.whale.api.BaseResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiUserThumbupService {

    @FormUrlEncoded
    @POST("/v2/UserVideo/Thumbup")
    fun thumbup(@Field("video_id") videoId: Long): Observable<BaseResp<Any>>

    @FormUrlEncoded
    @POST("/v2/UserVideo/CancelThumbup")
    fun cancelThumbup(@Field("video_id") videoId: Long): Observable<BaseResp<Any>>
}
