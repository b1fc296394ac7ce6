package com.sl.whale.message.ui

import android.app.Activity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import com.facebook.soloader.SoLoader
import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.message.model.CommentVO
import com.sl.whale.message.model.MessageVO
import com.sl.whale.message.viewmodel.WhaleMessageViewModel
import com.sl.whale.user.model.User
import com.sl.whale.user.repository.ApiUserThumbupService
import com.sl.whale.user.util.TokenManager
import com.sl.whale.user.util.UserManager
import com.sl.whale.user.view.waitUntil
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class WhaleMessageActivityTest {
    private val server = StubServer.shared()


    @Test
    fun showsTheServersCommentsLikesAndNoticesAndClearsTheUnreadCount() {
        SoLoader.setInTestMode()
        ApiClient.setBaseUrl(server.url())
        // 阿星 likes a work of 鲸鱼小明's, who then has a like beside the seed's comment and notice
        TokenManager.getInstance().setToken(server.state.newToken("1002"))
        ApiClient.getInstance().create(ApiUserThumbupService::class.java).thumbup(6).blockingFirst()
        TokenManager.getInstance().setToken(server.state.newToken("1001"))
        UserManager.instance.setUser(User().apply { userid = "1001" })

        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        NavigatorBuilder.from("expectopatronum://messageNoticePage").navigate()
        val intent = shadowOf(home).nextStartedActivity
        val screen = Robolectric.buildActivity(WhaleMessageActivity::class.java, intent).setup().get()
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(2, pager.currentItem)

        val lists = { (0 until pager.childCount).map { (pager.getChildAt(it) as RecyclerView).adapter as LegoRecyclerAdapter } }
        waitUntil { lists().size == 3 && lists().all { it.itemCount > 0 } }
        val rows = lists().flatMap { it.dataList }
        assertTrue(rows.any { it is CommentVO && it.content == "这首我也会" && it.userName == "阿星" && it.userId == "1002" })
        assertTrue(rows.any { it is MessageVO && it.type == 2 && it.userName == "阿星" })
        assertTrue(rows.any { it is MessageVO && it.content == "欢迎加入，快来唱第一首歌吧" })

        val unread = WhaleMessageViewModel()
        unread.load()
        waitUntil { unread.unreadCount().value == 0L }
    }
}
