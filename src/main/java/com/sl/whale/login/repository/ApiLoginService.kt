package com.sl.whale.login.repository

import com.sl.whale.api.BaseResp
import com.sl.whale.user.model.User
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiLoginService {

    /**
     * Sends an SMS code to [phone]; the answer says how many seconds to wait before another.
     */
    @FormUrlEncoded
    @POST("/v2/UserLogin/SendSmsCode")
    fun sendSmsCode(@Field("phone") phone: String, @Field("type") type: String): Observable<BaseResp<MessageCodeResp>>

    /**
     * Logs in (registering a new phone) with the code sent to it.
     */
    @FormUrlEncoded
    @POST("/v2/UserLogin/Login")
    fun login(@Field("phone") phone: String, @Field("code") code: String): Observable<BaseResp<User>>
}
