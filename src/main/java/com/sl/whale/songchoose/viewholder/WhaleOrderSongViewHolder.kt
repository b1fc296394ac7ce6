/*
 * Renders one song row of the order-song list from a WhaleSongResp. initView inflates the row and
 * caches its child views, and bindData then fills them, so initView must run first or the lateinit
 * fields throw. Each bind replaces the row's click and long-click handlers. A tap opens the sing
 * page through the navigator with the song's ids and background-movie JSON, and a long tap goes to
 * the shared long-click listener. Both optional listeners are fields set from outside: the impress
 * listener is read at bind time and the long-click one at click time.
 */
package com.sl.whale.songchoose.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.sl.whale.R
import com.sl.whale.songchoose.model.resp.WhaleSongResp
import com.sl.whale.widget.CommonOnLongClickListener
import com.selvanix.music.amui.layout.AMUITextView
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

@LegoViewHolder(bean= WhaleSongResp::class)
class WhaleOrderSongViewHolder : ILegoViewHolder{

    private lateinit var mCover : RemoteImageView
    private lateinit var mTitle1 : TextView
    private lateinit var mTitle2 : TextView
    private lateinit var mTitle3 : TextView
    private lateinit var mSong : AMUITextView
    // 修音按钮
    private lateinit var mXiuYinIcon : TextView
    private lateinit var mView : View

    private var mCommonOnLongClickListener: CommonOnLongClickListener? = null

    fun setCommonOnLongClickListener(listener: CommonOnLongClickListener) {
        this.mCommonOnLongClickListener = listener
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        // Any other data type leaves the row showing whatever the previous bind set.
        if (data is WhaleSongResp) {

            ImageLoader.displayImage(mCover,data.cover_url, ImageConfig
                    .resize(60,60)
                    .build())
            mTitle1.text = data.title
            mTitle2.text = data.artist
            // When showSingCount is false, the text is cleared.
            if (data.showSingCount) {
                // For a video_count of 12 the line reads "12次演唱".
                mTitle3.text = StringBuilder(data.video_count.toString()).append("次演唱").toString()
            } else {
                mTitle3.text = ""
            }
            // Only a flag of exactly 1 shows the icon; 0 or any other value hides it with GONE, so
            // it takes no space.
            if (data.beautify_flag == 1L) {
                mXiuYinIcon.visibility = View.VISIBLE
            } else {
                mXiuYinIcon.visibility = View.GONE
            }
            // An empty bkg_movie is sent as an empty string instead of its JSON form.
            val bkgMovieStr  = if (data.bkg_movie.isEmpty()) "" else Gson().toJson(data.bkg_movie)
            mView.setOnClickListener(SingPageClickListener(data,bkgMovieStr))
            // The listener is looked up on each long click, so one set later still applies
            mView.setOnLongClickListener { view ->
                mCommonOnLongClickListener?.onLongClick(view, data)
                true
            }
            // Fires on every bind, so a row scrolled back into view reports again; nothing happens
            // if no listener was set.
            mOnImpressListener?.onImpress(data)
        }
    }

    override fun initView(parent: ViewGroup?): View {
        // The root is kept because bindData hangs the click handlers on it.
        mView = LayoutInflater.from(parent?.context)
                .inflate(R.layout.whale_viewholder_ordersong_layout,parent,false)
        mTitle1 = mView.findViewById(R.id.title1)
        mTitle2 = mView.findViewById(R.id.title2)
        mTitle3 = mView.findViewById(R.id.title3)
        mSong = mView.findViewById(R.id.button)
        mXiuYinIcon = mView.findViewById(R.id.xiuyinTip)
        mCover = mView.findViewById(R.id.cover)
        return mView
    }

    private var mOnImpressListener: OnImpressListener? = null

    fun setOnOnImpressListener(listener: OnImpressListener) {
        this.mOnImpressListener = listener
    }

    interface OnImpressListener {
        fun onImpress(data: Any)
    }

    /**
     * Holds the song bound at that time, so a later rebind installs a new listener rather than
     * changing this one.
     */
    private class SingPageClickListener(private val song: WhaleSongResp, private val bkgMovie: String) : View.OnClickListener {

        override fun onClick(v: View) {
            NavigatorBuilder.of("expectopatronum://singViewPage")
                    .put("article_id", song.id)
                    .put("refer_id", "order_song")
                    .put("trace_id", song.trace_id)
                    .put("bucket", song.bucket)
                    .put("bkg_movie",bkgMovie)
                    .start()
        }
    }

}
