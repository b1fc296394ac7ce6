package com.sl.whale.songchoose.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.sl.whale.songchoose.view.WhaleOrderRecommendAndHotFragment
import com.sl.whale.songchoose.view.WhaleOrderedSongFragment

/**
 * The song-pick tabs in the order of their titles: hot, recommended, ordered.
 */
class SongPickPagerAdapter(fm: FragmentManager, private val titles: Array<String>) : FragmentPagerAdapter(fm) {

    private val fragments: List<Fragment> = listOf(
        WhaleOrderRecommendAndHotFragment.newInstance(false),
        WhaleOrderRecommendAndHotFragment.newInstance(true),
        WhaleOrderedSongFragment()
    )

    fun getTitles(): Array<String> = titles

    fun getFragments(): List<Fragment> = fragments

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
