/*
 * Renders one background movie in a Lego list and can host a shared video player over it. initView
 * inflates the layout, sets the item width from BgLayoutHelper and registers for event-bus events,
 * so it must run before the other methods touch the lateinit views. bindData loads the cover and
 * uploader label and remembers the item. When a matching second-frame play event arrives, the
 * cover is hidden so the video underneath shows. onDestroy undoes the registration.
 */
package com.sl.whale.ktv.publish.pickbg

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.sl.whale.R
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.IDestroyLegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.util.DensityUtil
import com.selvanix.music.util.logtrack.LogTracker

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@LegoViewHolder(bean = BkgMovieResp::class)
class BgViewHolder : IDestroyLegoViewHolder, ILegoViewHolder {

    /**
     * The caller must set this to the player's session; events from other sessions are ignored.
     */
    var mSessionId: Long = 0
    private lateinit var mCover: RemoteImageView
    private lateinit var mTitle: TextView
    private lateinit var mVideoContainerView: FrameLayout
    /**
     * Last bound item; its id selects which play events apply.
     */
    var mBgMovieResp: BkgMovieResp? = null
    private lateinit var mView: View

    /**
     * Pairs with the register call in initView.
     */
    override fun onDestroy(holder: ILegoViewHolder) {
        EventBusHolder.getInstance().unregister(this)
    }

    @SuppressLint("SetTextI18n")
    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is BkgMovieResp) {
            val options = ImageConfig.Builder()
                .resize(DensityUtil.getScreenWidth(), DensityUtil.getScreenHeight()).build()
            ImageLoader.load(mCover, data.cover_url, options)
            mCover.visibility = View.VISIBLE
            // Label reads "background material from" followed by the uploader name.
            mTitle.text = "背景素材来自${data.uploader_name}"
            mBgMovieResp = data
        }
    }

    override fun initView(parent: ViewGroup?): View {
        mView = LayoutInflater.from(parent?.context)
            .inflate(R.layout.whale_viewholder_bg, parent, false)
        // Replaces the inflated width so items follow BgLayoutHelper's sizing.
        mView.layoutParams.width =
            BgLayoutHelper.getItemWidth()
        mCover = mView.findViewById(R.id.cover)
        mTitle = mView.findViewById(R.id.title)
        mVideoContainerView = mView.findViewById(R.id.whale_video_container)
        // Every holder receives all FeedPlayEvents, so onEventMainThread filters by session and
        // item.
        EventBusHolder.getInstance().register(this)
        return mView
    }

    fun addYoukuVideoView(youkuVideoView: YoukuVideoView?) {
        // The cover stays visible until the player reports its second frame.
        mCover.visibility = View.VISIBLE
        if (youkuVideoView != null) {
            // -1 is MATCH_PARENT, so the player fills the container.
            youkuVideoView.layoutParams = FrameLayout.LayoutParams(-1, -1)
            // A player still attached elsewhere is detached by clearing its old parent, then reset
            // before reuse here.
            if (youkuVideoView.parent != null) {
                (youkuVideoView.parent as ViewGroup).removeAllViews()
                youkuVideoView.reset()
            }
            mVideoContainerView.addView(youkuVideoView)
        }
    }

    fun showImageView() {
        mCover.visibility = View.VISIBLE
    }

    fun hideImageView() {
        mCover.visibility = View.INVISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FeedPlayEvent) {
        if (mSessionId == event.sessionId()) {
            // Ids compare as text; with no bound item the right side is "null".
            if (event.eventId() == mBgMovieResp?.id.toString()) {
                if (event.type() == FeedPlayEvent.secondFrameType()) {
                    LogTracker.log(
                        "xyoukuvideo",
                        "YKPlayer.PlayFlow WHALE_MIX_VIDEO_SECOND_FRAME event.id : " + event.eventId()
                    )
                    hideImageView()
                }
            }
        }
    }
}
