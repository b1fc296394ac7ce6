/*
 * Retrofit endpoints that change one video's settings. Privacy is sent as GET query parameters and
 * the duet limit as a form POST, and each call returns an Observable of an untyped BaseResp.
 */
package com.sl.whale.user.repository

import com.sl.whale.api.BaseResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiUpdateVideoConfigService {


    @GET("/v2/UserVideo/UpdateVideoPrivacy")
    fun updateVideoPrivacy(@Query("video_id") videoId:Long,@Query("Privacy") privacy:Int): Observable<BaseResp<Any>>

    /**
     * video_ids takes a single Long, so each call sends one id.
     */
    @FormUrlEncoded
    @POST("/v2/UserVideo/SetChorusLimit")
    fun updateDuetConfig(@Field("type") type:Int,@Field("video_ids") videoIds:Long): Observable<BaseResp<Any>>

}
