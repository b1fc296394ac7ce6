/*
 * Retrofit endpoints behind the user home screen: profile and detail lookup, work deletion, audio
 * info, visitor login and paged works lists. Each returns an Observable of BaseResp. Two pairs
 * share a path. getUserHomeInfo and getUserDetailInfo post the same field and differ only in the
 * type the body is read into. getWorksList and getXiuYinList hit the same list endpoint with
 * different fields and page sizes.
 */
package com.sl.whale.user.repository

import com.sl.whale.api.BaseResp
import com.sl.whale.user.model.UserDetail
import com.sl.whale.user.model.UserHomePO
import com.sl.whale.user.model.Visiter
import com.sl.whale.user.model.resp.WorkListResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiUserHomeInfoRxService{

    /**
     *
     * @param userId 被访问的用户userid
     */
    @FormUrlEncoded
    @POST("/v2/UserLogin/GetUserInfo")
    fun getUserHomeInfo(@Field("target_userid") userId:String): Observable<BaseResp<UserHomePO>>

    /**
     * This uses the same path and field as getUserHomeInfo, but the body is read as UserDetail.
     */
    @FormUrlEncoded
    @POST("/v2/UserLogin/GetUserInfo")
    fun getUserDetailInfo(@Field("target_userid") userId:String): Observable<BaseResp<UserDetail>>

    /**
     * The parameter is named userId, but its value is sent as video_id.
     */
    @FormUrlEncoded
    @POST("v2/UserVideo/DelVideo")
    fun deleteUserWork(@Field("video_id")userId:String): Observable<BaseResp<Any>>

    @FormUrlEncoded
    @POST("v2/UserVideo/GetAudioInfo")
    fun getAudioInfo(@Field("video_id")videoId : String): Observable<BaseResp<Map<String, String>>>


    /**
     * 获取访客信息
     */
    @FormUrlEncoded
    @POST("v2/UserLogin/VisiterLogin")
    fun getVisiterUserInfo(@Field("deviceid") deviceId : String): Observable<BaseResp<Visiter>>


    /**
     * 个人主页作品列表
     */
    @FormUrlEncoded
    @POST("/v2/UserVideo/GetList_New")
    fun getWorksList(@Field("target_userid") userId:String? = null,
                     @Field("start") start: Int? = 0,
                     @Field("length") length:Int? = 18): Observable<BaseResp<WorkListResp>>


    @FormUrlEncoded
    @POST("/v2/UserVideo/GetList_New")
    fun getXiuYinList(@Field("userid") userId:String,
                     @Field("target_userid") targetUserId:String? = null,
                     @Field("start") start: Int? = 0,
                     @Field("length") length:Int? = 20): Observable<BaseResp<WorkListResp>>

}
