package com.sl.whale.clientconfig

import com.sl.whale.api.BaseResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiClientConfigService {
    @FormUrlEncoded
    @POST("/v2/Config/GetClientConfig")
    fun getClientConfig(@Field("model") model: String, @Field("sdk") sdk: Int): Observable<BaseResp<ClientConfigResp>>
}
