package com.sl.whale.discover.repository

import com.sl.whale.api.BaseResp
import com.sl.whale.discover.repository.resp.BannerResp
import com.sl.whale.discover.repository.resp.RecommentTopicResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiDiscoverService {

    @POST("/v2/Discover/GetBannerList")
    fun getBannerList(): Observable<BaseResp<ArrayList<BannerResp>>>

    /**
     * page starts at 1; params are sent along as they are.
     */
    @FormUrlEncoded
    @POST("/v2/Discover/GetTopicList")
    fun getRecommendTopics(@Field("page") page: Int, @Field("page_size") pageSize: Int,
                           @FieldMap params: Map<String, @JvmSuppressWildcards Any>): Observable<BaseResp<ArrayList<RecommentTopicResp>>>
}
