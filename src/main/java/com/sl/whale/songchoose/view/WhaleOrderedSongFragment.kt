/*
 * Shows the songs the user has already ordered as an endless pull-up list backed by
 * WhaleOrderedSongViewModel. The view model publishes three LiveData streams: new song pages, a
 * StateLayout state and a has-more flag. The observers append pages to a LegoAdapter, switch the
 * state layout and turn auto-loading on or off. Pulling up asks for the next page, and a long
 * press on a song hands it to the view model for removal. A SongListChangedEvent from the event
 * bus clears the list and starts again from the first page. Registration, observers and the first
 * load are set up in onContentViewCreated, and unregistration happens in onDestroy.
 */
package com.sl.whale.songchoose.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.sl.whale.R
import com.sl.whale.WhaleViewIds.ViewIds
import com.sl.whale.base.WhaleUiFragment
import com.sl.whale.songchoose.event.SongListChangedEvent
import com.sl.whale.songchoose.viewmodel.WhaleOrderedSongViewModel
import com.sl.whale.songchoose.model.resp.WhaleSongResp
import com.sl.whale.songchoose.viewholder.WhaleOrderSongViewHolder
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry.NodeB
import com.sl.whale.view.WhalePullToRefreshRecyclerView
import com.sl.whale.widget.CommonOnLongClickListener
import com.selvanix.music.eventcenter.EventCenter
import com.selvanix.music.ktx.core.createLazy
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener
import com.selvanix.music.uikit.lego.LegoAdapter
import com.selvanix.music.uikit.pulltorefresh.PullToRefreshBase
import com.selvanix.music.uikit.statelayout.StateLayout

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WhaleOrderedSongFragment : WhaleUiFragment(), IWhalePageNameHolder {
    /**
     * Holds every loaded page in order, because processData appends and never replaces.
     */
    private var mAdapter: LegoAdapter = LegoAdapter()
    /**
     * Scoped to this fragment through ViewModelProviders, so the same instance is returned for as
     * long as the fragment lives.
     */
    private val mOrderedSongViewModel by createLazy {
        ViewModelProviders.of(this).get(WhaleOrderedSongViewModel::class.java)
    }

    override fun getPageName(): Pair<String, String> {
        return NodeB.WHALE_CHOOSE_SONG_CHOOSED
    }

    override fun initView() {
        super.initView()
        view!!.findViewById<WhalePullToRefreshRecyclerView>(ViewIds.recycleView).refreshableView.adapter =
            mAdapter
        view!!.findViewById<WhalePullToRefreshRecyclerView>(ViewIds.recycleView).refreshableView.layoutManager =
            LinearLayoutManager(context)
        // Starts as true so auto-loading is live before the first has-more value arrives.
        view!!.findViewById<WhalePullToRefreshRecyclerView>(ViewIds.recycleView).setHasMore(true)
        view!!.findViewById<WhalePullToRefreshRecyclerView>(ViewIds.recycleView)
            .setAutoLoadEnable(true)
        // Only the pull from the end is enabled, which is why the pull-down callback below is
        // empty.
        view!!.findViewById<WhalePullToRefreshRecyclerView>(ViewIds.recycleView)
            .mode = PullToRefreshBase.Mode.PULL_FROM_END
        mAdapter.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(legoViewHolder: ILegoViewHolder?) {
                if (legoViewHolder is WhaleOrderSongViewHolder) {
                    legoViewHolder.setCommonOnLongClickListener(object : CommonOnLongClickListener {
                        override fun onLongClick(view: View?, obj: Any?) {
                            if (obj is WhaleSongResp) {
                                // The adapter goes to the view model together with the song, so
                                // the displayed list can be updated as part of the removal.
                                mOrderedSongViewModel.removeSong(obj, mAdapter)

                            }
                        }
                    })

                }
            }
        })
    }

    override fun initListener() {
        super.initListener()
        view!!.findViewById<WhalePullToRefreshRecyclerView>(ViewIds.recycleView).setOnRefreshListener(object :
            PullToRefreshBase.OnRefreshListener2<RecyclerView> {
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<RecyclerView>?) {
            }

            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<RecyclerView>?) {
                // Each pull-up requests one more page, which arrives through the song-list
                // LiveData and is appended.
                mOrderedSongViewModel.loadData()
            }
        })
    }

    override fun onContentViewCreated(contentView: View?) {
        super.onContentViewCreated(contentView)

        // Registered before the first load, so a change event during that load is not missed.
        EventCenter.getInstance().register(this)
        initObserver()
        mOrderedSongViewModel.loadData()
    }

    private fun initObserver() {
        // The fragment is the lifecycle owner, so observing again with new lambdas would add a
        // second observer and each page would be appended twice; clearing first prevents that.
        mOrderedSongViewModel.getSongListLiveData().removeObservers(this)
        mOrderedSongViewModel.getStateLiveData().removeObservers(this)
        mOrderedSongViewModel.getHasMoreLiveData().removeObservers(this)
        mOrderedSongViewModel.getSongListLiveData().observe(
            this,
            Observer<ArrayList<Any>> { t -> processData(t) }

        )
        mOrderedSongViewModel.getStateLiveData().observe(
            this,
            Observer<StateLayout.State> { t -> processState(t) }
        )
        mOrderedSongViewModel.getHasMoreLiveData().observe(
            this,
            Observer<Boolean> { t -> processHasMore(t ?: false) }
        )
    }

    private fun processHasMore(hasMore: Boolean) {
        view!!.findViewById<WhalePullToRefreshRecyclerView>(ViewIds.recycleView).setHasMore(hasMore)
    }

    private fun processState(state: StateLayout.State?) {
        view!!.findViewById<StateLayout>(ViewIds.stateLayout).changeState(state)
    }

    private fun processData(list: ArrayList<Any>?) {
        // Ends the pull-up indicator before the rows are added, whatever the list holds.
        view!!.findViewById<WhalePullToRefreshRecyclerView>(ViewIds.recycleView).onRefreshComplete()
        mAdapter.addDataList(list)
    }


    override fun onDestroy() {
        // Pairs with the register call in onContentViewCreated.
        EventCenter.getInstance().unregister(this)
        super.onDestroy()

    }

    // Clears the list and reloads it when the ordered songs change
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainThread(
        event: SongListChangedEvent
    ) {
        // Clearing first is needed because processData appends: without it, a refresh that returns
        // songs A and B after A, B and C were shown would display A, B, C, A, B.
        mAdapter.setDataList(arrayListOf<Any>())
        mOrderedSongViewModel.refresh()
    }

    override fun onContentViewInit(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflaterView(
            inflater,
            R.layout.whale_ordered_song_layout,
            container
        )
    }

    override fun initUiModel(): Int {
        return 0
    }

    override fun initLazyLoad(): Boolean {
        return true
    }

}
