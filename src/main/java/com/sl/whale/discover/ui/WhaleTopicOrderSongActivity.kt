/*
 * Shows a topic's song orders as a paged list in its own layout: the topicId extra is handed once
 * to WhaleTopicOrderSongViewModel when the content view is created, and the base class shows
 * results through the layout's state view and recycler view. The status bar style is set through
 * StatusBarHelper on every start, and the back button's click leads to back navigation.
 */
package com.sl.whale.discover.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.sl.whale.R
import com.sl.whale.WhaleViewIds
import com.sl.whale.api.BaseResp
import com.sl.whale.discover.repository.resp.WhaleTopicOrderSongResp
import com.sl.whale.discover.viewmodel.WhaleTopicOrderSongViewModel
import com.selvanix.music.common.service.paging.PagedListAdapter
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.common.service.paging.XiamiPagedListActivity
import com.selvanix.music.ktx.core.lazyViewModelProvider
import com.selvanix.music.uibase.ui.statusbar.StatusBarHelper

class WhaleTopicOrderSongActivity : XiamiPagedListActivity<String, BaseResp<WhaleTopicOrderSongResp>, Any>(),
    View.OnClickListener {

    private val mTopicOrderSongViewModel by lazyViewModelProvider<WhaleTopicOrderSongViewModel>()

    override fun onCreateViewModel(): PagedListViewModel<String, BaseResp<WhaleTopicOrderSongResp>, Any> {
        return mTopicOrderSongViewModel
    }

    /**
     * Left empty: no view holder listeners are attached to this list's adapter.
     */
    override fun onPagedListAdapterCreated(adapter: PagedListAdapter) {
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        // The view model receives only the topic id; a missing extra falls back to an empty string
        // rather than null.
        mTopicOrderSongViewModel.submit(params.getString("topicId", ""))
    }

    override fun onStart() {
        super.onStart()
        StatusBarHelper.setDarkStatusBar(this, false)
    }

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun initUiModel(): Int {
        return 4
    }

    /**
     * The inflated layout has to contain R.id.layout_state and R.id.recycleView, because
     * getStateViewId and getRecyclerViewId point the base class at them.
     */
    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflaterView(inflater, R.layout.whale_activity_topic_order_song, container)
        return view
    }

    override fun getStateViewId(): Int {
        return R.id.layout_state
    }

    override fun getRecyclerViewId(): Int {
        return R.id.recycleView
    }

    override fun initListener() {
        super.initListener()
        findViewById<ImageView>(WhaleViewIds.ViewIds.back).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Only this id triggers back navigation; clicks from any other view are ignored.
            R.id.back -> super.onBackPressed()
        }
    }
}
