package com.sl.whale.feeds.ui

import com.sl.whale.R
import com.sl.whale.api.BaseResp
import com.sl.whale.feeds.viewmodel.WhaleFeedsViewModel
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.ktx.core.lazyViewModelProvider

/**
 * 首页推荐：服务端推荐作品的视频流，下拉刷新
 */
class WhaleFeedsFragment : WhaleVideoListFragment() {

    private val mWhaleFeedsViewModel by lazyViewModelProvider<WhaleFeedsViewModel>()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewModel(): PagedListViewModel<Any, BaseResp<ArrayList<UserWorkResp>>, Any> =
            mWhaleFeedsViewModel as PagedListViewModel<Any, BaseResp<ArrayList<UserWorkResp>>, Any>

    override fun getLayoutId(): Int = R.layout.whale_activity_product_detail

    override fun getSwipeRefreshLayoutId(): Int = R.id.feedsSwipeRefresh

    override fun onEnableSwipeRefresh(): Boolean = true

    override fun getRefer(): String = "Page_首页_推荐"
}
