/*
 * Serves a fixed set of RecyclerView pages to a ViewPager, with the three titles taken from string
 * resources. The page count comes from titles, not from itemViews, so the list must hold at least
 * three views.
 */
package com.sl.whale.rank.adapter

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.selvanix.music.util.AppContextHolder

/**
 * 榜单ViewPagerAdapter
 */
class RankPagerAdapter(private val itemViews: List<RecyclerView>) : PagerAdapter() {

    companion object {

    }

    /**
     * Built when the adapter is created, using the application context.
     */
    private var titles: Array<String> = arrayOf(
        AppContextHolder.getContext().getString(R.string.whale_rank_real_time),
        AppContextHolder.getContext().getString(R.string.whale_rank_yesterday),
        AppContextHolder.getContext().getString(R.string.whale_rank_history)
    )

    override fun getCount(): Int {
        return titles.size
    }

    /**
     * Each page object is its view, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View?, obj: Any?): Boolean {
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup?, position: Int): Any {
        val itemView = itemViews[position]
        // Attaches the prebuilt view itself, and destroyItem later detaches that same instance.
        container?.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
        container?.removeView(itemViews[position])
    }

}
