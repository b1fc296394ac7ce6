package com.sl.whale.feeds.viewmodel

import com.sl.whale.api.ApiClient
import com.sl.whale.api.BaseResp
import com.sl.whale.feeds.repository.ApiFeedService
import com.sl.whale.feeds.userwork.UserWorkFeedViewModel
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.common.service.paging.PagingEntity
import io.reactivex.Observable

/**
 * The home feed: the server's recommended works, page by page.
 */
class WhaleFeedsViewModel : UserWorkFeedViewModel<Any, Any>() {

    override fun onCreateObservable(request: Any?, page: Int, pageSize: Int): Observable<out Any?> {
        mCurrentPage = page
        return ApiClient.getInstance().create(ApiFeedService::class.java)
                .getRecommendList((page - 1) * pageSize, pageSize).failOnStatus()
    }

    override fun transformResponse(response: BaseResp<ArrayList<UserWorkResp>>): PagingEntity<Any> {
        // an empty page is the end of the feed
        if (response.result.isNullOrEmpty()) {
            return PagingEntity.create<Any>(buildFeedList(response), PagingEntity.END_PAGE)
        }
        return super.transformResponse(response)
    }
}

/**
 * An answer whose status is not "0" fails the request, so the list shows its error state.
 */
fun <T> Observable<BaseResp<T>>.failOnStatus(): Observable<BaseResp<T>> = map {
    if (it.status != "0") {
        throw IllegalStateException(it.msg)
    }
    it
}
