/*
 * Shows one song search result with a cover, title, artist and an optional badge, and opens a
 * singing page when the row is tapped. bindData keeps the bound item in mData.
 * recommendTrackProperties reads mData to build the properties that the optional
 * mLegoViewHolderListener receives just before navigating. initView must run first, because every
 * view field is lateinit.
 */
package com.sl.whale.search.view.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.sl.whale.R
import com.sl.whale.base.LegoViewHolderListener
import com.sl.whale.search.model.resp.WhaleSearchSongResp
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

/**
 * 搜索单曲ViewHolder.
 *
 */
@LegoViewHolder(bean = WhaleSearchSongResp::class)
class WhaleSearchSongViewHolder : ILegoViewHolder {

    private lateinit var mView: View
    private var mData: WhaleSearchSongResp? = null

    private lateinit var mTitle1: TextView
    private lateinit var mTitle2: TextView
    private lateinit var mTitle3: TextView
    private lateinit var mButton: TextView
    private lateinit var mCover: RemoteImageView
    private lateinit var mXiuYinIcon: TextView

    /**
     * Set by the hosting fragment; while it is null, taps still navigate but no tracking event is
     * sent.
     */
    var mLegoViewHolderListener: LegoViewHolderListener? = null

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is WhaleSearchSongResp) {
            mData = data

            ImageLoader.load(mCover, data.cover_url, ImageConfig.ImageOptionsBuilder().resize(60, 60).build())
            mTitle1.text = data.title
            mTitle2.text = data.artist
            // The third line is hidden for every song.
            mTitle3.visibility = View.GONE

            // The badge shows only when the flag is exactly 1; any other value hides it.
            mXiuYinIcon.visibility = if (data.beautify_flag == 1L) View.VISIBLE else View.GONE

            // The background value is turned into JSON once per bind, not on each tap; when it is
            // empty, the page receives an empty string.
            var bkgStr = ""
            if (data.bkg_movie.isNotEmpty()) {
                bkgStr = Gson().toJson(data.bkg_movie)
            }

            // The lambda captures this bind's data and bkgStr, so rebinding a recycled holder
            // replaces them with the new item's values.
            mView.setOnClickListener {
                mLegoViewHolderListener?.onTrack("", recommendTrackProperties(), data)

                NavigatorBuilder.from("expectopatronum://singViewPage")
                        .withKeyNumber("article_id", data.id)
                        .withKeyString("refer_id", "search")
                        .withKeyString("trace_id", data.trace_id)
                        .withKeyString("bucket", data.bucket)
                        .withKeyString("bkg_movie", bkgStr)
                        .open()
            }
        }
    }

    override fun initView(parent: ViewGroup?): View {
        mView = LayoutInflater.from(parent?.context).inflate(R.layout.whale_searchsong_viewholder_layout, parent, false)
        mTitle1 = mView.findViewById(R.id.title1) as TextView
        mTitle2 = mView.findViewById(R.id.title2) as TextView
        mTitle3 = mView.findViewById(R.id.title3) as TextView
        mButton = mView.findViewById(R.id.button) as TextView
        mCover = mView.findViewById(R.id.cover) as RemoteImageView
        mXiuYinIcon = mView.findViewById(R.id.xiuyinTip) as TextView

        return mView
    }

    /**
     * Reads mData, so the values come from the most recently bound song; a missing trace id or
     * bucket becomes an empty string.
     */
    private fun recommendTrackProperties(): Map<Any, Any> = mutableMapOf<Any, Any>().apply {
        put("trace_id", mData?.trace_id ?: "")
        put("bucket", mData?.bucket ?: "")
        put("", mData?.id.toString())
    }
}
