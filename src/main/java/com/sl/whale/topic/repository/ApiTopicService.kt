package com.sl.whale.topic.repository

import com.sl.whale.api.BaseResp
import com.sl.whale.topic.repository.resp.TopicDetailResp
import com.sl.whale.work.model.resp.UserWorkResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiTopicService {

    @FormUrlEncoded
    @POST("/v2/Topic/GetTopicDetail")
    fun getTopicDetail(@Field("topic_id") topicId: String): Observable<BaseResp<TopicDetailResp>>

    /**
     * The works of the topic, newest first; page starts at 1.
     */
    @FormUrlEncoded
    @POST("/v2/Topic/GetVideoList")
    fun getTopicVideos(@Field("topic_id") topicId: String, @Field("page") page: Int,
                       @Field("page_size") pageSize: Int): Observable<BaseResp<ArrayList<UserWorkResp>>>
}
