package com.sl.whale.message.repository

import com.sl.whale.api.BaseResp
import com.sl.whale.message.repository.resp.MessageListResp
import com.sl.whale.message.repository.resp.UnreadCountResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiMessageService {

    @POST("/v2/Message/GetUnreadCount")
    fun getUnreadCount(): Observable<BaseResp<UnreadCountResp>>

    /**
     * tab is "comment", "like" or "notice"; the messages listed are marked read.
     */
    @FormUrlEncoded
    @POST("/v2/Message/GetList")
    fun getMessageList(@Field("tab") tab: String, @Field("start") start: Int, @Field("length") length: Int): Observable<BaseResp<MessageListResp>>
}
