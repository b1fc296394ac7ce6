/*
 * Shows either the recommended or the hot song list, chosen by a boolean stored in the fragment
 * arguments by newInstance. That flag, read from params, picks the page name, the view model's
 * mode and the exposure-tracking id. The view model is built lazily and loading starts in
 * onContentViewCreated. Each song row created by the adapter gets an impression listener that
 * sends an exposure event.
 */
package com.sl.whale.songchoose.view

import android.os.Bundle
import android.util.Pair
import android.view.View

import com.sl.whale.api.BaseResp
import com.sl.whale.home.WhaleHomeActivity
import com.sl.whale.songchoose.viewmodel.WhaleOrderRecommendViewModel
import com.sl.whale.songchoose.model.resp.WhaleOrderSongResp
import com.sl.whale.songchoose.model.resp.WhaleSongResp
import com.sl.whale.songchoose.viewholder.WhaleOrderSongViewHolder
import com.sl.whale.user.util.UserManager
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry.NodeB
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.analytics.PageTrack
import com.selvanix.music.common.service.paging.PagedListAdapter
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener

class WhaleOrderRecommendAndHotFragment :
    WhaleOrderBaseFragment<Any, BaseResp<WhaleOrderSongResp>, Any>(), IWhalePageNameHolder {


    companion object {
        const val KEY_ISRECOMMEND = "isRecommend"
        /**
         * Preferred constructor; without this argument the flag reads as false everywhere and the
         * fragment behaves as the hot list.
         */
        fun newInstance(isRecommend: Boolean) = WhaleOrderRecommendAndHotFragment().apply {
            arguments = Bundle().also {
                it.putBoolean(KEY_ISRECOMMEND, isRecommend)
            }
        }


    }

    override fun getPageName(): Pair<String, String> {
        return if (params.getBoolean(KEY_ISRECOMMEND, false)) {
            NodeB.WHALE_CHOOSE_SONG_RECOMMEND
        } else NodeB.WHALE_CHOOSE_SONG_HOT
    }

    /**
     * Built directly instead of through ViewModelProviders, so each fragment instance owns its own
     * copy. Lazy creation defers reading params until first use, after the arguments have been
     * attached.
     */
    private val mWhaleOrderRecommendViewModel by lazy {
        WhaleOrderRecommendViewModel(
            params.getBoolean(
                KEY_ISRECOMMEND,
                false
            )
        )
    }

    override fun onCreateViewModel(): PagedListViewModel<Any, BaseResp<WhaleOrderSongResp>, Any> {
        return mWhaleOrderRecommendViewModel
    }

    override fun onPagedListAdapterCreated(adapter: PagedListAdapter) {
        // Hooked at view-holder creation, so each holder gets one impression listener and
        // rebinding it to another row adds no second listener.
        adapter.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(legoViewHolder: ILegoViewHolder?) {
                if (legoViewHolder is WhaleOrderSongViewHolder) {
                    legoViewHolder.setOnOnImpressListener(object : WhaleOrderSongViewHolder.OnImpressListener {
                        override fun onImpress(item: Any) {
                            // Uses the same flag as getPageName, so the exposure id always matches
                            // the page that is shown.
                            val trackId = if (params.getBoolean(KEY_ISRECOMMEND, false)) {
                                "选歌页_推荐页"
                            } else "选歌页_热门页"
                            UserTrack.trackExposure(trackId, "点歌台歌曲曝光", HashMap<String, String?>().apply {
                                this["user_id"] = UserManager.getInstance().getUserId()
                                // Only WhaleSongResp items add song_id; any other item type sends
                                // the event with user_id alone.
                                if (item is WhaleSongResp)
                                    this["song_id"] = item.id.toString()
                            }
                            )
                        }

                    })


                }
            }
        })
    }


    override fun onContentViewCreated(contentView: View?) {
        super.onContentViewCreated(contentView)

        // Starts the first load only after the base class has finished setting up the content
        // view.
        mWhaleOrderRecommendViewModel.loadData()
    }

    override fun initLazyLoad(): Boolean {
        return true
    }

    // Only reports the page when the song pick tab is the one shown on the home screen
    override fun onNewResume() {
        val act = activity
        if (act is WhaleHomeActivity) {
            val curFt = act.getCurrentFragment()
            // A resume while another home tab is on screen sends no appear event.
            if (curFt is SongPickContainerFragment && curFt == parentFragment) {
                PageTrack.pageAppear(this)
            }
        }

    }

    /**
     * Unlike resume, this is not gated by the visible tab, so every pause reports the page as
     * gone.
     */
    override fun onNewPause() {
        PageTrack.pageDisappear(this)
    }

}
