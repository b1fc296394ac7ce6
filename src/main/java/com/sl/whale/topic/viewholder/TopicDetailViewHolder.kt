package com.sl.whale.topic.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.discover.ui.WhaleTopicOrderSongActivity
import com.sl.whale.topic.repository.resp.TopicDetailResp
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.uibase.manager.ActivityStarter
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

/**
 * 话题详情头部: the topic's cover, title, text and number of works; "sing" lists the topic's songs.
 */
@LegoViewHolder(bean = TopicDetailResp::class)
class TopicDetailViewHolder : ILegoViewHolder {
    private lateinit var mCover: RemoteImageView
    private lateinit var mTitle: TextView
    private lateinit var mDesc: TextView
    private lateinit var mCount: TextView
    private lateinit var mSing: TextView

    override fun initView(parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_topic_detail, parent, false)
        mCover = view.findViewById(R.id.cover)
        mTitle = view.findViewById(R.id.title)
        mDesc = view.findViewById(R.id.desc)
        mCount = view.findViewById(R.id.count)
        mSing = view.findViewById(R.id.button)
        return view
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is TopicDetailResp) {
            ImageLoader.load(mCover, data.cover, ImageConfig.Builder().resize(90, 90).build())
            mTitle.text = "#" + data.title
            mDesc.text = data.desc
            mCount.text = mCount.context.getString(R.string.whale_topic_works_count, data.video_count)
            mSing.setOnClickListener {
                ActivityStarter.launchActivity(WhaleTopicOrderSongActivity::class.java,
                    Bundle().apply { putString("topicId", data.id.toString()) })
            }
        }
    }
}
