/*
 * Shows the works results of a search as a paged list and opens a video detail page when a work is
 * tapped. A lazily created WorksSearchViewModel serves as the paged list's view model and runs
 * each query. When a works row holder is created, it gets a click listener. On a tap, the listener
 * gathers every work loaded so far, sends a click event and caches the list in ProductDataCache.
 * It then opens the detail page with the tapped work's id and a source that depends on the host
 * activity.
 */
package com.sl.whale.search.view.fragment

import android.arch.lifecycle.ViewModelProviders
import android.util.Pair
import android.view.View
import com.sl.whale.api.BaseResp
import com.sl.whale.product.WhaleProductActivity
import com.sl.whale.product.ProductDataCache
import com.sl.whale.search.model.WhaleSearchWorksCellModel
import com.sl.whale.search.model.resp.WhaleSearchSoloResp
import com.sl.whale.search.util.track.ClickPositionHelper
import com.sl.whale.search.view.WhaleSearchShowAllBaseActivity
import com.sl.whale.search.view.viewholder.WhaleSearchWorksViewHolder
import com.sl.whale.search.viewmodel.WorksSearchViewModel
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry
import com.sl.whale.usertrack.UserTrack
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.common.service.paging.PagedListAdapter
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.component.viewbinder.OnCellItemTrackListener
import com.selvanix.music.ktx.core.LazyDelegates
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener
import java.util.ArrayList
import java.util.HashMap

class WhaleSearchResultWorksFragment : WhaleSearchResultBaseFragment<String, BaseResp<ArrayList<WhaleSearchSoloResp>>, Any>(), IWhalePageNameHolder  {
    /**
     * Scoped to this fragment, so the paged list, loadData and clickItemTrack all read the same
     * query and state.
     */
    private val mViewModel: WorksSearchViewModel by LazyDelegates.createLazy {
        ViewModelProviders.of(this).get(WorksSearchViewModel::class.java)
    }

    override fun getPageName(): Pair<String, String> = PageNameRegistry.WhalePageNodes.WHALE_SEARCH_PRODUCT_RESULT

    override fun loadData(query: String) = mViewModel.search(query)

    override fun onCreateViewModel(): PagedListViewModel<String, BaseResp<ArrayList<WhaleSearchSoloResp>>, Any>? =
            mViewModel

    override fun onPagedListAdapterCreated(adapter: PagedListAdapter) {
        adapter.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(it: ILegoViewHolder) {
                if (it is WhaleSearchWorksViewHolder) {
                    it.setCellItemClickListener(object : OnCellItemTrackListener {
                        // Impressions are not tracked here; only clicks do anything.
                        override fun onItemImpress(view: View?, dataObj: Any?, position: Int, clickRow: Int, clickColumn: Int) {
                        }

                        // Taps on data of any other type are ignored, so nothing is tracked or
                        // opened.
                        override fun onItemClick(data: Any?, position: Int, clickRow: Int, clickColumn: Int) {
                            if(data is UserWorkResp) {
                                // Collects the rows of every works cell model in the loaded list,
                                // in list order, so the detail page gets all works loaded so far
                                // and not just the tapped row. An empty or null list gives an
                                // empty list.
                                val vidList = ArrayList<UserWorkResp>()

                                adapter.currentList?.forEach {
                                    if(it is WhaleSearchWorksCellModel) {
                                        // Each cell's rowList is taken as a list of UserWorkResp
                                        // items.
                                        vidList.addAll(it.rowList as List<UserWorkResp>)
                                    }
                                }

                                // The event is sent before navigating, so it goes out even if the
                                // detail page fails to open.
                                clickItemTrack(adapter, data)

                                // Results opened from the show-all activity get a different source
                                // value than results shown in the normal search screen.
                                val source = if(activity is WhaleSearchShowAllBaseActivity) WhaleProductActivity.Extras.searchAllSource() else WhaleProductActivity.Extras.searchSource()

                                // The list is cached before the page is opened, so it is already
                                // stored when the page starts.
                                ProductDataCache.put("", vidList)
                                NavigatorBuilder.from("expectopatronum://videoDetailPage")
                                        .withKeyString(WhaleProductActivity.Extras.positionKey(), "-1")
                                        .withKeyNumber(WhaleProductActivity.Extras.idKey(), data.id)
                                        .withKeyString(WhaleProductActivity.Extras.sourceKey(), source)
                                        .open()
                            }
                        }
                    })
                }
            }
        })
    }

    //搜索按钮入口传给viewModel
    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)

        mViewModel.clickFromSearchAll = isClickFromSearchAll()
    }

    /**
     * Builds a string-only property map, so the numeric id and the click position are turned into
     * text. The map carries the work's trace id and bucket with the view model's current query.
     */
    private fun clickItemTrack(adapter: PagedListAdapter, item: UserWorkResp) {
        UserTrack.track("",
                "",
                HashMap<String, String>().apply {
                    put("trace_id", item.trace_id)
                    put("bucket", item.bucket)
                    put("", item.id.toString())

                    put("type", "")
                    put("keyword", mViewModel.getQuery())
                    put("click_pos",
                            ClickPositionHelper.getClickPosition(adapter, item).toString()
                    )
                })
    }
}
