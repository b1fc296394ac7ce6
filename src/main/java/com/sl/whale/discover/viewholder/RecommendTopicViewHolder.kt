/*
 * Shows a recommended topic row on the discover page: a title, a more button and a horizontal list
 * of works. initView must run before bindData, because it sets the lateinit views and the inner
 * adapter that bindData fills. bindData wraps each video in a LegoItem keyed
 * "UserWorksViewHolder", swaps the list into TopicWorksAdapter and reports the topic to the
 * optional impression listener. TopicWorksAdapter gives each inner item a click handler that
 * caches the row's full work list under the topic id before it opens the video detail page.
 * setListSharedViewPool lets several topic rows share one pool of inner item views.
 */
package com.sl.whale.discover.viewholder

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.discover.repository.resp.RecommentTopicResp
import com.sl.whale.product.ProductDataCache
import com.sl.whale.product.WhaleProductActivity
import com.sl.whale.user.util.JumperManager
import com.sl.whale.widget.CommonOnClickListener
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.LegoItem
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener
import com.selvanix.music.uikit.lego.adapter.LegoRecyclerViewHolder

/**
 * 发现页合辑
 */
@LegoViewHolder(bean = RecommentTopicResp::class)
class RecommendTopicViewHolder : ILegoViewHolder {

    /**
     * These lateinit fields are set only in initView, so reading them before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mRecyclerView: RecyclerView
    /**
     * TopicWorksAdapter also reads this through parentViewHolder, to collect every work in the row
     * when one item is clicked.
     */
    private lateinit var mAdapter: LegoRecyclerAdapter
    private lateinit var mTopicTitle: TextView
    private lateinit var mMore: RelativeLayout


    /**
     * Data of any other type is ignored. A null video_list gives an empty item list to swapData.
     */
    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is RecommentTopicResp) {

            mTopicTitle.text = data.topic_name
            val itemList = arrayListOf<Any>()
            data.video_list?.forEach {
                itemList.add(LegoItem.create("UserWorksViewHolder", it))
            }
            mAdapter.swapData(itemList)
            // A new listener is set on each bind because the holder is reused, and the more button
            // must open the topic bound last.
            mMore.setOnClickListener(TopicClickListener(data))

            // The listener's onCreate does nothing.
            mAdapter.setOnLegoViewHolderListener(EmptyLegoListener)
            //更新曝光事件
            mOnImpressListener?.onImpress(data)
        }
    }


    override fun initView(parent: ViewGroup?): View {

        val view = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_recomment_topic, parent, false)
        mTopicTitle = view.findViewById(R.id.topic_title)
        mMore = view.findViewById(R.id.more)
        // The layout manager is built with the activity from JumperManager, not with the parent's
        // context.
        val jumper = JumperManager.getInstance()
        val activity = jumper.getCurrentActivity()
        mRecyclerView = view.findViewById(R.id.cover_recyclerView)
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // When the RecyclerView detaches, its children go back to the recycled pool, which can be
        // shared through setListSharedViewPool.
        layoutManager.recycleChildrenOnDetach = true
        mRecyclerView.layoutManager = layoutManager
        // The 14 is a raw pixel offset, because outRect values are in pixels.
        mRecyclerView.addItemDecoration(SpaceItemDecoration(14))
        mRecyclerView.setHasFixedSize(true)
        mAdapter = TopicWorksAdapter(this)
        mRecyclerView.adapter = mAdapter
        return view
    }

    /**
     *
     *设置辑下面的视频曝光监听
     */
    private var mOnImpressListener: OnImpressListener? = null

    /**
     * Impressions are reported only if this is set before bindData runs.
     */
    fun setOnOnImpressListener(listener: OnImpressListener) {
        mOnImpressListener = listener
    }

    interface OnImpressListener {
        fun onImpress(data: Any)
    }


    //设置RecyclerView共用的ViewPool
    fun setListSharedViewPool(mSharedViewPool: RecyclerView.RecycledViewPool) {
        // This needs initView to have run first, since mRecyclerView is lateinit.
        mRecyclerView.setRecycledViewPool(mSharedViewPool)
    }

    /**
     * Adds `space` on the left of every item except position 0. With 14, positions 0, 1 and 2 get
     * left offsets of 0, 14 and 14.
     */
    inner class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
            super.getItemOffsets(outRect, view, parent, state)
            if (outRect != null && parent != null) {
                outRect.left = space
                // 第一项左侧不留间距
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = 0
                }
            }
        }

    }

    private object EmptyLegoListener : OnLegoViewHolderListener {
        override fun onCreate(it: ILegoViewHolder) {

        }
    }

    class TopicWorksAdapter(private val parentViewHolder: RecommendTopicViewHolder) : LegoRecyclerAdapter() {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Binding goes through bindItemViewHolder, so every bound item gets the click hook.
            bindItemViewHolder(holder as LegoRecyclerViewHolder?, position)

        }

        override fun bindItemViewHolder(viewHolder: LegoRecyclerViewHolder?, position: Int) {
            super.bindItemViewHolder(viewHolder, position)
            (viewHolder?.getLegoViewHolder() as UserWorksViewHolder).mClickListener = object : CommonOnClickListener {
                override fun onClick(v: View?, data: Any?) {
                    if (data is UserWorkResp) {
                        // The whole row's work list is cached, not just the clicked work. The key
                        // is the topic id as a string: id 42 gives "42", and a null topic gives
                        // "null".
                        val lego = parentViewHolder.mAdapter.getDataList()
                        val dataList = arrayListOf<Any>()
                        lego.forEach {
                            dataList.add((it as LegoItem).getData())
                        }
                        val id = data.topic?.id.toString()
                        ProductDataCache.Companion.putDataList(id, dataList)
                        // The detail page gets the topic id, the clicked work id and the topic
                        // type, and can match the topic id to the list cached just above.
                        NavigatorBuilder.create("expectopatronum://videoDetailPage")
                                .withParam(WhaleProductActivity.Extras.keyTopicId(), id)
                                .withParam(WhaleProductActivity.Extras.keyWorkId(), data.id as Number)
                                .withParam(WhaleProductActivity.Extras.keyType(), WhaleProductActivity.Extras.typeTopic())
                                .navigate()
                    }
                }

            }
        }


    }

    /**
     * Holds the topic response from bind time. The cast back to RecommentTopicResp only works
     * because bindData passes that type.
     */
    private class TopicClickListener(private val data: Any) : View.OnClickListener {
        override fun onClick(v: View?) {
            NavigatorBuilder.create("expectopatronum://topicDetailPage").withParam("topicId", (data as RecommentTopicResp).id)
                    .navigate()
        }

    }


}
