package com.sl.whale.songchoose.repository

import com.sl.whale.api.BaseResp
import com.sl.whale.discover.repository.resp.WhaleTopicOrderSongResp
import com.sl.whale.songchoose.model.resp.WhaleOrderSongResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiOrderSongService {

    /**
     * page starts at 1.
     */
    @FormUrlEncoded
    @POST("/v2/Song/GetHotList")
    fun getHotSongs(@Field("page") page: Int, @Field("page_size") pageSize: Int): Observable<BaseResp<WhaleOrderSongResp>>

    @FormUrlEncoded
    @POST("/v2/Song/GetRecommendList")
    fun getRecommendSongs(@Field("page") page: Int, @Field("page_size") pageSize: Int): Observable<BaseResp<WhaleOrderSongResp>>

    @FormUrlEncoded
    @POST("/v2/Topic/GetSongList")
    fun getTopicSongs(@Field("topic_id") topicId: String, @Field("page") page: Int,
                      @Field("page_size") pageSize: Int): Observable<BaseResp<WhaleTopicOrderSongResp>>
}
