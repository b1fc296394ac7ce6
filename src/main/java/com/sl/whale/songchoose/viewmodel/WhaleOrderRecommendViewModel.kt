package com.sl.whale.songchoose.viewmodel

import com.sl.whale.api.ApiClient
import com.sl.whale.api.BaseResp
import com.sl.whale.songchoose.model.resp.WhaleOrderSongResp
import com.sl.whale.songchoose.repository.ApiOrderSongService
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.common.service.paging.PagingEntity
import io.reactivex.Observable

/**
 * The hot songs, or with isRecommend the recommended ones, page by page from the server.
 */
class WhaleOrderRecommendViewModel(private val isRecommend: Boolean) :
    PagedListViewModel<Any, BaseResp<WhaleOrderSongResp>, Any>() {

    private val apiService = ApiClient.getInstance().create(ApiOrderSongService::class.java)
    private var currentPage = 1
    private var currentPageSize = PAGE_SIZE

    init {
        pagingHelper.setPageSize(PAGE_SIZE)
    }

    fun loadData() {
        submit()
    }

    override fun onCreateObservable(request: Any?, page: Int, pageSize: Int): Observable<BaseResp<WhaleOrderSongResp>> {
        currentPage = page
        currentPageSize = pageSize
        return if (isRecommend) apiService.getRecommendSongs(page, pageSize) else apiService.getHotSongs(page, pageSize)
    }

    override fun doTransformInBackground(response: BaseResp<WhaleOrderSongResp>): PagingEntity<Any> {
        val songs = response.result?.song_list ?: arrayListOf()
        // a page shorter than asked is the last one
        return PagingEntity.create(ArrayList<Any>(songs), if (songs.size < currentPageSize) PagingEntity.END_PAGE else currentPage + 1)
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
