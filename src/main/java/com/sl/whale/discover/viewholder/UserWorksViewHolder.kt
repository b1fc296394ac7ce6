/*
 * Shows a work card with cover, title and user name. RecommendTopicViewHolder creates one for each
 * item in a topic row under the "UserWorksViewHolder" key. bindData reads fields from UserWorkResp
 * and forwards click and long click to the public listener fields, which the caller sets. initView
 * must run first, because it sets the lateinit views. Unlike UserWorksItemViewHolder, this card
 * has no like count, privacy icon, duet label or event-bus updates.
 */
package com.sl.whale.discover.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.view.imageview.WhaleRemoteImageView
import com.sl.whale.widget.CommonOnClickListener
import com.sl.whale.widget.CommonOnLongClickListener
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.component.biz.CoverSizeProvider
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

/**
 * 用户作品
 */
@LegoViewHolder(id = "UserWorksViewHolder")
class UserWorksViewHolder : ILegoViewHolder {

    private lateinit var mCover: WhaleRemoteImageView
    private lateinit var mTitle: TextView
    private lateinit var mArtist: TextView
    private lateinit var mView: View
    /**
     * TopicWorksAdapter sets this after each bind. It is read at click time, so it can change
     * after binding.
     */
    var mClickListener: CommonOnClickListener? = null
    var mLongClickListener: CommonOnLongClickListener? = null
    override fun bindData(data: Any?, position: Int, argument: Bundle?) {

        if (data is UserWorkResp) {
            val screenSize = CoverSizeProvider.getCoverSize()
            // The cover is resized to the size from CoverSizeProvider on every bind.
            val config = ImageConfig.Builder().resize(screenSize.width, screenSize.height).build()
            ImageLoader.load(mCover, data.cover, config)
            mTitle.text = data.user_video_name
            // An empty user video name falls back to the song title.
            if (data.user_video_name.isEmpty()) {
                mTitle.text = data.song_title
            }
            mArtist.text = data.user_name
            // New listeners are set on each bind, so they capture the work bound last on this
            // reused view.
            mView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mClickListener?.onClick(v, data)
                }
            })
            //长按事件
            mView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // Exceptions from the listener are caught and printed. Returning false leaves
                    // the long press unconsumed, so the normal click may also fire on release.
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
        // The view is inflated without attaching it to parent, so the adapter can add it.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_userworks, parent, false)
        mView = view
        mCover = view.findViewById(R.id.cover)
        mTitle = view.findViewById(R.id.title)
        mArtist = view.findViewById(R.id.artist)
        return view
    }

}
