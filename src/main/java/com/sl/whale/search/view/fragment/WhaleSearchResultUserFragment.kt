/*
 * Shows the user results of a search as a paged list and reports taps on its rows to UserTrack. A
 * lazily created UserSearchViewModel serves as the paged list's view model and also runs each
 * query passed to loadData, so searching and paging work on one shared state. When the adapter is
 * built, each user row holder gets a listener that adds the current keyword and tap position to
 * the event properties the holder sends.
 */
package com.sl.whale.search.view.fragment

import android.arch.lifecycle.ViewModelProviders
import android.util.Pair
import android.view.View
import com.sl.whale.api.BaseResp
import com.sl.whale.base.LegoViewHolderListener
import com.sl.whale.search.model.resp.WhaleSearchUserResp
import com.sl.whale.search.util.track.ClickPositionHelper
import com.sl.whale.search.view.viewholder.WhaleSearchUserViewHolder
import com.sl.whale.search.viewmodel.UserSearchViewModel
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.common.service.paging.PagedListAdapter
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.ktx.core.LazyDelegates
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener
import java.util.ArrayList
import java.util.HashMap

class WhaleSearchResultUserFragment : WhaleSearchResultBaseFragment<String, BaseResp<ArrayList<WhaleSearchUserResp>>, Any>(), IWhalePageNameHolder {

    /**
     * Created on first access and scoped to this fragment by ViewModelProviders, so loadData,
     * onCreateViewModel and the tracking listener all reach the same instance.
     */
    private val mViewModel: UserSearchViewModel by LazyDelegates.createLazy {
        ViewModelProviders.of(this).get(UserSearchViewModel::class.java)
    }

    override fun getPageName(): Pair<String, String> = PageNameRegistry.WhalePageNodes.WHALE_SEARCH_USER_RESULT

    override fun loadData(query: String) = mViewModel.search(query)

    override fun onCreateViewModel(): PagedListViewModel<String, BaseResp<ArrayList<WhaleSearchUserResp>>, Any>? =
            mViewModel

    /**
     * Gives the adapter this fragment's lifecycle, then attaches a tracking listener to user row
     * holders only; holders of any other type are left as they are.
     */
    override fun onPagedListAdapterCreated(adapter: PagedListAdapter) {
        adapter.setLifecycleOwner(lifecycle)

        adapter.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(it: ILegoViewHolder) {

                if (it is WhaleSearchUserViewHolder) {
                    it.mLegoViewHolderListener = object : LegoViewHolderListener {

                        override fun onTrack(eventName: String, properties: Map<Any, Any>, data: Any?) {

                            UserTrack.track("",
                                    eventName,
                                    HashMap<Any, Any>().apply {
                                        // The holder's own properties go in first, so the keys put
                                        // after them replace any entries with the same name that
                                        // the holder sent.
                                        putAll(properties)

                                        put("type", "")
                                        put("keyword", mViewModel.getKeyword())
                                        // The position is worked out from the adapter and the
                                        // tapped row's data.
                                        put("click_pos", ClickPositionHelper.getClickPosition(adapter, data))
                                    }
                            )
                        }
                    }
                }
            }
        })
    }

    //搜索按钮入口传给viewModel
    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)

        // Stores the base fragment's search-all entry flag on the shared view model once the base
        // content setup has run.
        mViewModel.clickFromSearchAll = isClickFromSearchAll()
    }
}
