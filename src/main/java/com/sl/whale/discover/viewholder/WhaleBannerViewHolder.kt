package com.sl.whale.discover.viewholder

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.sl.whale.discover.model.WhaleBannerModel
import com.sl.whale.discover.repository.resp.BannerResp
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.util.MainHandler

/**
 * 发现页顶部轮播: one banner a page; a tap opens its url; with auto-slide on, the next banner
 * comes every few seconds. Each banner shown is reported to the impress listener.
 */
@LegoViewHolder(bean = WhaleBannerModel::class)
class WhaleBannerViewHolder : ILegoViewHolder {

    private lateinit var mViewPager: ViewPager
    private var mBanners: List<BannerResp> = emptyList()
    private var mOnImpressListener: OnImpressListener? = null

    private val mSlide = object : Runnable {
        override fun run() {
            if (mBanners.size > 1) {
                mViewPager.currentItem = (mViewPager.currentItem + 1) % mBanners.size
            }
            MainHandler.handler.postDelayed(this, SLIDE_INTERVAL)
        }
    }

    override fun initView(parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_banner, parent, false)
        mViewPager = view.findViewById(R.id.banner_pager)
        mViewPager.adapter = BannerAdapter()
        mViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                mBanners.getOrNull(position)?.let { mOnImpressListener?.onImpress(it) }
            }
        })
        return view
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is WhaleBannerModel) {
            mBanners = data.bannerList
            mViewPager.adapter?.notifyDataSetChanged()
            mBanners.getOrNull(mViewPager.currentItem)?.let { mOnImpressListener?.onImpress(it) }
        }
    }

    fun setOnOnImpressListener(listener: OnImpressListener) {
        mOnImpressListener = listener
    }

    fun setAutoSlide(autoSlide: Boolean) {
        MainHandler.handler.removeCallbacks(mSlide)
        if (autoSlide) {
            MainHandler.handler.postDelayed(mSlide, SLIDE_INTERVAL)
        }
    }

    interface OnImpressListener {
        fun onImpress(data: Any)
    }

    private inner class BannerAdapter : PagerAdapter() {
        override fun getCount(): Int = mBanners.size

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun getItemPosition(obj: Any): Int = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val banner = mBanners[position]
            val image = RemoteImageView(container.context)
            ImageLoader.load(image, banner.image, ImageConfig.Builder().resize(container.width, container.height).build())
            image.setOnClickListener { NavigatorBuilder.from(banner.url).navigate() }
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    companion object {
        private const val SLIDE_INTERVAL = 4000L
    }
}
