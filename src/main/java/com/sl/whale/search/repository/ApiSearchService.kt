package com.sl.whale.search.repository

import com.sl.whale.api.BaseResp
import com.sl.whale.search.model.resp.WhaleAssociaiteItemResp
import com.sl.whale.search.model.resp.WhaleSearchComplexResp
import com.sl.whale.search.model.resp.WhaleSearchSoloResp
import com.sl.whale.search.model.resp.WhaleSearchSongResp
import com.sl.whale.search.model.resp.WhaleSearchTopicResp
import com.sl.whale.search.model.resp.WhaleSearchUserResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiSearchService {

    /**
     * page starts at 1.
     */
    @FormUrlEncoded
    @POST("/v2/Search/SearchUser")
    fun getUserSearch(@Field("keyword") keyword: String, @Field("page_size") pageSize: Int,
                      @Field("page") page: Int): Observable<BaseResp<ArrayList<WhaleSearchUserResp>>>

    @FormUrlEncoded
    @POST("/v2/Search/SearchVideo")
    fun getWorksSearch(@Field("keyword") query: String, @Field("page_size") pageSize: Int,
                       @Field("page") page: Int): Observable<BaseResp<ArrayList<WhaleSearchSoloResp>>>

    @FormUrlEncoded
    @POST("/v2/Search/SearchSong")
    fun getSongSearch(@Field("keyword") query: String, @Field("page_size") pageSize: Int,
                      @Field("page") page: Int): Observable<BaseResp<ArrayList<WhaleSearchSongResp>>>

    @FormUrlEncoded
    @POST("/v2/Search/SearchTopic")
    fun getTopicSearch(@Field("keyword") query: String, @Field("page_size") pageSize: Int,
                       @Field("page") page: Int): Observable<BaseResp<ArrayList<WhaleSearchTopicResp>>>

    /** The first songs, users, works and topics found, together. */
    @FormUrlEncoded
    @POST("/v2/Search/SearchAll")
    fun getComplexSearch(@Field("keyword") query: String): Observable<BaseResp<WhaleSearchComplexResp>>

    /** Suggestions for what is typed. */
    @FormUrlEncoded
    @POST("/v2/Search/Associate")
    fun getAssociate(@Field("keyword") keyword: String): Observable<BaseResp<ArrayList<WhaleAssociaiteItemResp>>>
}
