package com.sl.whale.feeds.repository

import com.sl.whale.api.BaseResp
import com.sl.whale.work.model.resp.UserWorkResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiFeedService {

    /**
     * 推荐视频流
     */
    @FormUrlEncoded
    @POST("/v2/UserVideo/GetRecommendList")
    fun getRecommendList(@Field("start") start: Int, @Field("length") length: Int): Observable<BaseResp<ArrayList<UserWorkResp>>>

    /**
     * 作品详情，结果是只含这一个作品的列表
     */
    @FormUrlEncoded
    @POST("/v2/UserVideo/GetVideoDetail")
    fun getVideoDetail(@Field("video_id") videoId: String): Observable<BaseResp<ArrayList<UserWorkResp>>>

    /**
     * 记一次分享，结果是作品的分享数
     */
    @FormUrlEncoded
    @POST("/v2/UserVideo/Share")
    fun share(@Field("video_id") videoId: Long): Observable<BaseResp<Any>>
}
