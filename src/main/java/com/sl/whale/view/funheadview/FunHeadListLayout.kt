/*
 * Lays out a row of overlapping head images loaded from URLs and tracks which of them are animated
 * in. Each item is added as a child view and kept through a weak reference in insertion order, so
 * a list position is the index that playIndex, isPlaying and click callbacks use. playIndex,
 * playAll and playOutAll all play out the current set through cleanData first, then refill it and
 * its parallel index list.
 */
package com.sl.whale.view.funheadview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import com.sl.whale.view.setDelayedClickListener
import com.selvanix.music.util.DensityUtil
import java.lang.ref.WeakReference

open class FunHeadListLayout : LinearLayout {
    // 负的左边距让相邻头像相互重叠
    private val ITEM_ITEM_LEFT_MARGIN = -DensityUtil.dp2px(10.0f)
    var mPlayerListView = ArrayList<WeakReference<FunHeadImageView>>()
    /**
     * Views currently played in, kept in step with mPlayingIndex; cleanData empties both.
     */
    var mCurrentPlayerListView = ArrayList<WeakReference<FunHeadImageView>>()
    var mPlayingIndex = ArrayList<Int>()
    var isPlayOutAll = true
    var isPlayingAll = false
    var mOnItemClickListener: OnItemClickListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    fun addItems(urls: ArrayList<String>) {
        for (url in urls) {
            addItem(url)
        }
    }

    fun addItem(url: String) {
        val view = createItemByUrl(url, url)
        mPlayerListView.add(WeakReference(view))
    }

    fun addItem(url: String, tag: String) {
        val view = createItemByUrl(url, tag)
        mPlayerListView.add(WeakReference(view))
    }

    private fun createItemByUrl(url: String, tag: String): FunHeadImageView {
        val view = FunHeadImageView(context)
        val params = LinearLayout.LayoutParams(FunHeadImageView.getItemMinWideHigh().toInt(),
                FunHeadImageView.getItemMinWideHigh().toInt())
        // Checked before the new view is stored, so only the first item keeps no negative margin
        // and does not overlap the one before it.
        if (mPlayerListView.size > 0) {
            params.leftMargin = ITEM_ITEM_LEFT_MARGIN
        }
        params.gravity = Gravity.BOTTOM

        view.loadImage(url)
        view.layoutParams = params
        view.tag = tag
        addView(view)

        return view
    }

    fun itemCount(): Int {
        return mPlayerListView.size
    }

    /**
     * Resets both lists and the child views but leaves the play flags as they are.
     */
    fun cleanItem() {
        mPlayerListView.clear()
        mCurrentPlayerListView.clear()
        mPlayingIndex.clear()
        removeAllViews()
    }

    fun start() {
        for (playView in mPlayerListView) {
            playView.get()?.play()
        }

    }

    fun playIndex(index: Int) {
        // When every item is already playing, that state is cleared first so a single index can
        // then be played in.
        if (mPlayerListView.size == mPlayingIndex.size) {
            cleanData()
        }
        if (index >= mPlayerListView.size || mPlayingIndex.contains(index)) {
            return
        }
        isPlayingAll = false
        isPlayOutAll = false
        // Plays out whatever was playing, so at most one item is played in after this call; for
        // example, with [0] playing, playIndex(2) plays out 0 and leaves [2].
        cleanData()
        mPlayerListView[index].get()?.playIn()
        mCurrentPlayerListView.add(mPlayerListView[index])
        mPlayingIndex.add(index)
    }

    private fun cleanData() {
        mPlayingIndex.clear()
        for (weakReft in mCurrentPlayerListView) {
            val playView = weakReft.get()
            playView?.playOut()
        }
        mCurrentPlayerListView.clear()

    }

    fun playAll() {
        if (isPlayingAll && mCurrentPlayerListView.size == mPlayerListView.size) {
            return
        }
        isPlayingAll = true
        isPlayOutAll = false
        cleanData()
        for ((index, weakRef) in mPlayerListView.withIndex()) {
            val playView = weakRef.get()
            // Views already collected are skipped, which leaves the current set smaller than the
            // full list, so a later playAll runs again.
            if (playView != null) {
                playView.playIn()
                mPlayingIndex.add(index)
                mCurrentPlayerListView.add(weakRef)
            }
        }
    }

    fun playOutAll() {
        if (isPlayOutAll && mCurrentPlayerListView.size > 0) {
            return
        }
        isPlayingAll = false
        isPlayOutAll = true
        cleanData()
    }

    fun isPlaying(index: Int): Boolean {
        return mPlayingIndex.contains(index)
    }

    fun stop() {
        for (playView in mPlayerListView) {
            playView.get()?.stop()
        }
    }


    open fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
        // Only views present at this call get the listener; items added afterwards get none.
        mPlayerListView.forEachIndexed { index, weakReft ->
            val playView = weakReft.get()
            playView?.setDelayedClickListener {
                mOnItemClickListener?.onItemClick(index)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(data: Any)
    }

}
