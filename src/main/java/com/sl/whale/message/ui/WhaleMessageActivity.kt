package com.sl.whale.message.ui

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.message.model.CommentVO
import com.sl.whale.message.model.MessageVO
import com.sl.whale.message.repository.ApiMessageService
import com.sl.whale.message.repository.resp.MessageListResp
import com.sl.whale.message.repository.resp.MessageResp
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.uikit.lego.LegoItem
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 消息页 (expectopatronum://message?tab=…): the signed-in user's comments, likes and notices, a tab
 * each, newest first. Listing them marks them read on the server, so home's dot clears.
 */
class WhaleMessageActivity : WhaleUiActivity() {
    companion object {
        /** The server's list of each tab, in tab order: messagePage opens tab 0, messageNoticePage tab 2. */
        private val TABS = arrayOf("comment", "like", "notice")
        private val TITLES = intArrayOf(R.string.whale_message_tab_comment, R.string.whale_message_tab_like,
                R.string.whale_message_tab_notice)
        private const val PAGE_SIZE = 20
    }

    private var tab = 0
    private val service = ApiClient.getInstance().create(ApiMessageService::class.java)

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.whale_activity_message, container)
    }

    override fun initBundle(bundle: Bundle) {
        super.initBundle(bundle)
        tab = params.getInt("tab", 0)
    }

    override fun initActionBarTitle(): String = getString(R.string.whale_message_title)

    override fun isApplySkinBg(): Boolean = false

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        val pager = findViewById<ViewPager>(R.id.viewPager)
        pager.offscreenPageLimit = TABS.size - 1
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = TABS.size

            override fun getPageTitle(position: Int): CharSequence = getString(TITLES[position])

            override fun isViewFromObject(view: View, item: Any): Boolean = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val list = RecyclerView(container.context)
                list.layoutManager = LinearLayoutManager(container.context)
                val adapter = LegoRecyclerAdapter()
                list.adapter = adapter
                load(TABS[position], adapter)
                container.addView(list)
                return list
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(pager)
        pager.currentItem = tab.coerceIn(0, TABS.size - 1)
    }

    private fun load(tab: String, adapter: LegoRecyclerAdapter) {
        RxApi.execute(service.getMessageList(tab, 0, PAGE_SIZE), object : ApiSubscriber<BaseResp<MessageListResp>>() {
            override fun success(resp: BaseResp<MessageListResp>?) {
                if (resp?.status != "0") {
                    return
                }
                val rows = resp.result?.list.orEmpty().map { if (tab == "comment") toComment(it) else toMessage(it) }
                adapter.setDataList(if (rows.isEmpty()) listOf(LegoItem.create(MessageEmptyViewHolder.ID, null)) else rows)
            }
        })
    }

    private fun time(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))

    private fun toComment(resp: MessageResp) = CommentVO().apply {
        commentId = resp.id
        jumpUrl = resp.jumpUrl.orEmpty()
        userId = resp.fromUserId
        resp.userName?.let { userName = it }
        resp.avatar?.let { avatarUrl = it }
        resp.cover?.let { coverUrl = it }
        content = resp.content
        tips = getString(R.string.whale_message_comment_tip)
        createTime = time(resp.time)
    }

    private fun toMessage(resp: MessageResp) = MessageVO().apply {
        messageId = resp.id
        type = resp.type
        jumpUrl = resp.jumpUrl.orEmpty()
        resp.userName?.let { userName = it }
        resp.avatar?.let { avatarUrl = it }
        content = if (resp.type == 2) getString(R.string.whale_message_like_tip) else resp.content
        createTime = time(resp.time)
    }
}
