package com.sl.whale.topic.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.sl.whale.topic.viewmodel.WhaleTopicDetailViewModel
import com.selvanix.music.common.service.paging.PagedListAdapter
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.common.service.paging.XiamiPagedListActivity
import com.selvanix.music.ktx.core.lazyViewModelProvider

/**
 * 话题详情页 (expectopatronum://topicDetailPage?topicId=): the topic, then its works page by page.
 */
class WhaleTopicDetailActivity : XiamiPagedListActivity<String, WhaleTopicDetailViewModel.TopicPage, Any>() {

    private val mTopicDetailViewModel by lazyViewModelProvider<WhaleTopicDetailViewModel>()

    override fun onCreateViewModel(): PagedListViewModel<String, WhaleTopicDetailViewModel.TopicPage, Any> {
        return mTopicDetailViewModel
    }

    override fun onPagedListAdapterCreated(adapter: PagedListAdapter) {
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        mTopicDetailViewModel.submit(params.getString("topicId", ""))
    }

    override fun initUiModel(): Int {
        return 4
    }

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.whale_activity_topic_detail, container)
    }
}
