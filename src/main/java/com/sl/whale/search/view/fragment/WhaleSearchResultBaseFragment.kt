/*
 * Base for search result tabs that turns a search query into a paged load. Each tab observes the
 * query held by a view model scoped to the activity, which it shares with its sibling tabs. When
 * opened with the search-all flag, it also runs its own argument query at once. Every query goes
 * through request, which remembers the text and either shows the no-network state or hands it to
 * the subclass's loadData. A tap on the no-network or error state asks the shared view model to
 * query the remembered text again.
 */
package com.sl.whale.search.view.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.sl.whale.R
import com.sl.whale.search.viewmodel.WhaleSearchViewModel
import com.selvanix.music.common.service.paging.XiamiPagedListFragment
import com.selvanix.music.ktx.core.lazyValue
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.DensityUtil
import com.selvanix.music.util.StreamConfig
import kotlinx.android.synthetic.main.whale_search_base_fragment.view.*

abstract class WhaleSearchResultBaseFragment<Request, Response, Any> : XiamiPagedListFragment<Request, Response, Any>() {
    companion object{
        const val KEY_SEARCH  = "search"

        const val KEY_CLICK_FROM_SEARCH = "click_from_search_more"
    }
    override fun initUiModel(): Int {
        return 0//覆盖默认功能
    }

    // Last query passed to request; it starts as the empty string and is kept even when offline,
    // so the retry tap in initListener can send it again.
    private var mQuery = ""
    // Scoped to the activity rather than the fragment, so every result tab in that activity sees
    // the same query; the activity must be attached when this is first read.
    private val mSearchViewModel by lazyValue { ViewModelProviders.of(activity!!).get(WhaleSearchViewModel::class.java) }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        mSearchViewModel.query.observe(this, object : Observer<String> {

            override fun onChanged(it: String?) {
                // A null query is passed on as the empty string.
                request(it ?: "")
            }
        })
        showData()
    }

    fun isClickFromSearchAll():Boolean{
        return params.getBoolean(KEY_CLICK_FROM_SEARCH, false)}

    private fun showData(){
        var isClickFromSearchAll = params.getBoolean(KEY_CLICK_FROM_SEARCH, false)
        var query = params.getString(KEY_SEARCH, "")
        // Without the flag the tab only waits for the shared query. With it, the recycler's top
        // margin is set to zero and the KEY_SEARCH argument (the empty string when absent) is
        // requested at once.
        if(isClickFromSearchAll){// 从“全部”页进入时直接查询
            val lp = view!!.recycleView.layoutParams as FrameLayout.LayoutParams
            lp.topMargin = DensityUtil.dp2px(0F)
            view!!.recycleView.layoutParams = lp
            request(query)
        }
    }
    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.whale_search_base_fragment, container)
    }

    override fun getRecyclerViewId(): Int {
        return R.id.recycleView
    }

    override fun initListener() {
        super.initListener()
        view!!.layout_state.setOnClickStateLayoutListener(object: StateLayout.OnClickStateLayoutListener{
            override fun onClick(state: StateLayout.State?) {
                state?.let {
                    when (state){
                        // Only the NoNetwork and Error states retry; taps on any other state, or a
                        // null state, do nothing.
                        StateLayout.State.NoNetwork,StateLayout.State.Error -> {
                            mSearchViewModel.query(mQuery)
                        }
                        else -> {}
                    }
                }
            }
        })
    }

    private fun request(query:String){
        // Stored before the network check, so a query such as "abc" typed while offline is the one
        // the retry tap sends once the network is back.
        mQuery = query
        if(StreamConfig.isNetworkUnavailable()){
            view!!.layout_state.changeState(StateLayout.State.NoNetwork)
        }else{
            loadData(query)
        }
    }

    abstract fun loadData(query: String)
}
