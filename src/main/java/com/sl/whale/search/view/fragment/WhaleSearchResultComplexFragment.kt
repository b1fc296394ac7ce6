/*
 * Combined search result tab that shows works, users, topics and songs for one query. loadData
 * hands the query to WhaleSearchComplexViewModel, which also backs the paged list, so results
 * arrive through the base paging flow. When the adapter is created, it installs a hook that runs
 * as each lego view holder is built. Works holders get a click handler that opens the video detail
 * page, passing every work in the current list as the series. User, topic and song holders get
 * tracking callbacks that add type, keyword and click position to the holder's event map before
 * sending it.
 */
package com.sl.whale.search.view.fragment

import android.util.Pair
import android.view.View
import com.sl.whale.api.BaseResp
import com.sl.whale.base.LegoViewHolderListener
import com.sl.whale.product.ProductDataCache
import com.sl.whale.product.WhaleProductActivity.Extras
import com.sl.whale.search.util.track.ClickPositionHelper
import com.sl.whale.search.model.WhaleSearchWorksCellModel
import com.sl.whale.search.model.resp.WhaleSearchComplexResp
import com.sl.whale.search.view.viewholder.WhaleSearchSongViewHolder
import com.sl.whale.search.view.viewholder.WhaleSearchTopicViewHolder
import com.sl.whale.search.view.viewholder.WhaleSearchUserViewHolder
import com.sl.whale.search.view.viewholder.WhaleSearchWorksViewHolder
import com.sl.whale.search.viewmodel.WhaleSearchComplexViewModel
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry.NodeB
import com.sl.whale.usertrack.UserTrack.track
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.common.service.paging.PagedListAdapter
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.component.viewbinder.OnCellItemTrackListener
import com.selvanix.music.ktx.core.lazyViewModelProvider
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener

class WhaleSearchResultComplexFragment : WhaleSearchResultBaseFragment<String, BaseResp<WhaleSearchComplexResp>, Any>(),IWhalePageNameHolder {
    override fun getPageName(): Pair<String, String> {
        return NodeB.WHALE_SEARCH_RESULT
    }

    override fun loadData(query: String) {
        mSearchComplexViewModel.query(query)
    }


    override fun onCreateViewModel(): PagedListViewModel<String, BaseResp<WhaleSearchComplexResp>, Any>? {
        return mSearchComplexViewModel
    }

    /**
     * The delegate fetches the view model on first use, so it is ready when onCreateViewModel or
     * loadData reads it even though it is declared after them.
     */
    private val mSearchComplexViewModel by lazyViewModelProvider<WhaleSearchComplexViewModel>()

    override fun onPagedListAdapterCreated(adapter: PagedListAdapter) {
        adapter.apply {
            // Ties the adapter to this fragment's lifecycle; the song and topic tabs do not set
            // this.
            setLifecycleOwner(lifecycle)
            setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
                // Runs once for each created holder. The branch is chosen by the holder's runtime
                // type, and holders of any other type get no listener.
                override fun onCreate(holder: ILegoViewHolder) {
                    if (holder is WhaleSearchWorksViewHolder) {
                        holder.setCellItemClickListener(object : OnCellItemTrackListener {
                            override fun onItemClick(data: Any?, index: Int, row: Int, col: Int) {
                                if (data is UserWorkResp) {
                                    // Collects the rows of every works cell in the current list,
                                    // in list order, as the series. For example, two cells of
                                    // three works give six entries, and a null list gives an empty
                                    // series.
                                    val worksResps = ArrayList<UserWorkResp>()
                                    (currentList)?.forEach {
                                        if (it is WhaleSearchWorksCellModel) {
                                            // The cast is not checked element by element, so every
                                            // rowList item is taken as a UserWorkResp.
                                            worksResps.addAll(it.rowList as List<UserWorkResp>)
                                        }
                                    }
                                    // Tracks the click and caches the collected series before
                                    // navigating, so both are done by the time the detail page is
                                    // requested.
                                    clickItemTrack(this@apply, data)
                                    ProductDataCache.setSeries("", worksResps)
                                    // Opens the video detail page for the clicked work with status
                                    // "-2", the work id converted to Long, and search as the
                                    // source.
                                    NavigatorBuilder.build("expectopatronum://videoDetailPage")
                                            .with(Extras.keyStatus(), "-2")
                                            .with(Extras.keyWorkId(), data.id.toLong())
                                            .with(Extras.keySource(), Extras.sourceSearch())
                                            .navigate()
                                }
                            }

                            override fun onItemImpress(view: View?, data: Any?, index: Int, row: Int, col: Int) {

                            }
                        })
                    } else if (holder is WhaleSearchUserViewHolder) {
                        holder.setMLegoViewHolderListener(object : LegoViewHolderListener {
                            override fun onTrack(eventName: String, map: Map<Any, Any>, data: Any?) {
                                // Copies the holder's map so the added keys leave it unchanged.
                                // type, keyword and click_pos overwrite any keys of the same name,
                                // and keyword is the view model's query at the moment of the
                                // event.
                                var mutableMap: MutableMap<Any, Any> = HashMap()
                                mutableMap.putAll(map)
                                mutableMap["type"] = ""
                                mutableMap["keyword"] = mSearchComplexViewModel.query
                                mutableMap["click_pos"] = ClickPositionHelper.getClickPosition(this@apply, data)
                                track("", eventName, mutableMap)
                            }
                        })
                    } else if (holder is WhaleSearchTopicViewHolder) {
                        // Same enrichment as the user branch, applied to topic holders.
                        holder.setMLegoViewHolderListener(object : LegoViewHolderListener {
                            override fun onTrack(eventName: String, map: Map<Any, Any>, data: Any?) {
                                var mutableMap: MutableMap<Any, Any> = HashMap()
                                mutableMap.putAll(map)
                                mutableMap["type"] = ""
                                mutableMap["keyword"] = mSearchComplexViewModel.query
                                mutableMap["click_pos"] = ClickPositionHelper.getClickPosition(this@apply, data)
                                track("", eventName, mutableMap)
                            }
                        })
                    } else if (holder is WhaleSearchSongViewHolder) {
                        // Same enrichment again; the song holder takes its listener by property
                        // assignment rather than through a setter.
                        holder.mLegoViewHolderListener = object : LegoViewHolderListener {
                            override fun onTrack(eventName: String, map: Map<Any, Any>, data: Any?) {
                                var mutableMap: MutableMap<Any, Any> = HashMap()
                                mutableMap.putAll(map)
                                mutableMap["type"] = ""
                                mutableMap["keyword"] = mSearchComplexViewModel.query
                                mutableMap["click_pos"] = ClickPositionHelper.getClickPosition(this@apply, data)
                                track("", eventName, mutableMap)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds the click event for a works item: trace id, bucket and the work id as a string, plus
     * the type, keyword and click_pos keys that the holder listeners add. Values may be null here,
     * unlike in those listeners' maps.
     */
    private fun clickItemTrack(adapter: PagedListAdapter, data: UserWorkResp) {
        val map = HashMap<Any, Any?>()
        map["trace_id"] = data.trace_id
        map["bucket"] = data.bucket
        map[""] = "${data.id}"
        map["type"] = ""
        map["keyword"] = mSearchComplexViewModel.query
        // The position is computed against the adapter that was passed in, which is the adapter
        // whose holder was clicked.
        map["click_pos"] = ClickPositionHelper.getClickPosition(adapter, data)
        track("", "", map)
    }

}
