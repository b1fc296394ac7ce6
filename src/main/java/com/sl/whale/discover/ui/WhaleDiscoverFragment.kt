/*
 * Shows the discover feed as a paged list backed by DiscoverViewModel: the first request goes out
 * once the content view exists, and swipe-to-refresh asks the same view model to refresh. As the
 * adapter creates each view holder, topic holders get the shared recycled pool, and topic and
 * banner holders both report impressions to UserTrack with the item id and current user id. The
 * banner holder is kept so that resume, pause and the user-visible hint can drive its auto-slide.
 */
package com.sl.whale.discover.ui

import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.View
import com.sl.whale.discover.repository.resp.BannerResp
import com.sl.whale.discover.repository.resp.RecommentTopicResp
import com.sl.whale.discover.viewholder.RecommendTopicViewHolder
import com.sl.whale.discover.viewholder.WhaleBannerViewHolder
import com.sl.whale.discover.viewmodel.DiscoverViewModel
import com.sl.whale.user.util.UserManager
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry.NodeB
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.common.service.paging.PagedListAdapter
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.common.service.paging.XiamiPagedListFragment
import com.selvanix.music.ktx.core.lazyViewModelProvider
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener

class WhaleDiscoverFragment : XiamiPagedListFragment<HashMap<String, Any>, DiscoverViewModel.DiscoverItem, Any>(),
    IWhalePageNameHolder {

    /**
     * Created lazily on first access; the same instance goes to the paged-list base class and
     * serves loading and refreshing.
     */
    private val mDiscoverViewModel by lazyViewModelProvider<DiscoverViewModel>()

    /**
     * Set in the adapter's onCreate hook and null until a banner holder exists, which is why every
     * auto-slide call uses a safe call.
     */
    private var mHeaderViewHolder : WhaleBannerViewHolder? = null

    // Shared by the nested lists of the topic items
    private val mSharedViewPool : RecyclerView.RecycledViewPool =
        RecyclerView.RecycledViewPool().apply { setMaxRecycledViews(0, 15) }

    /**
     * Mirrors the last value given to setUserVisibleHint; it starts false, so onResume starts no
     * auto-slide until a hint of true has arrived.
     */
    private var isVisibleToUser : Boolean = false

    override fun onCreateViewModel(): PagedListViewModel<HashMap<String, Any>, DiscoverViewModel.DiscoverItem, Any> {
        return mDiscoverViewModel
    }

    override fun onPagedListAdapterCreated(adapter: PagedListAdapter) {
        adapter.setLifecycleOwner(lifecycle)
        adapter.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(holder: ILegoViewHolder) {
                if (holder is RecommendTopicViewHolder){
                    holder.setListSharedViewPool(mSharedViewPool)
                    holder.setOnOnImpressListener(object : RecommendTopicViewHolder.OnImpressListener {
                        override fun onImpress(data: Any) {
                            // Only RecommentTopicResp payloads are tracked; any other data passed
                            // to onImpress is ignored.
                            if (data is RecommentTopicResp) {
                                UserTrack.trackEvent("活动页", "活动页曝光",
                                    HashMap<String, Any?>().apply {
                                        put("topic_id", data.id.toString())
                                        put("user_id", UserManager.getUser().userId)
                                    })
                            }
                        }
                    })
                }

                if (holder is WhaleBannerViewHolder){
                    // Overwrites any earlier banner holder, so the lifecycle methods below drive
                    // only the latest one.
                    mHeaderViewHolder = holder
                    holder.setOnOnImpressListener(object : WhaleBannerViewHolder.OnImpressListener{
                        override fun onImpress(data: Any) {
                            if (data is BannerResp) {
                                UserTrack.trackEvent("活动页", "活动页曝光",
                                    HashMap<String, Any?>().apply {
                                        put("banner_id", data.id.toString())
                                        put("user_id", UserManager.getUser().userId)
                                    })
                            }
                        }
                    })
                }
            }
        })
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        loadData()
    }

    fun loadData() {
        // The discover request is sent with an empty parameter map.
        val params = hashMapOf<String, Any>()
        mDiscoverViewModel.requestDiscover(params)
    }

    override fun initUiModel(): Int {
        return 0
    }

    override fun initLazyLoad(): Boolean {
        return true
    }

    override fun onEnableSwipeRefresh(): Boolean {
        return true
    }

    override fun onRefresh() {
        mDiscoverViewModel.refresh()
    }

    override fun getPageName(): Pair<String, String> {
        return NodeB.WHALE_DISCOVER
    }

    override fun onResume() {
        super.onResume()
        // Resuming alone is not enough: sliding restarts only if the page was last marked visible,
        // while onPause stops it unconditionally.
        if (isVisibleToUser){
            mHeaderViewHolder?.setAutoSlide(true)
        }
    }

    override fun onPause() {
        super.onPause()
        mHeaderViewHolder?.setAutoSlide(false)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        // Applies the hint at once, so hiding the page stops the banner and showing it restarts
        // sliding without waiting for onResume; with no banner holder yet, only the flag is
        // stored.
        mHeaderViewHolder?.setAutoSlide(isVisibleToUser)
    }
}
