package com.sl.whale.search.viewmodel

import com.sl.whale.api.ApiClient
import com.sl.whale.api.BaseResp
import com.sl.whale.search.model.resp.WhaleSearchSongResp
import com.sl.whale.search.repository.ApiSearchService
import com.selvanix.music.common.service.paging.PagingEntity
import io.reactivex.Observable

/**
 * The song tab: the songs whose title or singer holds the query, page by page.
 */
class WhaleSearchSongViewModel : SearchPagingViewModel<WhaleSearchSongResp>() {

    private val apiService = ApiClient.getInstance().create(ApiSearchService::class.java)

    override fun onCreateObservable(query: String?, page: Int, pageSize: Int): Observable<BaseResp<ArrayList<WhaleSearchSongResp>>> {
        onPageRequested(page, pageSize)
        return apiService.getSongSearch(query ?: "", pageSize, page)
    }

    override fun doTransformInBackground(response: BaseResp<ArrayList<WhaleSearchSongResp>>): PagingEntity<Any> = toPage(response)
}
