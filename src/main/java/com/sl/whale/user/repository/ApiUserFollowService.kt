package com.sl.whale.user.repository

import com.sl.whale.api.BaseResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiUserFollowService {

    /**
     * flag 1 follows, 0 unfollows.
     */
    @FormUrlEncoded
    @POST("/v2/UserFollow/Follow")
    fun followUser(@Field("target_userid") userId: Long, @Field("flag") flag: Int): Observable<BaseResp<Any>>

    @FormUrlEncoded
    @POST("/v2/UserFollow/Follow")
    fun unFollowUser(@Field("target_userid") userId: Long, @Field("flag") flag: Int): Observable<BaseResp<Any>>
}
