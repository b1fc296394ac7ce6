package com.sl.whale.discover.ui

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.sl.whale.R
import com.sl.whale.songchoose.waitFor
import com.sl.whale.api.ApiClient
import com.sl.whale.topic.ui.WhaleTopicDetailActivity
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.statelayout.StateLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class WhaleDiscoverFragmentTest {

    @Before
    fun setUp() {
        SoLoader.setInTestMode()
    }


    private fun showDiscover(server: StubServer): WhaleDiscoverFragment {
        ApiClient.setBaseUrl(server.url())
        val fragment = WhaleDiscoverFragment()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.userVisibleHint = true
        return fragment
    }

    private fun WhaleDiscoverFragment.list() = view!!.findViewById<RecyclerView>(R.id.recycleView)

    @Test
    fun bannersThenTopicsFromTheServer() {
        val server = StubServer.start()
        try {
            val list = showDiscover(server).list()
            waitFor { list.childCount >= 3 }
            assertEquals(2, list.getChildAt(0).findViewById<ViewPager>(R.id.banner_pager).adapter!!.count)
            assertEquals(listOf("夏日合唱", "晚安故事"),
                (1 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.topic_title)?.text?.toString() })
        } finally {
            server.stop()
        }
    }

    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun aTopicOpensItsPageAndItsSongs() {
        val server = StubServer.start()
        try {
            val list = showDiscover(server).list()
            waitFor { list.texts(R.id.topic_title).size == 2 }
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.topic_title)?.text == "夏日合唱" }
                .findViewById<View>(R.id.more).performClick()
            val topicPage = Robolectric.buildActivity(WhaleTopicDetailActivity::class.java,
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
            val header = topicPage.findViewById<RecyclerView>(R.id.recycleView)
            waitFor { header.childCount > 0 && header.getChildAt(0).findViewById<TextView>(R.id.title)?.text == "#夏日合唱" }

            header.getChildAt(0).findViewById<View>(R.id.button).performClick()
            val songsPage = Robolectric.buildActivity(WhaleTopicOrderSongActivity::class.java,
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
            val songs = songsPage.findViewById<RecyclerView>(R.id.recycleView)
            waitFor { songs.texts(R.id.title1) == listOf("海边的风", "星星点灯") }
        } finally {
            server.stop()
        }
    }

    @Test
    fun anUnknownTopicShowsTheErrorState() {
        val server = StubServer.start()
        try {
            ApiClient.setBaseUrl(server.url())
            val from = Robolectric.buildActivity(Activity::class.java).setup().get()
            NavigatorBuilder.create("expectopatronum://topicDetailPage?topicId=999").navigate()
            val page = Robolectric.buildActivity(WhaleTopicDetailActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
            waitFor { page.findViewById<StateLayout>(R.id.layout_state).currentState == StateLayout.State.Error }
        } finally {
            server.stop()
        }
    }

    @Test
    fun noBannersNorTopicsShowsTheEmptyState() {
        val server = StubServer.start()
        try {
            server.state.banners.clear()
            server.state.topics.clear()
            val fragment = showDiscover(server)
            waitFor { fragment.view!!.findViewById<StateLayout>(R.id.layout_state).currentState == StateLayout.State.Empty }
        } finally {
            server.stop()
        }
    }
}
