package com.sl.whale.home.ui

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup
import com.sl.whale.discover.ui.WhaleDiscoverFragment
import com.sl.whale.feeds.ui.WhaleFeedsFragment
import com.sl.whale.songchoose.view.SongPickContainerFragment

/**
 * 首页的三个tab：视频流、点歌（只有图标）、活动页
 */
class HomePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val fragments: Array<Fragment> = arrayOf(WhaleFeedsFragment(), SongPickContainerFragment(), WhaleDiscoverFragment())

    private val titles = arrayOf("\u63a8\u8350", "", "\u6d3b\u52a8")

    private var currentPosition = 0

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    // A page restored by the fragment manager takes the place of the one made here.
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        return fragment
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        currentPosition = position
    }

    fun currentPosition(): Int = currentPosition
}
