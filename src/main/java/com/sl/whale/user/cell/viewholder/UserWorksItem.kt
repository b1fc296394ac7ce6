package com.sl.whale.user.cell.viewholder

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.songchoose.db.persistence.WhaleDraft
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.component.biz.CoverSizeProvider
import com.selvanix.music.component.viewbinder.BaseViewItem
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView

/**
 * One work in a cell of a works row: its cover, name (else its song's title), likes, and the
 * private and duet markers; or a draft in a cell of a drafts row: its song's cover and title.
 */
class UserWorksItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseViewItem(context, attrs) {

    private val mCover: RemoteImageView
    private val mTitle: TextView
    private val mLike: TextView
    private val mPrivate: ImageView
    private val mDuetLabel: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.whale_viewholder_userhome_works_item, this, true)
        mCover = findViewById(R.id.cover)
        mTitle = findViewById(R.id.title)
        mLike = findViewById(R.id.mLike)
        mPrivate = findViewById(R.id.isPrivate)
        mDuetLabel = findViewById(R.id.mDuetLabel)
    }

    override fun bindData(data: Any?, position: Int) {
        if (data is UserWorkResp) {
            val size = CoverSizeProvider.getCoverSize()
            ImageLoader.load(mCover, data.cover, ImageConfig.Builder().resize(size.width, size.height).build())
            mTitle.text = if (data.user_video_name.isEmpty()) data.song_title else data.user_video_name
            mLike.text = "${data.thumbupCount}"
            mPrivate.visibility = if (data.isPrivate == 0L) View.GONE else View.VISIBLE
            mDuetLabel.visibility = if (data.isChorus == 2) View.VISIBLE else View.INVISIBLE
        } else if (data is WhaleDraft) {
            val size = CoverSizeProvider.getCoverSize()
            ImageLoader.load(mCover, data.songCover, ImageConfig.Builder().resize(size.width, size.height).build())
            mTitle.text = data.songName
            mLike.text = ""
            mPrivate.visibility = View.GONE
            mDuetLabel.visibility = if (data.recordMode == RecordMode.DUET.name) View.VISIBLE else View.INVISIBLE
        }
    }
}
