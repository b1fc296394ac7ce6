/*
 * Lets the user swipe through a horizontal, page-snapping list of background clips and pick one.
 * Intent extras seed the shared view model, which loads the list into the adapter and reports
 * through downloadedIndex which item should play. One video view, created at startup, is moved
 * into whichever item holder is playing, while scroll states pause it and show covers. Finish
 * posts a SelectBgEvent with the chosen item and its local file, then closes; onDestroy stops
 * playback and cancels the pending first-item selection.
 */
package com.sl.whale.ktv.publish.pickbg

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.sl.whale.R
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.sl.whale.usertrack.UserTrack
import com.sl.whale.view.PageMarginDecoration
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.ktx.core.LazyDelegates
import com.selvanix.music.uikit.lego.LegoAdapter
import com.selvanix.music.uikit.lego.adapter.LegoRecyclerViewHolder
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.ToastUtil

import kotlinx.android.synthetic.main.whale_item_video_float_view.view.*

class PickBgActivity : WhaleUiActivity() {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mLayoutManager: LinearLayoutManager
    private lateinit var mStateView: StateLayout
    private lateinit var mPagerSnapHelper: PagerSnapHelper
    // The single player shared by all items; playItem moves it into the holder of the item being
    // played.
    private var youkuVideoView: YoukuVideoView? = null
    // Set once in initVideoView and used as a session id for the player, the view model binding
    // and each playing holder.
    private var startTime = 0L

    private val mBgChooseViewModel by LazyDelegates.unsafeLazy {
        ViewModelProviders.of(this).get(PickBgViewModel::class.java)
    }
    private val adapter = LegoAdapter()

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Seeds the view model from intent extras before the layout is inflated; a non-empty local
        // video path is stored in localPaths under the preselected id.
        mBgChooseViewModel.apply {
            songId = params.getLong("song_id", 0L)
            coverUrl = params.getString("bkg_url", "")
            selectedId = params.getLong("bkg_id", 0L)
            uploaderName = params.getString("bkg_artist", "")
            videoUrl = params.getString("video_id_url", "")
            params.getString("video_local_path", "").also {
                if (!TextUtils.isEmpty(it)) localPaths[selectedId] = it
            }
        }
        //add observer first
        adapter.onAttached(lifecycle)
        return inflater?.inflate(R.layout.activity_pick_bg, container, false)!!
    }

    override fun onContentViewCreated(view: View?) {
        view?.run {
            mStateView = findViewById(R.id.state_layout)
            mStateView.setOnClickStateLayoutListener {
                when (it) {
                    // Tapping the error or empty state retries the fetch; other states ignore the
                    // tap.
                    StateLayout.State.Error, StateLayout.State.Empty -> mBgChooseViewModel.fetchBgMovies(mStateView)
                    else -> {}
                }
            }
            findViewById<View>(R.id.finish).setOnClickListener {
                val count = adapter.itemCount
                // The item is read from the selected position, and the tracked bkg_is_changed flag
                // compares its id with the id passed in at launch.
                if (mBgChooseViewModel.selectedIndex in 0..count) {
                    val item = adapter.getRealItem(mBgChooseViewModel.selectedIndex) as BkgMovieResp
                    val map = hashMapOf(
                        Pair("selected_bkg_id", "${item.id}"),
                        Pair("bkg_is_changed", if (mBgChooseViewModel.selectedId == item.id) "false" else "true")
                    )
                    UserTrack.trackClick("\u00a0唱歌完成页_素材库选择页", "点击完成", map)
                    // A clip with a video URL must have a local file before it can be chosen;
                    // otherwise a toast is shown and the screen stays open.
                    if (item.video_url.isNotEmpty() && !mBgChooseViewModel.hasLocalPath(item.id)) {
                        ToastUtil.show("背景素材加载中")
                        return@setOnClickListener
                    }
                    val localPath = mBgChooseViewModel.getLocalPath(item.id) ?: ""
                    EventBusHolder.getInstance().post(SelectBgEvent(item, localPath))
                    finish()
                }
            }
            findViewById<View>(R.id.close_guide).setOnClickListener { finish() }

            initRecyclerView(this)
            initVideoView()

            mBgChooseViewModel.bgMovies.observe(this@PickBgActivity, Observer {
                adapter.setData(it)
                // With more than one item, selecting the first item is posted 50 ms later instead
                // of run at once, so it happens after this callback and setData return.
                if (it!!.isNotEmpty() && adapter.itemCount > 1) {
                    MainHandler.handler.postDelayed(resetRunnable, 50L)
                }
            })
            mBgChooseViewModel.downloadedIndex.observe(this@PickBgActivity, Observer { playItem(it!!) })
            // Starts loading with the optional bkg_movie extra and the state layout for loading
            // and error display.
            mBgChooseViewModel.loadBgMovies(mStateView, params.getString("bkg_movie", ""))
        }
    }

    // Selects the first item and records index 0 as selected; it is removed in onDestroy so a late
    // post cannot reach a destroyed screen.
    private val resetRunnable = Runnable {
        mBgChooseViewModel.selectBgMovie(0)
        mBgChooseViewModel.selectedIndex = 0
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseVideoView()
        MainHandler.handler.removeCallbacks(resetRunnable)
    }

    // Shows the item's cover, then resumes instead of reloading when the feed model already holds
    // this id, e.g. id 42 with feedKey 42. Otherwise the previous video stops, the shared view
    // moves into this holder and a new feed model is prepared; nothing happens if the holder is
    // not on screen.
    private fun playItem(index: Int) {
        val data = adapter.getRealItem(index)
        if (data is BkgMovieResp) {
            showImageForPosition(index)
            val key = data.id
            mBgChooseViewModel.feedModel?.run { if (feedKey != null && key == feedKey.toLong()) {
                mBgChooseViewModel.resumeVideo()
                return
            }
            }
            val holder = mRecyclerView.findViewHolderForAdapterPosition(index)
            if (holder is LegoRecyclerViewHolder) {
                val bgViewHolder = holder.getLegoViewHolder() as? BgViewHolder ?: return
                mBgChooseViewModel.stopVideo()
                bgViewHolder.mSessionId = startTime
                bgViewHolder.addYoukuVideoView(youkuVideoView)
                mBgChooseViewModel.prepareFeedModel(data.cover_url, data.id)
            }
        }
    }

    private fun showImageForPosition(index: Int) {
        val holder = mRecyclerView.findViewHolderForAdapterPosition(index)
        if (holder is LegoRecyclerViewHolder) {
            val bgViewHolder = holder.getLegoViewHolder() as? BgViewHolder ?: return
            bgViewHolder.showImageView()
        }
    }

    // Inflates the float layout with the decor view only as layout parent, not attached, keeps its
    // video view and binds it to the view model under startTime.
    private fun initVideoView() {
        startTime = System.currentTimeMillis()
        val inflater = LayoutInflater.from(this)
        val parent = window.decorView as ViewGroup
        val container = inflater.inflate(R.layout.whale_item_video_float_view, parent, false)
        youkuVideoView = container?.youkuvideoview
        youkuVideoView!!.run {
            initPlayer(startTime)
            mBgChooseViewModel.bindVideoView(this, startTime)
        }
    }

    // Stops playback, then detaches the video view by clearing its current parent and resets it;
    // without a parent, no reset happens.
    private fun releaseVideoView() {
        mBgChooseViewModel.stopVideo()
        youkuVideoView?.parent?.run {
            (this as ViewGroup).removeAllViews()
            youkuVideoView?.reset()
        }
    }

    private fun initRecyclerView(view: View) {
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                when (newState) {
                    // Dragging or settling turns the selected item back to its cover and pauses;
                    // at idle the snapped position is selected, and playback restarts only when
                    // downloadedIndex reports an index.
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        //开始滑动
                        showImageForPosition(mBgChooseViewModel.selectedIndex)
                        mBgChooseViewModel.pauseVideo()
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        //结束滑动
                        showImageForPosition(mBgChooseViewModel.selectedIndex)
                        mBgChooseViewModel.pauseVideo()
                    }
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        var snapView = mPagerSnapHelper.findSnapView(mLayoutManager)
                        var index = mLayoutManager.getPosition(snapView)
                        showImageForPosition(mBgChooseViewModel.selectedIndex)
                        mBgChooseViewModel.selectBgMovie(index)
                    }
                }
            }
        })
        mRecyclerView.adapter = adapter
        mRecyclerView.layoutManager = mLayoutManager
        mRecyclerView.addItemDecoration(PageMarginDecoration())
        mRecyclerView.itemAnimator.changeDuration = 0L //禁止item刷新闪烁
        mPagerSnapHelper = PagerSnapHelper()
        mPagerSnapHelper.attachToRecyclerView(mRecyclerView)
    }

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun initUiModel(): Int {
        return 4
    }

}
