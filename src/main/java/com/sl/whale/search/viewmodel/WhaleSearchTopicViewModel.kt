package com.sl.whale.search.viewmodel

import com.sl.whale.api.ApiClient
import com.sl.whale.api.BaseResp
import com.sl.whale.search.model.resp.WhaleSearchTopicResp
import com.sl.whale.search.repository.ApiSearchService
import com.selvanix.music.common.service.paging.PagingEntity
import io.reactivex.Observable

/**
 * The topic tab: the topics whose title or text holds the query, page by page.
 */
class WhaleSearchTopicViewModel : SearchPagingViewModel<WhaleSearchTopicResp>() {

    private val apiService = ApiClient.getInstance().create(ApiSearchService::class.java)

    override fun onCreateObservable(query: String?, page: Int, pageSize: Int): Observable<BaseResp<ArrayList<WhaleSearchTopicResp>>> {
        onPageRequested(page, pageSize)
        return apiService.getTopicSearch(query ?: "", pageSize, page)
    }

    override fun doTransformInBackground(response: BaseResp<ArrayList<WhaleSearchTopicResp>>): PagingEntity<Any> = toPage(response)
}
