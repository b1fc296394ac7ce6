package com.sl.whale.discover.viewmodel

import com.sl.whale.api.ApiClient
import com.sl.whale.api.BaseResp
import com.sl.whale.discover.repository.resp.WhaleTopicOrderSongResp
import com.sl.whale.songchoose.repository.ApiOrderSongService
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.common.service.paging.PagingEntity
import io.reactivex.Observable

/**
 * The songs of a topic (submit its id), page by page.
 */
class WhaleTopicOrderSongViewModel : PagedListViewModel<String, BaseResp<WhaleTopicOrderSongResp>, Any>() {

    private val apiService = ApiClient.getInstance().create(ApiOrderSongService::class.java)
    private var currentPage = 1
    private var currentPageSize = 0

    override fun onCreateObservable(request: String?, page: Int, pageSize: Int): Observable<BaseResp<WhaleTopicOrderSongResp>> {
        currentPage = page
        currentPageSize = pageSize
        return apiService.getTopicSongs(request ?: "", page, pageSize)
    }

    override fun doTransformInBackground(response: BaseResp<WhaleTopicOrderSongResp>): PagingEntity<Any> {
        val songs = response.result?.song_list ?: arrayListOf()
        return PagingEntity.create(ArrayList<Any>(songs), if (songs.size < currentPageSize) PagingEntity.END_PAGE else currentPage + 1)
    }
}
