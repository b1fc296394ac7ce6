/*
 * Shows a pager of three song-pick tabs linked to a HomeTabIndicator, and sends page-tracking
 * appear and disappear events for the fragment under the selected tab when this container resumes
 * or pauses. The SongPickPagerAdapter built from the tab titles supplies both the pages and the
 * fragments that get tracked. mAdapter is only assigned in initView, so the resume and pause hooks
 * depend on initView having run first.
 */
package com.sl.whale.songchoose.view

import android.graphics.Color
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.sl.whale.R
import com.sl.whale.WhaleViewIds.ViewIds
import com.sl.whale.base.WhaleUiFragment
import com.sl.whale.songchoose.adapter.SongPickPagerAdapter
import com.selvanix.music.analytics.PageTrack
import com.selvanix.music.uikit.pageindicator.HomeTabIndicator

class SongPickContainerFragment : WhaleUiFragment() {

    /**
     * Late-initialised in initView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: SongPickPagerAdapter

    override fun onContentViewInit(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflaterView(
            inflater,
            R.layout.whale_fragment_song_pick_container,
            container
        )
    }

    override fun initUiModel(): Int {
        return 0
    }


    // Reports the page of the currently selected tab as hidden
    override fun onNewPause() {
        super.onNewPause()

        // The current index is checked against the title count before it indexes the fragment
        // list, so an index past the titles skips tracking rather than reading past the end.
        if (mAdapter.getTitles().size > view!!.findViewById<ViewPager>(ViewIds.viewPager).currentItem) {
            PageTrack.pageDisappear(mAdapter.getFragments().get(view!!.findViewById<ViewPager>(ViewIds.viewPager).currentItem))
        }
    }

    // Reports the page of the currently selected tab as shown
    override fun onNewResume() {
        super.onNewResume()

        if (mAdapter.getTitles().size > view!!.findViewById<ViewPager>(ViewIds.viewPager).currentItem) {
            PageTrack.pageAppear(mAdapter.getFragments().get(view!!.findViewById<ViewPager>(ViewIds.viewPager).currentItem))
        }
    }

    override fun initView() {
        super.initView()
        // The three titles fix the page count; their order decides which adapter page each tab
        // shows.
        val tabs = arrayOf("热门", "推荐", "已点")
        mAdapter = SongPickPagerAdapter(childFragmentManager, tabs)
        view!!.findViewById<ViewPager>(ViewIds.viewPager).setAdapter(mAdapter)
        // The limit counts pages kept on each side of the current one, so a limit of 3 with 3 tabs
        // keeps every page alive once it has been created.
        view!!.findViewById<ViewPager>(ViewIds.viewPager).setOffscreenPageLimit(tabs.size)
        view!!.findViewById<HomeTabIndicator>(ViewIds.tabIndicator).setTextColor(Color.WHITE)
        // Binding the indicator to the pager keeps tab taps and swipes in step.
        view!!.findViewById<HomeTabIndicator>(ViewIds.tabIndicator)?.setViewPager(view!!.findViewById<ViewPager>(ViewIds.viewPager))
    }

    override fun initLazyLoad(): Boolean {
        return true
    }


}
