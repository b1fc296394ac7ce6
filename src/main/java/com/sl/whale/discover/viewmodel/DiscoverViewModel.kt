package com.sl.whale.discover.viewmodel

import com.sl.whale.api.ApiClient
import com.sl.whale.discover.model.WhaleBannerModel
import com.sl.whale.discover.repository.ApiDiscoverService
import com.sl.whale.discover.repository.resp.BannerResp
import com.sl.whale.discover.repository.resp.RecommentTopicResp
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.common.service.paging.PagingEntity
import io.reactivex.Observable
import io.reactivex.functions.BiFunction

/**
 * The discover page: the banners, then the recommended topics page by page.
 */
class DiscoverViewModel : PagedListViewModel<HashMap<String, Any>, DiscoverViewModel.DiscoverItem, Any>() {

    /** One page: the banners (first page only) and the topics of page [page] of [pageSize]. */
    class DiscoverItem(val banners: List<BannerResp>, val topics: List<RecommentTopicResp>, val page: Int, val pageSize: Int)

    private val apiService = ApiClient.getInstance().create(ApiDiscoverService::class.java)

    fun requestDiscover(params: HashMap<String, Any>) {
        submit(params)
    }

    fun refresh() {
        submit()
    }

    override fun onCreateObservable(request: HashMap<String, Any>?, page: Int, pageSize: Int): Observable<DiscoverItem> {
        val topics = apiService.getRecommendTopics(page, pageSize, request ?: hashMapOf())
        if (page > 1) {
            return topics.map { DiscoverItem(emptyList(), it.result ?: emptyList<RecommentTopicResp>(), page, pageSize) }
        }
        return Observable.zip(apiService.getBannerList(), topics, BiFunction { banners, topicList ->
            DiscoverItem(banners.result ?: emptyList<BannerResp>(), topicList.result ?: emptyList<RecommentTopicResp>(), page, pageSize)
        })
    }

    override fun doTransformInBackground(response: DiscoverItem): PagingEntity<Any> {
        val list = ArrayList<Any>()
        if (response.banners.isNotEmpty()) {
            list.add(WhaleBannerModel(response.banners))
        }
        list.addAll(response.topics)
        val next = if (response.topics.size < response.pageSize) PagingEntity.END_PAGE else response.page + 1
        return PagingEntity.create(list, next)
    }
}
