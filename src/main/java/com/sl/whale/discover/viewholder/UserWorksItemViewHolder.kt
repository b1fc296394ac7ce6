/*
 * Shows one user work as a card with cover, title, like count, a private icon and a duet label.
 * bindData stores the work in mData and wires click and long click to the public listener fields,
 * which the caller sets. Between attach and detach the holder is registered on the event bus.
 * During that time, UserPrivacyEvent and DuetConfigEvent for the same work id update the stored
 * work in place, and a privacy event also updates the private icon.
 */
package com.sl.whale.discover.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.user.event.DuetConfigEvent
import com.sl.whale.user.event.UserPrivacyEvent
import com.sl.whale.widget.CommonOnClickListener
import com.sl.whale.widget.CommonOnLongClickListener
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.component.biz.CoverSizeProvider
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.ILifecycleLegoViewHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 用户作品 Item
 */
@LegoViewHolder(id = UserWorksItemViewHolder.ID)
class UserWorksItemViewHolder : ILifecycleLegoViewHolder {

    private lateinit var mCover: RemoteImageView
    private lateinit var mTitle: TextView
    private lateinit var mLike: TextView
    private lateinit var mView: View
    private lateinit var mPrivate: ImageView
    private lateinit var mDuetLabel: TextView
    /**
     * The listener is read when the press happens, so setting it after bindData still takes
     * effect.
     */
    var mLongClickListener: CommonOnLongClickListener? = null

    /**
     * Holds the last bound work, so event work ids can be matched against it.
     */
    private var mData: UserWorkResp? = null

    var mClickListener: CommonOnClickListener? = null

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {

        if (data is UserWorkResp) {
            mData = data
            val screenSize = CoverSizeProvider.getCoverSize()
            // The cover image is resized to the size from CoverSizeProvider, which is read again
            // on every bind.
            val config = ImageConfig.Builder().resize(screenSize.width, screenSize.height).build()

            ImageLoader.load(mCover, data.cover, config)
            // An isPrivate of 0L hides the icon, and any other value shows it. For example, 1
            // gives VISIBLE.
            mPrivate.visibility = if (data.isPrivate == 0L) View.GONE else View.VISIBLE
            // The label shows only when isChorus is 2. INVISIBLE keeps its layout space, so the
            // card's layout does not shift.
            mDuetLabel.visibility = if (data.isChorus == 2) View.VISIBLE else View.INVISIBLE
            mTitle.text = data.user_video_name
            // An empty user video name falls back to the song title.
            if (data.user_video_name.isEmpty()) {
                mTitle.text = data.song_title
            }
            mLike.text = "${data.thumbupCount}"
            mView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mClickListener?.onClick(v, data)
                }
            })
            //长按事件
            mView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // Exceptions from the listener are caught and printed. Returning false leaves
                    // the long press unconsumed, so Android may also deliver the normal click on
                    // release.
                    try {
                        mLongClickListener?.onLongClick(v, data);
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return false
                }
            })
        }
    }

    override fun initView(parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_userhome_works_item, parent, false)
        mView = view
        mCover = view.findViewById(R.id.cover)
        mTitle = view.findViewById(R.id.title)
        mLike = view.findViewById(R.id.mLike)
        mPrivate = view.findViewById(R.id.isPrivate)
        mDuetLabel = view.findViewById(R.id.mDuetLabel)
        return view
    }

    /**
     * Unregistering here pairs with registering on attach, so only attached cards receive events.
     */
    override fun onViewDetachedFromWindow(viewHolder: ILegoViewHolder) {
        EventBusHolder.getInstance().unregister(this)
    }

    override fun onViewAttachedToWindow(viewHolder: ILegoViewHolder) {
        EventBusHolder.getInstance().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMain(event: UserPrivacyEvent) {
        // Nothing happens when no work is bound or the ids differ. A public event stores 0 and
        // hides the icon, otherwise it stores 1 and shows it.
        if (mData != null && mData?.id == event.getWorkId()) {
            mData?.isPrivate = if (event.isPublic()) 0 else 1
            mPrivate.visibility = if (event.isPublic()) View.GONE else View.VISIBLE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMain(event: DuetConfigEvent) {
        if (mData != null && mData?.id == event.getWorkId()) {
            // Only the stored work changes. No view is updated.
            mData?.userSetIsChorusBan = event.getChorusBan()
        }
    }

    companion object {
        const val ID = "UserWorksItemViewHolder"
    }

}
