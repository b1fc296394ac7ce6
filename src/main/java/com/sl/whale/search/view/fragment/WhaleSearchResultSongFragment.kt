/*
 * Song-only search result tab. Queries flow from the base request path to
 * WhaleSearchSongViewModel, which also backs the paged list, and the view model is told whether
 * the tab was opened from the search-all page. Each song view holder gets a tracking callback that
 * copies its event map and adds type, click position and the view model's current query as
 * keyword, then sends the event.
 */
package com.sl.whale.search.view.fragment

import android.util.Pair
import android.view.View
import com.sl.whale.api.BaseResp
import com.sl.whale.base.LegoViewHolderListener
import com.sl.whale.search.model.resp.WhaleSearchSongResp
import com.sl.whale.search.util.track.ClickPositionHelper
import com.sl.whale.search.view.viewholder.WhaleSearchSongViewHolder
import com.sl.whale.search.viewmodel.WhaleSearchSongViewModel
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry.NodeB
import com.sl.whale.usertrack.UserTrack.track
import com.selvanix.music.common.service.paging.PagedListAdapter
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.ktx.core.lazyViewModelProvider
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener
import java.util.ArrayList

class WhaleSearchResultSongFragment : WhaleSearchResultBaseFragment<String, BaseResp<ArrayList<WhaleSearchSongResp>>, Any>(), IWhalePageNameHolder {
    override fun getPageName(): Pair<String, String> {
        return NodeB.WHALE_SEARCH_SONG_RESULT
    }

    private val mViewModel by lazyViewModelProvider<WhaleSearchSongViewModel>()

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        // Runs after the base setup has finished. So when the tab is opened with the search-all
        // flag, the base class may already have started its immediate request before the view
        // model receives the flag.
        mViewModel.setClickFromSearchAll(isClickFromSearchAll())
    }

    override fun loadData(query: String) {
        mViewModel.query(query)
    }

    override fun onCreateViewModel(): PagedListViewModel<String, BaseResp<ArrayList<WhaleSearchSongResp>>, Any>? {
        return mViewModel
    }

    override fun onPagedListAdapterCreated(adapter: PagedListAdapter) {

        adapter.apply {

            setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
                override fun onCreate(holder: ILegoViewHolder) {
                    // Only song holders get a listener; holders of other types are left without
                    // one.
                    if (holder is WhaleSearchSongViewHolder) {
                        holder.mLegoViewHolderListener = object : LegoViewHolderListener {
                            override fun onTrack(eventName: String, map: Map<Any, Any>, data: Any?) {
                                // Works on a copy so the holder's map stays unchanged. keyword is
                                // read from currentQuery when the event fires, and the three added
                                // keys overwrite any keys of the same name.
                                var mutableMap: MutableMap<Any, Any> = HashMap()
                                mutableMap.putAll(map)
                                mutableMap["type"] = ""
                                mutableMap["keyword"] = mViewModel.currentQuery()
                                mutableMap["click_pos"] = ClickPositionHelper.getClickPosition(this@apply, data)
                                track("", eventName, mutableMap)
                            }
                        }
                    }
                }
            })
        }
    }

}
