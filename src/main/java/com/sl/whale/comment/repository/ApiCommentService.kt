package com.sl.whale.comment.repository

import com.sl.whale.api.BaseResp
import com.sl.whale.comment.model.WhaleChildCommentVo
import com.sl.whale.comment.model.WhaleRootCommentVO
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiCommentService {

    /**
     * 作品的评论（新的在前），每条带回复数和第一条回复
     */
    @FormUrlEncoded
    @POST("/v2/Comment/GetList")
    fun getCommentList(@Field("video_id") videoId: String,
                       @Field("start") start: Int,
                       @Field("length") length: Int): Observable<BaseResp<ArrayList<WhaleRootCommentVO>>>

    /**
     * 一条评论的全部回复
     */
    @FormUrlEncoded
    @POST("/v2/Comment/GetReplyList")
    fun getReplyList(@Field("comment_id") commentId: Long): Observable<BaseResp<ArrayList<WhaleChildCommentVo>>>

    /**
     * 发评论；replyId 是所回复的评论，0 为直接评论作品
     */
    @FormUrlEncoded
    @POST("/v2/Comment/Add")
    fun addComment(@Field("video_id") videoId: String,
                   @Field("content") content: String,
                   @Field("reply_id") replyId: Long): Observable<BaseResp<WhaleChildCommentVo>>
}
