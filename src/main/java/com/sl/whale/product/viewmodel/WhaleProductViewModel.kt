package com.sl.whale.product.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.Bundle
import com.sl.whale.api.ApiClient
import com.sl.whale.api.BaseResp
import com.sl.whale.feeds.model.FeedVO
import com.sl.whale.feeds.repository.ApiFeedService
import com.sl.whale.feeds.userwork.UserWorkFeedViewModel
import com.sl.whale.feeds.viewmodel.failOnStatus
import com.sl.whale.product.ProductDataCache
import com.sl.whale.product.WhaleProductActivity.Extras
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.common.service.paging.PagingEntity
import io.reactivex.Observable

/**
 * The work detail: the list its caller cached (a topic's works, search results) or else the one
 * work from the server; the list is scrolled to the work, and the comment sheet is asked for when
 * a comment id came with it.
 */
class WhaleProductViewModel : UserWorkFeedViewModel<Any, Any>() {

    private var mArticleId = ""
    private var mType = ""
    private var mTopicId = 0L
    private var mCommentId = 0L
    private val mScrollPosition = MutableLiveData<Int>()
    private val mJumpEvents = MutableLiveData<Long>()

    fun initArguments(bundle: Bundle) {
        mArticleId = bundle.getString(Extras.productKey(), "")
        mType = bundle.getString(Extras.typeKey(), "")
        mTopicId = bundle.getLong(Extras.dynamicTypeKey())
        mCommentId = bundle.getLong(Extras.commentIdKey())
    }

    fun scrollPosition(): LiveData<Int> = mScrollPosition

    fun jumpEvents(): LiveData<Long> = mJumpEvents

    fun getWhaleId(): String = mArticleId

    fun getArticleType(): String = mType

    fun getPageType(): String = mType

    private fun cachedList(): List<Any>? = when (mType) {
        Extras.typeTopic() -> ProductDataCache.get(mTopicId.toString())
        Extras.searchSource(), Extras.searchAllSource() -> ProductDataCache.get("")
        else -> null
    }

    override fun onCreateObservable(request: Any?, page: Int, pageSize: Int): Observable<out Any?> {
        val cached = cachedList()
        if (cached != null) {
            return Observable.just(BaseResp<ArrayList<UserWorkResp>>().apply {
                status = "0"
                result = ArrayList(cached.filterIsInstance<UserWorkResp>())
            })
        }
        return ApiClient.getInstance().create(ApiFeedService::class.java).getVideoDetail(mArticleId).failOnStatus()
    }

    override fun transformResponse(response: BaseResp<ArrayList<UserWorkResp>>): PagingEntity<Any> {
        val list = buildFeedList(response)
        val position = list.indexOfFirst { it is FeedVO && it.getArticleId() == mArticleId }
        mScrollPosition.postValue(Math.max(position, 0))
        if (mCommentId > 0) {
            mJumpEvents.postValue(mCommentId)
        }
        return PagingEntity.create(list, PagingEntity.END_PAGE)
    }
}
