package com.sl.whale.topic.viewmodel

import com.sl.whale.api.ApiClient
import com.sl.whale.api.BaseResp
import com.sl.whale.topic.repository.ApiTopicService
import com.sl.whale.topic.repository.resp.TopicDetailResp
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.common.service.paging.PagingEntity
import com.selvanix.music.uikit.lego.LegoItem
import io.reactivex.Observable
import io.reactivex.functions.BiFunction

/**
 * A topic's page (submit its id): the topic, then its works page by page.
 */
class WhaleTopicDetailViewModel : PagedListViewModel<String, WhaleTopicDetailViewModel.TopicPage, Any>() {

    /** One page: the topic (first page only) and the works of page [page] of [pageSize]. */
    class TopicPage(val topic: TopicDetailResp?, val works: List<UserWorkResp>, val page: Int, val pageSize: Int)

    private val apiService = ApiClient.getInstance().create(ApiTopicService::class.java)

    override fun onCreateObservable(request: String?, page: Int, pageSize: Int): Observable<TopicPage> {
        val works = apiService.getTopicVideos(request ?: "", page, pageSize)
        if (page > 1) {
            return works.map { TopicPage(null, it.result ?: emptyList<UserWorkResp>(), page, pageSize) }
        }
        return Observable.zip(apiService.getTopicDetail(request ?: ""), works, BiFunction { topic: BaseResp<TopicDetailResp>, list: BaseResp<ArrayList<UserWorkResp>> ->
            if (topic.status != "0") throw IllegalStateException(topic.msg)
            TopicPage(topic.result, list.result ?: emptyList<UserWorkResp>(), page, pageSize)
        })
    }

    override fun doTransformInBackground(response: TopicPage): PagingEntity<Any> {
        val list = ArrayList<Any>()
        response.topic?.let { list.add(it) }
        response.works.forEach { list.add(LegoItem.create("UserWorksItemViewHolder", it)) }
        val next = if (response.works.size < response.pageSize) PagingEntity.END_PAGE else response.page + 1
        return PagingEntity.create(list, next)
    }
}
