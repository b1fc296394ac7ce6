package com.sl.whale.user.cell.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.user.event.FollowEvent
import com.sl.whale.user.model.UserHomePO
import com.sl.whale.user.util.UserManager
import com.sl.whale.user.util.WhaleAttentionHelper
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
 * The head of a profile page: avatar, name, description, follow and fan counts, and on another
 * user's page the button that follows or unfollows them.
 */
@LegoViewHolder(bean = UserHomePO::class)
class UserHeadInfoViewHolder : ILifecycleLegoViewHolder {
    private lateinit var mAvatar: RemoteImageView
    private lateinit var mName: TextView
    private lateinit var mDesc: TextView
    private lateinit var mCounts: TextView
    private lateinit var mFollow: TextView
    private var mData: UserHomePO? = null

    override fun initView(parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_user_head_info, parent, false)
        mAvatar = view.findViewById(R.id.user_avatar)
        mName = view.findViewById(R.id.user_name)
        mDesc = view.findViewById(R.id.user_desc)
        mCounts = view.findViewById(R.id.user_counts)
        mFollow = view.findViewById(R.id.user_follow)
        return view
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data !is UserHomePO) {
            return
        }
        mData = data
        ImageLoader.load(mAvatar, data.headFile, ImageConfig())
        mName.text = data.name
        mDesc.text = data.desc
        mFollow.visibility = if (data.userid == UserManager.getUser().getUserId()) View.GONE else View.VISIBLE
        mFollow.setOnClickListener {
            if (data.isFollowed) {
                WhaleAttentionHelper.instance.unfollowUser(data.userid.toLong())
            } else {
                WhaleAttentionHelper.instance.followUser(data.userid.toLong())
            }
        }
        showFollowState(data)
    }

    private fun showFollowState(data: UserHomePO) {
        mCounts.text = mCounts.context.getString(R.string.whale_user_counts, data.followCount, data.fansCount)
        mFollow.setText(if (data.isFollowed) R.string.whale_user_followed else R.string.whale_user_follow)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FollowEvent) {
        val data = mData ?: return
        if (data.userid == event.userId.toString() && data.isFollowed != event.isFollowed) {
            data.isFollowed = event.isFollowed
            data.fansCount += if (event.isFollowed) 1 else -1
            showFollowState(data)
        }
    }

    override fun onViewAttachedToWindow(holder: ILegoViewHolder) {
        EventBusHolder.getInstance().register(this)
    }

    override fun onViewDetachedFromWindow(holder: ILegoViewHolder) {
        EventBusHolder.getInstance().unregister(this)
    }
}
